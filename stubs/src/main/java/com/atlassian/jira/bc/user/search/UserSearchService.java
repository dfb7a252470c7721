package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;

import standin.host.Directory;

/**
 * Stand-in for Jira's UserSearchService: the e-mail search over the stand-in directory.
 */
public class UserSearchService {

    public Iterable<ApplicationUser> findUsersByEmail(String email) {
        return new ArrayList<>(Directory.get().usersByEmail(email));
    }
}
