package com.atlassian.core.util;

/**
 * Stand-in for atlassian-core's ClassLoaderUtils.
 */
public final class ClassLoaderUtils {

    private ClassLoaderUtils() {
    }

    public static Class<?> loadClass(String className, ClassLoader classLoader) throws ClassNotFoundException {
        return Class.forName(className, true, classLoader);
    }
}
