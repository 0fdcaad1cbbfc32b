package com.ixtenix.funnetworks.agegate;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Calendar;

/**
 * The user's answers to the age and gender gates, kept in the "com.ixtenix.agegate" preferences.
 * The age gate is passed when the user turns at least {@link #MINIMUM_AGE} in the current year.
 */
public class AgeGateInfo {
    private static final String TAG = AgeGateInfo.class.getSimpleName();

    public static final String SHARED_PREFERENCES_NAME = "com.ixtenix.agegate";
    private static final String KEY_PASSED = "ageGatePassed";
    private static final String KEY_BIRTH_YEAR = "birthYear";
    private static final String KEY_GENDER = "gender";

    public static final int MINIMUM_AGE = 16;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Stores the birth year and whether it passes the gate; a year of 0 or less (cancelled) fails. */
    public static boolean storeBirthYear(Context context, int birthYear) {
        // Counted by year only: someone born 16 years before the current year passes even before
        // their birthday.
        int age = Calendar.getInstance().get(Calendar.YEAR) - birthYear;
        // The birthYear > 0 check is needed: a year of 0 would give an age in the thousands and
        // pass.
        boolean passed = birthYear > 0 && age >= MINIMUM_AGE;
        Logger.debug(TAG, "Age gate birth year " + birthYear + ", passed: " + passed);
        // The year is stored even when the gate fails, and any call marks the gate as answered.
        prefs(context).edit().putInt(KEY_BIRTH_YEAR, birthYear).putBoolean(KEY_PASSED, passed).apply();
        return passed;
    }

    public static boolean isAgeGateAnswered(Context context) {
        return prefs(context).contains(KEY_PASSED);
    }

    /** False until the user has passed the age gate. */
    public static boolean getStoredAgeGatePassed(Context context) {
        return prefs(context).getBoolean(KEY_PASSED, false);
    }

    public static int getStoredBirthYear(Context context) {
        return prefs(context).getInt(KEY_BIRTH_YEAR, 0);
    }

    public static void storeGender(Context context, int gender) {
        prefs(context).edit().putInt(KEY_GENDER, gender).apply();
    }

    public static boolean isGenderAnswered(Context context) {
        return prefs(context).contains(KEY_GENDER);
    }

    public static int getStoredGender(Context context) {
        // Returns 0 when no gender was stored; isGenderAnswered tells that apart from a stored 0.
        return prefs(context).getInt(KEY_GENDER, 0);
    }

    /**
     * AppsFlyer may track when the age gate is passed and, where GDPR applies, both AppsFlyer
     * providers have consent.
     */
    public static AdapterSkipReason canTrackAppsFlyer(String adapterId, Context context) {
        AdapterSkipReason reason;
        ConsentTool consentTool = ConsentTool.getInstance(context);
        // Checked first, so a user under age reports AGE_GATE_FAILED regardless of consent. An
        // unanswered gate also fails here.
        if (!getStoredAgeGatePassed(context)) {
            reason = AdapterSkipReason.AGE_GATE_FAILED;
        } else if (consentTool.isGdprCountry() && !consentTool.hasAppsFlyerConsent()) {
            reason = AdapterSkipReason.CONSENT_FAILED;
        } else {
            reason = AdapterSkipReason.PASSED;
        }
        Logger.debug(TAG, "canTrackAppsFlyer " + adapterId + ": " + reason);
        return reason;
    }
}
