/*
 * Uncaught-exception handler that stores the crashing thread, turns the stack trace into text and
 * logs it. When the main activity exists, it also sends the trace as a debug event. The base
 * TopExceptionHandler then does its own handling.
 */
package com.ixtenix.talkingtomcamp;

import android.content.Context;

import com.ixtenix.funnetworks.exceptions.OnTopExceptionCallback;
import com.ixtenix.funnetworks.exceptions.TopExceptionHandler;
import com.ixtenix.funnetworks.util.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class TTCTopExceptionHandler extends TopExceptionHandler {

    public Thread thread;

    public TTCTopExceptionHandler(OnTopExceptionCallback onTopExceptionCallback, Context context) {
        super(onTopExceptionCallback, context);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Kept in a public field so the application's callback can see which thread failed.
        this.thread = t;

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();

        Logger.info("Send java crash to big query: stackTrace= " + exceptionAsString);
        // Params are key/value pairs: the key "data", and as value the stack trace prefixed with
        // "Crash(Java): ".
        String[] params = {
                "data", "Crash(Java): " + exceptionAsString};

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().sendBQEvent("debug", "debug", params, true, false);
        }

        if (sw != null) {
            try {
                sw.close();
            } catch (IOException e1) {
                Logger.error("TTCTopExceptionHandler", "Error closing StringWriter", e1);
            }
        }

        // Called last, so the debug event is sent before the base handling runs.
        super.uncaughtException(t, e);
    }
}
