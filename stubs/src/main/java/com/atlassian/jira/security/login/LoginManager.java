package com.atlassian.jira.security.login;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import standin.host.Directory;

/**
 * Stand-in for Jira's LoginManager: records login attempts and logs a session out.
 */
public class LoginManager {

    /**
     * Unlike Jira, failed attempts are not recorded.
     */
    public void onLoginAttempt(HttpServletRequest request, String userName, boolean loginSuccessful) {
        if (loginSuccessful) {
            Directory.get().loginAttempt(userName);
        }
    }

    public void logout(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}
