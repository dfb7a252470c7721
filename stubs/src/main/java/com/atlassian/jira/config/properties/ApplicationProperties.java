package com.atlassian.jira.config.properties;

import java.util.Map;

/**
 * Stand-in for Jira's ApplicationProperties.
 */
public class ApplicationProperties {

    private final Map<String, String> properties;

    public ApplicationProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getString(String key) {
        return properties.get(key);
    }
}
