/*
 * Starts AppsFlyer tracking for one Activity and ties device-level tracking to the stored age gate
 * and to GDPR consent. setupAppsFlyerTracking initializes the shared AppsFlyerLib singleton with a
 * conversion listener. It attaches a san_gate flag derived from AgeGateInfo, starts tracking and
 * records the run in shared preferences. When install conversion data arrives, the listener
 * applies getDeviceTracking and marks the tracker initialized. setDeviceTracking re-applies the
 * same rule on demand. isAppsFlyerInited stays false until the listener set up there receives
 * conversion data.
 */
package com.ixtenix.talkingtomcamp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.agegate.AdapterSkipReason;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker {

    private static final String TAG = AppsFlyerTracker.class.getSimpleName();
    private static final String SHARED_PREF_NAME = "AppsFlyerPref";
    /**
     * Preference key that setup overwrites with false on every call; no shown code stores true
     * under it.
     */
    private static final String IS_FIRST_KEY = "isFirst";

    /**
     * Set to true only in onInstallConversionDataLoaded; neither failure callback changes it, so
     * it stays false if conversion data never loads.
     */
    private boolean mAppsFlyerInited = false;
    /**
     * Supplies the application context, the Application and the preferences used by setup and by
     * the tracking check.
     */
    private Activity mActivity;


    public AppsFlyerTracker(Activity activity) {
        this.mActivity = activity;
    }

    public boolean isAppsFlyerInited() {
        return mAppsFlyerInited;
    }

    public void setupAppsFlyerTracking(String appsFlyerDeveloperKey) {
        Logger.debug(TAG, "TFB AppsFlyer  startTracking()");
        // Only logged here; the san_gate decision below comes from canTrackAppsFlyer, and
        // getDeviceTracking reads the stored age gate again itself.
        boolean agePassed = AgeGateInfo.getStoredAgeGatePassed(mActivity);
        Logger.debug("TTFB AppsFlyer ageGatePassed=" + agePassed);

        AdapterSkipReason reason = AgeGateInfo.canTrackAppsFlyer("", mActivity.getApplicationContext());
        boolean sanGate = false;
        // sanGate is true for PASSED or CONSENT_FAILED and false for every other skip reason.
        if (reason == AdapterSkipReason.PASSED || reason == AdapterSkipReason.CONSENT_FAILED) {
            sanGate = true;
        }

        Logger.debug(TAG, "TFB AppsFlyer  startTracking() sanGate=" + sanGate +
                " adapterSkipReason=" + reason);

        AppsFlyerConversionListener appsFlyerConversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // Tracking follows the age gate and consent, on the first run too.
                boolean deviceTracking = getDeviceTracking();

                Logger.debug(TAG, "TFB AppsFlyer  onInstallConversionDataLoaded: setDeviceTrackingDisabled = " + !deviceTracking);
                // The library takes a disabled flag, so the allowed result is negated: a passed
                // age gate plus consent gives false here.
                AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!deviceTracking);
                mAppsFlyerInited = true;
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Logger.debug(TAG, "TFB AppsFlyer onInstallConversionFailure: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                Logger.debug(TAG, "TFB AppsFlyer onAppOpenAttribution");
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Logger.debug(TAG, "TFB AppsFlyer onAttributionFailure: " + errorMessage);
            }
        };

        HashMap<String, Object> sanGateDict = new HashMap<String, Object>();
        // The flag is stored inverted and as a string: reason PASSED gives sanGate true and
        // san_gate "false", while any reason other than PASSED or CONSENT_FAILED gives "true".
        sanGateDict.put("san_gate", Boolean.toString(!sanGate));

        Logger.debug(TAG, "TFB AppsFlyer ageGatePassed: " + agePassed +
                   " (san_gate: " + Boolean.toString(!sanGate) +
                   "), reason: " + reason.name());

        // init registers the listener before setAdditionalData and startTracking, so the san_gate
        // data is in place before tracking starts.
        AppsFlyerLib.getInstance().init(appsFlyerDeveloperKey, appsFlyerConversionListener, mActivity.getApplicationContext());
        AppsFlyerLib.getInstance().setAdditionalData(sanGateDict);
        AppsFlyerLib.getInstance().startTracking(mActivity.getApplication());
        AppsFlyerLib.getInstance().trackEvent(mActivity, null, null);
        // Debug logging is enabled only when AppConfig.RC is false.
        AppsFlyerLib.getInstance().setDebugLog(!AppConfig.RC);

        SharedPreferences pref = mActivity.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // apply writes asynchronously; false is stored after every setup call, not only the first
        // one.
        pref.edit().putBoolean(IS_FIRST_KEY, false).apply();
    }

    /**
     * @return whether device tracking is allowed: age gate passed and AppsFlyer consent given where GDPR applies
     */
    private boolean getDeviceTracking() {
        ConsentTool consentTool = ConsentTool.getInstance(mActivity.getApplicationContext());
        boolean age = AgeGateInfo.getStoredAgeGatePassed(mActivity);
        // Outside GDPR countries consent counts as given; inside them hasAppsFlyerConsent decides.
        // Example: GDPR country, age gate passed, no AppsFlyer consent gives false.
        boolean consent = !consentTool.isGdprCountry() || consentTool.hasAppsFlyerConsent();
        Logger.info("TTFB AppsFlyer ageGatePassed=" + age + " hasConsent=" + consent);

        boolean deviceTracking = true;
        if (!age || !consent) {
            deviceTracking = false;
        }
        return deviceTracking;
    }

    /**
     * Re-evaluates age gate and consent at call time and pushes the result to the library, using
     * the same rule as the conversion callback.
     */
    public void setDeviceTracking() {
        boolean deviceTracking = getDeviceTracking();

        Logger.debug(TAG, "TTFB AppsFlyer setDeviceTrackingDisabled with:" + !deviceTracking);
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!deviceTracking);
    }

}
