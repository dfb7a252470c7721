package com.atlassian.user.search;

import com.atlassian.user.search.page.Pager;

/**
 * Stand-in for atlassian-user's SearchResult.
 */
public class SearchResult<T> {

    private final Pager<T> pager;

    public SearchResult(Pager<T> pager) {
        this.pager = pager;
    }

    public Pager<T> pager() {
        return pager;
    }
}
