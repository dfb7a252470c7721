package com.atlassian.jira.config.util;

import java.io.File;

/**
 * Stand-in for Jira's home directory.
 */
public class JiraHome {

    private final File home;

    public JiraHome(File home) {
        this.home = home;
    }

    public File getHome() {
        return home;
    }
}
