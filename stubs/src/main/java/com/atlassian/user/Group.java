package com.atlassian.user;

/**
 * Stand-in for atlassian-user's Group.
 */
public interface Group {
    String getName();
}
