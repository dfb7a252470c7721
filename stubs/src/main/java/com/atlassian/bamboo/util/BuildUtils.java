package com.atlassian.bamboo.util;

import standin.host.Components;

/**
 * Stand-in for Bamboo's BuildUtils.
 */
public final class BuildUtils {

    private BuildUtils() {
    }

    public static String getCurrentVersion() {
        return Components.hostVersion();
    }
}
