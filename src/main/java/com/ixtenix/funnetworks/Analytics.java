package com.ixtenix.funnetworks;

import com.ixtenix.funnetworks.util.Logger;

/**
 * The library's analytics events; this build has no analytics backend, so they are logged.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String event, String key, String value) {
        // Only logs. The pattern is filled with event, key and value in that order.
        Logger.debug(TAG, "{0}: {1}={2}", event, key, value);
    }
}
