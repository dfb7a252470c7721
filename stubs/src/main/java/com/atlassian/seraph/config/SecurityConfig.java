package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;

/**
 * Stand-in for Seraph's SecurityConfig.
 */
public class SecurityConfig {

    private final Authenticator authenticator;

    public SecurityConfig(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }
}
