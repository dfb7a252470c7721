package com.atlassian.plugin;

/**
 * Stand-in for the plugin framework's PluginInformation.
 */
public class PluginInformation {

    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
