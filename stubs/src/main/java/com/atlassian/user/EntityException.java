package com.atlassian.user;

/**
 * Stand-in for atlassian-user's EntityException.
 */
public class EntityException extends Exception {

    public EntityException(String message) {
        super(message);
    }
}
