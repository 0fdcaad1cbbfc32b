package com.cybeto.sdk.adunit;

/** Lifecycle state of an ad unit's activity. */
public enum ActivityState {
    /**
     * Listed in the order an activity normally passes through them.
     */
    STARTING, RESUMED, PAUSED, DESTROYED
}
