package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

import standin.host.Directory;

/**
 * Stand-in for SAL's UserManager: the request's user, and administrators by group.
 */
public class UserManager {

    private final String adminGroup;

    public UserManager(String adminGroup) {
        this.adminGroup = adminGroup;
    }

    public UserKey getRemoteUserKey(HttpServletRequest request) {
        return request.getRemoteUser() == null ? null : new UserKey(request.getRemoteUser());
    }

    public boolean isAdmin(UserKey userKey) {
        return Directory.get().isMember(userKey.getStringValue(), adminGroup);
    }
}
