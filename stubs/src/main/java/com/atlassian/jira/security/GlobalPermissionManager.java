package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import standin.host.Directory;

/**
 * Stand-in for Jira's GlobalPermissionManager: a permission is held through membership of the
 * group it is granted to.
 */
public class GlobalPermissionManager {

    private final Map<GlobalPermissionKey, String> grants;

    public GlobalPermissionManager(Map<GlobalPermissionKey, String> grants) {
        this.grants = grants;
    }

    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        return user != null && grants.containsKey(permission) && Directory.get().isMember(user.getName(), grants.get(permission));
    }
}
