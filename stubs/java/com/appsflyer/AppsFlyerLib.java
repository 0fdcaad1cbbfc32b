// Stand-in for the AppsFlyer SDK (an attribution service): records and logs each call, sends nothing and never calls the listener.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** The calls made so far, one line each, e.g. "setDeviceTrackingDisabled true". */
    public final List<String> calls = new ArrayList<String>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    private void record(String call) {
        Log.i("AppsFlyerLib", call);
        System.out.println("  AppsFlyerLib." + call);
        calls.add(call);
    }

    public void setDeviceTrackingDisabled(boolean disabled) {
        record("setDeviceTrackingDisabled " + disabled);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        record("init " + devKey);
    }

    public void setAdditionalData(HashMap<String, Object> data) {
        record("setAdditionalData " + data);
    }

    public void startTracking(Application application) {
        record("startTracking");
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        record("trackEvent " + eventName + " " + eventValues);
    }

    /**
     * The public key and signature are ignored; the real SDK uses them to validate the purchase
     * before tracking it.
     */
    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                              String price, String currency, HashMap<String, String> additionalParameters) {
        record("validateAndTrackInAppPurchase " + purchaseData + " " + price + " " + currency + " " + additionalParameters);
    }

    public void setDebugLog(boolean debug) {
        record("setDebugLog " + debug);
    }
}
