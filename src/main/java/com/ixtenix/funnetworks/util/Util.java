package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers shared by the library and the app.
 */
public class Util {
    /**
     * Unknown properties are skipped, so stored JSON with fields the target class lacks still
     * reads.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline. Only the active network is checked.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Reads the JSON stored under prefKey in the default preferences; null when there is none. */
    public static <T> T JSONToObj(Context context, String prefKey, Class<T> type) throws IOException {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(prefKey, null);
        if (json == null) {
            return null;
        }
        // Throws IOException when the stored text does not fit the type. The stored value is left
        // in place.
        return mapper.readValue(json, type);
    }

    /**
     * Returns null when the object cannot be written. The error is logged.
     */
    public static String ObjToJSONString(Context context, Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            Logger.error("Util", "Cannot write JSON", e);
            return null;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version then appears empty, e.g. in crash reports.
            return "";
        }
    }

    public static void postOnMainThread(Runnable runnable) {
        // Always posted, never run inline, even from the main thread. The runnable runs after the
        // current main-thread task.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The SHA-1 of the text's UTF-8 bytes, as lower-case hex. */
    public static String SHA1(String text) {
        try {
            // SHA1("abc") gives "a9993e364706816aba3e25717850c26c9cd0d89d", always 40 characters.
            // A null text ends up as an IllegalStateException, because the catch takes every
            // exception.
            byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so 0x0a prints as "0a", and a negative byte prints
                // unsigned, so -1 prints as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device language for the backend's lC parameter, e.g. "zh". */
    public static String getO7LanguageCodeParam() {
        // Only the language is kept, with no region, so Simplified and Traditional Chinese both
        // give "zh".
        return java.util.Locale.getDefault().getLanguage();
    }

    public interface IPredicate<T, A> {
        boolean apply(T object, A arg);
    }

    /** The elements for which the predicate, given arg, holds, in their order. */
    public static <T, A> List<T> filter(Collection<T> collection, A arg, IPredicate<T, A> predicate) {
        List<T> result = new ArrayList<T>();
        for (T object : collection) {
            // The input collection is not changed.
            if (predicate.apply(object, arg)) {
                result.add(object);
            }
        }
        return result;
    }

    /** "Now" in ms; the app has no server time, so this is the device clock. */
    public static long getVerifiedCurrentTimestamp(Context context) {
        // Follows the user's clock settings, so it can jump, also backwards.
        return System.currentTimeMillis();
    }
}
