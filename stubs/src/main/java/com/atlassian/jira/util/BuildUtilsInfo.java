package com.atlassian.jira.util;

/**
 * Stand-in for Jira's BuildUtilsInfo.
 */
public class BuildUtilsInfo {

    private final String version;

    public BuildUtilsInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
