package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Log facade with MessageFormat patterns ({0}, {1}...). A pattern that does not parse is logged
 * as given with its arguments appended, so logging never throws.
 */
public final class Logger {

    private Logger() {}

    public static void debug(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void debug(String tag, Throwable t, String fmt, Object... args) {
        Log.d(tag, format(fmt, args), t);
    }

    public static void warn(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void error(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void error(String tag, Throwable t, String fmt, Object... args) {
        Log.e(tag, format(fmt, args), t);
    }

    static String format(String fmt, Object... args) {
        // Without arguments the pattern is returned untouched, so braces and quotes in plain
        // messages print as written. A null pattern prints "null".
        if (fmt == null || args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        // Example: "Can't load {0}" with "x" gives "Can't load x".
        try {
            // quotes are literal in these patterns ("Can't ..."), not MessageFormat escapes
            return MessageFormat.format(fmt.replace("'", "''"), args);
        } catch (IllegalArgumentException e) {
            // Example: the bad pattern "{a}" with argument 3 gives "{a} 3".
            StringBuilder sb = new StringBuilder(fmt);
            for (Object a : args) {
                sb.append(' ').append(a);
            }
            return sb.toString();
        }
    }
}
