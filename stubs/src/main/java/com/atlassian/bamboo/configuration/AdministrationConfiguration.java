package com.atlassian.bamboo.configuration;

/**
 * Stand-in for Bamboo's AdministrationConfiguration.
 */
public class AdministrationConfiguration {

    private final String baseUrl;

    public AdministrationConfiguration(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
