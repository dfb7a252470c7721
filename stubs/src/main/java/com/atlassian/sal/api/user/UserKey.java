package com.atlassian.sal.api.user;

/**
 * Stand-in for SAL's UserKey.
 */
public final class UserKey {

    private final String key;

    public UserKey(String key) {
        this.key = key;
    }

    public String getStringValue() {
        return key;
    }
}
