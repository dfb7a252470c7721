package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.DefaultAuthenticator;

/**
 * Stand-in for Seraph's SecurityConfigFactory: one configuration with the default authenticator.
 */
public final class SecurityConfigFactory {

    private static final SecurityConfig INSTANCE = new SecurityConfig(new DefaultAuthenticator());

    private SecurityConfigFactory() {
    }

    public static SecurityConfig getInstance() {
        return INSTANCE;
    }
}
