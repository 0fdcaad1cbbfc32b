package com.ixtenix.funnetworks.util;

import java.text.MessageFormat;

/**
 * Static logging facade over android.util.Log. The one-argument forms log under {@link #tag};
 * the forms with arguments format the message as a MessageFormat pattern ("{0}").
 */
public class Logger {
    /**
     * Public and mutable. The one-argument forms read it at each call, so changing it retags every
     * later message.
     */
    public static String tag = "FunNetworks";

    public static void verbose(String tag, String msg, Object... args) {
        android.util.Log.v(tag, format(msg, args));
    }

    public static void debug(String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Object... args) {
        android.util.Log.d(tag, format(msg, args));
    }

    public static void info(String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Object... args) {
        android.util.Log.i(tag, format(msg, args));
    }

    public static void warning(String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg, Throwable t) {
        // The message is not formatted here, so "{0}" appears as written.
        android.util.Log.w(tag, msg, t);
    }

    public static void error(String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }

    /** Formats a "{0}" pattern; a message that is no valid pattern is logged as it is. */
    static String format(String msg, Object... args) {
        // Without arguments the text is logged as it is, so braces or quotes in a plain message
        // are never read as a pattern.
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            // format("Loaded {0} of {1}", 3, 5) gives "Loaded 3 of 5". Numbers get locale
            // grouping, so 1234 becomes "1,234".
            return MessageFormat.format(msg, args);
        } catch (IllegalArgumentException e) {
            // An unparsable pattern such as "{x}" is logged unformatted instead of throwing from a
            // log call.
            return msg;
        }
    }
}
