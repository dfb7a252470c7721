package com.atlassian.plugin;

/**
 * Stand-in for the plugin framework's Plugin: a loaded plug-in's information.
 */
public class Plugin {

    private final PluginInformation pluginInformation;

    public Plugin(PluginInformation pluginInformation) {
        this.pluginInformation = pluginInformation;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }
}
