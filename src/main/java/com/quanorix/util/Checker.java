package com.quanorix.util;

import android.content.Context;
import android.util.Log;

/** Gate before the plugin is loaded: loading needs a context to keep. */
public class Checker {
    public static boolean check(Context context) {
        // A null context is refused because the loaders call getApplicationContext on the one they
        // are given.
        if (context == null) {
            Log.i("LogUtils", "Checker: no context, the plugin is not loaded");
            return false;
        }
        return true;
    }
}
