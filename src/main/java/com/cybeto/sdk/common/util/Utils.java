/*
 * Static helpers for the SDK that keep no state. They check network state, look up the installer
 * store, and convert UTF-8 text to and from URL-safe Base64. They also build intents that open
 * URLs or apps or broadcast a claim URL to one package, check for installed packages and a su
 * binary, and give the preferences mode that is shared across processes.
 */
package com.cybeto.sdk.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

public final class Utils {

    /** Action of the broadcast that hands a claim URL to the publisher app. */
    public static final String ACTION_REWARD = "com.cybeto.sdk.ACTION_REWARD";
    public static final String EXTRA_CLAIM_URL = "claimUrl";
    public static final String EXTRA_DATA = "data";

    private Utils() {}

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isBroadbandNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only Wi-Fi and Ethernet count as broadband, so a connected mobile network returns false.
        return info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both callers treat a null from here as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The store the app was installed from, "" when unknown. */
    public static String getStoreId(Context context) {
        try {
            // getInstallerPackageName returns null when no installer is recorded, and any thrown
            // error is also mapped to the empty string.
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer == null ? "" : installer;
        } catch (Exception e) {
            return "";
        }
    }

    public static String encodeToBase64(String s) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the output on one
        // line; decodeFromBase64 uses the same flags, so the two round-trip.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Throws only the unchecked IllegalArgumentException on bad input. */
    public static String decodeFromBase64(String s) {
        return new String(Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static void sendRewardBroadcast(Context context, String url, String publisherId) {
        Intent intent = new Intent(ACTION_REWARD);
        // setPackage limits delivery to receivers inside the publisher's package.
        intent.setPackage(publisherId);
        intent.putExtra(EXTRA_CLAIM_URL, url);
        context.sendBroadcast(intent);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required because the context passed in may be the application context rather
        // than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openApp(Context context, String pkg, String data) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            // An app without a launcher activity is reported with the same exception type a failed
            // startActivity would throw.
            throw new ActivityNotFoundException("No launcher activity in " + pkg);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_DATA, data);
        context.startActivity(intent);
    }

    public static boolean isRooted() {
        for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getPlatform() {
        return "Android";
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            // Flags 0 asks for no extra details, since only whether the package resolves matters.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getMultiProcessPrefMode() {
        // Kept in one place so the deprecation warning is suppressed only here;
        // SharedPreferencesHelper opens its file with this mode.
        return Context.MODE_MULTI_PROCESS;
    }
}
