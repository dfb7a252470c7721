package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for atlassian-user's Pager: every result on one page.
 */
public class Pager<T> implements Iterable<T> {

    private final List<T> items;
    private boolean pastEnd;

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
        return pastEnd ? new ArrayList<>() : items;
    }

    public void nextPage() {
        pastEnd = true;
    }

    public boolean onLastPage() {
        return true;
    }
}
