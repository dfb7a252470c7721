package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for atlassian-user's Pager: one result a page, so that a caller reads more than one
 * page; the iterator goes through all results.
 */
public class Pager<T> implements Iterable<T> {

    private final List<T> items;
    private int page;

    public Pager(List<? extends T> items) {
        this.items = new ArrayList<>(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public List<T> getCurrentPage() {
        return page < items.size() ? items.subList(page, page + 1) : new ArrayList<>();
    }

    public void nextPage() {
        page++;
    }

    public boolean onLastPage() {
        return page >= items.size() - 1;
    }
}
