package com.atlassian.bamboo.setup;

import standin.host.Components;

/**
 * Stand-in for Bamboo's BambooApplicationConfig: the stand-in host's home directory.
 */
public class BambooApplicationConfig {

    public String getApplicationHome() {
        return Components.home().getAbsolutePath();
    }
}
