package com.atlassian.bamboo.configuration;

/**
 * Stand-in for Bamboo's AdministrationConfigurationAccessor.
 */
public class AdministrationConfigurationAccessor {

    private final AdministrationConfiguration configuration;

    public AdministrationConfigurationAccessor(AdministrationConfiguration configuration) {
        this.configuration = configuration;
    }

    public AdministrationConfiguration getAdministrationConfiguration() {
        return configuration;
    }
}
