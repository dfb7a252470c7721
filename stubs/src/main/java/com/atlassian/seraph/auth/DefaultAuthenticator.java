package com.atlassian.seraph.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.host.Directory;
import standin.host.DirectoryUser;

/**
 * Stand-in for Seraph's DefaultAuthenticator: finds users in the stand-in directory and keeps the
 * logged-in user in the session.
 */
public class DefaultAuthenticator implements Authenticator {

    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";

    protected Principal getUser(String username) {
        return Directory.get().user(username);
    }

    /**
     * Only active users get a session.
     */
    protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal principal) {
        DirectoryUser user = Directory.get().user(principal.getName());
        if (user == null || !user.isActive()) {
            return false;
        }
        request.getSession().setAttribute(LOGGED_IN_KEY, user);
        return true;
    }
}
