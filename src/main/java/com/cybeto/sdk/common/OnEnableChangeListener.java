package com.cybeto.sdk.common;

/** Told on the main thread when the SDK becomes enabled or disabled by its configuration. */
public interface OnEnableChangeListener {
    /**
     * Called with the new state; true means the SDK is now enabled.
     */
    void onEnableChange(boolean enabled);
}
