package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

import standin.host.SecurityFilter;

/**
 * Stand-in for Jira's JiraAuthenticationContext: the user of the request being served.
 */
public class JiraAuthenticationContext {

    public ApplicationUser getLoggedInUser() {
        return SecurityFilter.currentUser();
    }
}
