package com.atlassian.jira.util;

/**
 * Stand-in for Jira's Consumer.
 */
public interface Consumer<T> {
    void consume(T element);
}
