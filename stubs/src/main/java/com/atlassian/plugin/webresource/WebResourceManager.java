package com.atlassian.plugin.webresource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Set;

/**
 * Stand-in for the plugin framework's WebResourceManager: it knows the web resources that the
 * loaded descriptors declare and writes a marker for the one required.
 */
public class WebResourceManager {

    private final Set<String> resources;

    public WebResourceManager(Set<String> resources) {
        this.resources = resources;
    }

    public void requireResource(String moduleCompleteKey, Writer writer) {
        if (!resources.contains(moduleCompleteKey)) {
            throw new IllegalArgumentException("No web resource " + moduleCompleteKey);
        }
        try {
            writer.write("<!-- web resource: " + moduleCompleteKey + " -->");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
