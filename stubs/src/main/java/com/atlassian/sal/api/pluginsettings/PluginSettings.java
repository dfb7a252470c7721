package com.atlassian.sal.api.pluginsettings;

import java.util.Map;

/**
 * Stand-in for SAL's PluginSettings over the stand-in directory's settings.
 */
public class PluginSettings {

    private final Map<String, Object> settings;

    public PluginSettings(Map<String, Object> settings) {
        this.settings = settings;
    }

    public Object get(String key) {
        return settings.get(key);
    }

    public Object put(String key, Object value) {
        return value == null ? settings.remove(key) : settings.put(key, value);
    }
}
