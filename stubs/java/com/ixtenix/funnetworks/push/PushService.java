// Stand-in for the push service (registration with the push server): keeps the registration and the player's opt-in on the device, sends nothing.
package com.ixtenix.funnetworks.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;

public class PushService {
    private static final String PREFS = "push";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void register(Context context) {
        Logger.info(PREFS, "push registration recorded (no push server in this build)");
        prefs(context).edit().putBoolean("registered", true).apply();
    }

    public static void setSubscribed(Context context, boolean subscribed) {
        prefs(context).edit().putBoolean("subscribed", subscribed).apply();
    }

    public static boolean isSubscribed(Context context) {
        return prefs(context).getBoolean("subscribed", false);
    }
}
