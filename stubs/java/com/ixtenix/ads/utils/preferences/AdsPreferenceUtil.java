// Stand-in for the maker's ad library (O7 Ads): the ad entries of the app's debug settings screen.
package com.ixtenix.ads.utils.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdsPreferenceUtil {
    /** The manual provider choice of each kind of ad, kept under these keys. */
    public enum ProvidersList {
        BANNERS("bannerProvidersManualList"),
        INTERSTITIALS("interstitialProvidersManualList"),
        REWARDED_INTERSTITIALS("clipProvidersManualList");

        final String key;

        ProvidersList(String key) {
            this.key = key;
        }
    }

    public enum PreferenceEntry {
        AD_TRACKING
    }

    public static String readAdsWaterfallPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static boolean isAdsPreferenceChecked(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /** Adds a provider list for each kind, and the library's debug and test mode switches. */
    public static void setupProviderPreferenceList(PreferenceActivity activity, String categoryKey, ProvidersList... lists) {
        PreferenceGroup category = (PreferenceGroup) activity.findPreference(categoryKey);
        List<String> ids = new ArrayList<String>();
        for (BaseAdapter adapter : O7Ads.getAdapters(activity)) {
            ids.add(adapter.getAdProviderBEIdentifier());
        }
        String[] entries = ids.toArray(new String[0]);
        for (ProvidersList list : lists) {
            ListPreference preference = new ListPreference(activity);
            preference.setKey(list.key);
            preference.setTitle(list.name());
            preference.setEntries(entries);
            preference.setEntryValues(entries);
            category.addPreference(preference);
        }
        for (String key : new String[]{"debugMode", "adsInTestMode"}) {
            CheckBoxPreference preference = new CheckBoxPreference(activity);
            preference.setKey(key);
            preference.setTitle(key);
            category.addPreference(preference);
        }
    }

    /** AD_TRACKING: a switch for interest-based ads, kept where the app reads it ("com.ixtenix.agegate"). */
    public static void addPreferenceEntry(final PreferenceActivity activity, String categoryKey, PreferenceEntry entry) {
        PreferenceGroup category = (PreferenceGroup) activity.findPreference(categoryKey);
        CheckBoxPreference preference = new CheckBoxPreference(activity);
        preference.setPersistent(false);
        preference.setTitle("Interest-based ads disabled");
        preference.setChecked(activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE).getBoolean("adTrackingDisabled", false));
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object disabled) {
                activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE).edit()
                        .putBoolean("adTrackingDisabled", (Boolean) disabled).apply();
                O7Ads.setAdTrackingEnabledStatus(!(Boolean) disabled);
                return true;
            }
        });
        category.addPreference(preference);
    }
}
