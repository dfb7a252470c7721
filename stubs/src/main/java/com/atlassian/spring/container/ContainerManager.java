package com.atlassian.spring.container;

import standin.host.Components;

/**
 * Stand-in for Bamboo's ContainerManager: the stand-in host's components by name.
 */
public final class ContainerManager {

    private ContainerManager() {
    }

    public static Object getComponent(String name) {
        return Components.named(name);
    }
}
