package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for UPM's PluginLicenseManager. It answers "no licence"; only a test's own call to
 * setLicense gives it one.
 */
public class PluginLicenseManager {

    private volatile PluginLicense license;

    public Option<PluginLicense> getLicense() {
        return license == null ? Option.none() : Option.some(license);
    }

    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
