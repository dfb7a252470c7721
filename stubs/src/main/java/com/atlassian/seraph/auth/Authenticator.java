package com.atlassian.seraph.auth;

/**
 * Stand-in for Seraph's Authenticator.
 */
public interface Authenticator {
}
