package com.quanorix;

/** Told when the channel plugin has finished loading, or failed to. */
public interface LoaderListener {
    /**
     * PluginManager calls exactly one of these per startLoading, on the main thread.
     */
    void onLoadSuccess();

    void onLoadFail();
}
