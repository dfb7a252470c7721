package com.atlassian.crowd.embedded.api;

/**
 * Stand-in for the crowd embedded group.
 */
public interface Group extends Comparable<Group> {
    String getName();
}
