package com.atlassian.plugin;

import java.util.Map;

/**
 * Stand-in for the plugin framework's PluginAccessor: the plug-ins the host has loaded.
 */
public class PluginAccessor {

    private final Map<String, Plugin> plugins;

    public PluginAccessor(Map<String, Plugin> plugins) {
        this.plugins = plugins;
    }

    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }
}
