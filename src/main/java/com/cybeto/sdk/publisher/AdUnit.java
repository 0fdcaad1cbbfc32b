package com.cybeto.sdk.publisher;

/** An ad unit that shows its offers in activities of its own. */
public interface AdUnit {
    /** True while one of the unit's activities is starting or on screen. */
    boolean hasVisibleActivity();
}
