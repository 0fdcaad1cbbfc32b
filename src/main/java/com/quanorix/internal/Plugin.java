package com.quanorix.internal;

/** A loaded plugin package: the class loader that reads it. */
public class Plugin {
    /**
     * Classes from the plugin package must be loaded through this loader.
     */
    private final ClassLoader classLoader;

    public Plugin(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
