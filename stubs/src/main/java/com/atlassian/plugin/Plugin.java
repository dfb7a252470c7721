package com.atlassian.plugin;

/**
 * Stand-in for the plugin framework's Plugin: a loaded plug-in's key and information.
 */
public class Plugin {

    private final String key;
    private final PluginInformation pluginInformation;

    public Plugin(String key, PluginInformation pluginInformation) {
        this.key = key;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }
}
