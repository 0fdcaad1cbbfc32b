package com.ixtenix.funnetworks;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.UUID;

/**
 * The library's backend settings.
 */
public class FunNetworks {
    /**
     * The setting that points the library at a backend other than the production one: a system
     * property holding a base URL that ends with "/". Runs and tests set it to a local server
     * (http://127.0.0.1:PORT/).
     */
    public static final String BACKEND_URL_PROPERTY = "funnetworks.backendUrl";
    private static final String PRODUCTION_URL = "https://apps.vendor.example/";
    private static final String DEVELOPMENT_URL = "https://apps-devel.vendor.example/";
    private static final String STATISTICS_URL = "https://apps.example/";
    private static final String STATIC_URL = "https://static.vendor.example/";

    /** The ad library version sent to the backend; set by the ad manager. */
    public static String LIBRARY_VERSION = "";
    private static String build = "";
    private static Context context;

    /** Gives the library the app's context, which the device id is kept in. */
    public static void init(Context appContext) {
        // Keeps the application context, so a short-lived Activity passed in is not held.
        context = appContext.getApplicationContext();
    }

    public static void setBuild(String buildName) {
        build = buildName;
    }

    /** A file whose presence switches the library to the development backend. */
    public static File getDevBackendMarker() {
        return new File(Environment.getExternalStorageDirectory(), ".o7devbackend");
    }

    public static boolean useDevelServer() {
        return getDevBackendMarker().exists();
    }

    public static String devMarkerReplaceUrl(String url) {
        // Replaces every occurrence of the production base, not only a leading one.
        return url.replace(PRODUCTION_URL, DEVELOPMENT_URL);
    }

    /** The backend's base URL: the setting when it is given, else the development or production backend. */
    public static String getBaseUrl() {
        // The property wins over the dev marker and is returned as given. It must end with "/",
        // because paths are appended to it directly.
        String url = System.getProperty(BACKEND_URL_PROPERTY);
        if (url != null) {
            return url;
        }
        return useDevelServer() ? DEVELOPMENT_URL : PRODUCTION_URL;
    }

    /** Moves a URL of the production backend onto the backend in use. */
    public static String replaceApps2Maybe(String url, Context context) {
        // the receipt statistics' and the static pages' hosts move onto the setting too, when it is given
        for (String host : new String[] {STATISTICS_URL, STATIC_URL}) {
            // These hosts move only when the property is set; with the dev marker alone they stay
            // as they are.
            if (url.startsWith(host) && System.getProperty(BACKEND_URL_PROPERTY) != null) {
                return getBaseUrl() + url.substring(host.length());
            }
        }
        // For example, with the property set, PRODUCTION_URL + "grid/android" becomes the
        // property's base + "grid/android". Other URLs come back unchanged.
        return url.startsWith(PRODUCTION_URL) ? getBaseUrl() + url.substring(PRODUCTION_URL.length()) : url;
    }

    public static String getPlatformUrlPath() {
        return "android";
    }

    /** The grid's URL: the app's id and device data go along as parameters. */
    public static String getGridURLPrefix() {
        return getBaseUrl() + "grid/" + getPlatformUrlPath();
    }

    public static String getUserAgent() {
        return "FunNetworks/" + LIBRARY_VERSION + " (" + build + "; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** This install's device id, made once and kept in the default preferences. */
    public static synchronized String getUDID() {
        // Before init there is no storage, so "" is returned and no id is created.
        if (context == null) {
            return "";
        }
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String udid = prefs.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }
}
