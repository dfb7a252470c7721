package com.atlassian.sal.api.pluginsettings;

import standin.host.Directory;

/**
 * Stand-in for SAL's PluginSettingsFactory: the global settings live in the stand-in directory.
 */
public class PluginSettingsFactory {

    public PluginSettings createGlobalSettings() {
        return new PluginSettings(Directory.get().settings());
    }
}
