package com.cybeto.sdk.common.util;

import android.content.Context;

/**
 * Failure notes of processes that cannot report themselves (e.g. the rewarding service); they are
 * kept until a worker sends them.
 */
public final class SharedPreferencesHelper {

    public static final String PREF_PROC_FAIL = "bee7ProcFail";

    private SharedPreferencesHelper() {}

    public static void addProcFailEvent(Context context, String message) {
        long ts = System.currentTimeMillis();
        // The time is appended to the key so the same message added twice stays as two entries.
        // The multi-process mode lets another process read them.
        context.getApplicationContext().getSharedPreferences(PREF_PROC_FAIL, Utils.getMultiProcessPrefMode())
                .edit().putString(message + ts, message + ts).commit();
    }
}
