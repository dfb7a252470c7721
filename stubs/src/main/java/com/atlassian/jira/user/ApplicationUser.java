package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/**
 * Stand-in for Jira's ApplicationUser: the members that the plug-in overrides.
 */
public interface ApplicationUser {
    String getKey();

    String getUsername();

    String getName();

    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();

    User getDirectoryUser();

    Long getId();
}
