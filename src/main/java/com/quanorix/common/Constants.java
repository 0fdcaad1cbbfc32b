package com.quanorix.common;

/** Names under which the channel plugin is shipped and loaded. */
public class Constants {
    /** The plugin package, shipped in the app's assets. */
    public static final String PLUGIN_NAME = "evlato_track_plugin.apk";
    /**
     * Classes and methods are named by string, so a misspelt name fails only at run time.
     */
    public static final String LOADER_CLASS_NAME = "dalvik.system.DexClassLoader";
    public static final String LOAD_METHOD_NAME = "loadClass";
    public static final String TRACK_CLASS_NAME = "com.evlato.sdk.track.TrackSdk";
    public static final String TRACK_GA_CLASS_NAME = "com.evlato.sdk.track.TrackGA";
    public static final String INIT_METHOD_NAME = "init";
}
