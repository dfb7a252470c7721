package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;

import standin.host.Components;

/**
 * Stand-in for Jira's ComponentAccessor: the stand-in host's components by type.
 */
public final class ComponentAccessor {

    private ComponentAccessor() {
    }

    public static <T> T getComponent(Class<T> type) {
        return Components.get(type);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return Components.get(type);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return getComponent(GlobalPermissionManager.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }
}
