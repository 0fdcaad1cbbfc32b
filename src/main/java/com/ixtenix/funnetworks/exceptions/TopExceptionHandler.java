package com.ixtenix.funnetworks.exceptions;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash reporting: installs itself as the default uncaught-exception handler. A crash (or a stack
 * trace handed in by the native side) is written to a file under files/stacktraces together with
 * the app id, the player id and the version, and reported to the log; the crash-report backend is
 * not part of this build. After a crash the app is asked to close, then the previous handler ends
 * the process.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = TopExceptionHandler.class.getSimpleName();

    private final OnTopExceptionCallback callback;
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Defaults to the package name. playerId stays null until set, and the report then shows it as
     * "null".
     */
    private String crashReportingAppId;
    private String playerId;

    public TopExceptionHandler(OnTopExceptionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        this.crashReportingAppId = context.getPackageName();
        // An earlier instance of this class is skipped and its own previous handler is taken, so
        // each crash is reported once.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // a second handler (a new Application object in the same process) replaces the first one
        this.previousHandler = previous instanceof TopExceptionHandler ? ((TopExceptionHandler) previous).previousHandler : previous;
        // From here on, every thread without its own handler reports through this one.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void setCrashReportingAppId(String crashReportingAppId) {
        this.crashReportingAppId = crashReportingAppId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            writeStackTraceToFileAndSendIt(sw.toString());
            // Runs even when the file could not be written, because a failed write returns null
            // and does not throw.
            callback.safelyCloseAndFinish();
        } finally {
            // Null when no default handler was set before this one. Then nothing in this method
            // ends the process.
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        }
    }

    /** Writes the report file and returns it, or null when it could not be written. */
    public File writeStackTraceToFileAndSendIt(String stackTrace) {
        File dir = new File(context.getFilesDir(), "stacktraces");
        // The name is the time in ms plus ".stacktrace". Two reports in the same millisecond share
        // a name, and FileWriter overwrites the first.
        File file = new File(dir, System.currentTimeMillis() + ".stacktrace");
        String report = "appId: " + crashReportingAppId + "\nplayerId: " + playerId
                + "\nversion: " + Util.getVersionName(context) + "\n\n" + stackTrace;
        // The result is ignored. If the directory is missing, FileWriter throws and the method
        // returns null.
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(report);
        } catch (IOException ex) {
            Logger.error(TAG, "Could not write the stack trace", ex);
            return null;
        }
        // Logged only after the file was written.
        Logger.error(TAG, "Crash report " + file.getName() + ":\n" + report);
        return file;
    }
}
