package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for UPM's PluginLicense: a licence with or without an error.
 */
public class PluginLicense {

    private final LicenseError error;

    public PluginLicense(LicenseError error) {
        this.error = error;
    }

    public Option<LicenseError> getError() {
        return error == null ? Option.none() : Option.some(error);
    }
}
