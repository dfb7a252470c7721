package com.atlassian.user.security.password;

/**
 * Stand-in for atlassian-user's Credential.
 */
public final class Credential {

    private final String password;

    private Credential(String password) {
        this.password = password;
    }

    public static Credential unencrypted(String password) {
        return new Credential(password);
    }

    public String getPassword() {
        return password;
    }
}
