package com.atlassian.bamboo.user;

import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;

import standin.host.Directory;

/**
 * Stand-in for Bamboo's BambooUserManager: the e-mail search over the stand-in directory.
 */
public class BambooUserManager {

    public SearchResult<User> getUsersByEmail(String email) {
        return new SearchResult<>(new Pager<User>(Directory.get().usersByEmail(email)));
    }
}
