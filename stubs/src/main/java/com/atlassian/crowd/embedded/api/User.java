package com.atlassian.crowd.embedded.api;

/**
 * Stand-in for the crowd embedded user: the members that the plug-in overrides.
 */
public interface User extends Comparable<User> {
    String getName();

    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();
}
