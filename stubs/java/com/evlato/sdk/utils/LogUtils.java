// Stand-in for the channel SDK plugin's log switch.
package com.evlato.sdk.utils;

public class LogUtils {
    private static boolean sDebuggable;

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }
}
