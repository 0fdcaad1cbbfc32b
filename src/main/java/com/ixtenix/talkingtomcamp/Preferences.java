/*
 * Settings screen that loads the preference XML, adds ad-provider and ad-tracking entries, and
 * fills in debug details. O7AdsManager.USE_O7_ADS_LIBRARY decides which utility builds the ad
 * entries. While the screen is visible, it copies the chosen entry of any changed list preference
 * into that preference's summary. The listener is added in onResume and removed in onPause, so it
 * only runs while the screen is shown.
 */
package com.ixtenix.talkingtomcamp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.gui.AdsDebugUiUtils;
import com.ixtenix.talkingtomcamp.ads.O7AdsManager;

import java.io.File;

/**
 * TalkingTomCamp settings
 *
 */
public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static final int RC_ACTIVITY = 2010;
	private boolean mIsPurchased;

	private static final String TAG = Preferences.class.getName();

	/**
	 * Intent extra read in onCreate; if it is absent the value is false, and it only appears in
	 * the debug summary.
	 */
	static final String KEY_PURCHASE = "isPurchase";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mIsPurchased = intent.getBooleanExtra(KEY_PURCHASE, false);

		// Must run before the findPreference calls below, which look up keys from this XML;
		// findPreference returns null for an absent key, hence the null checks.
		addPreferencesFromResource(R.xml.preferences);
		if (O7AdsManager.USE_O7_ADS_LIBRARY) {
			AdsPreferenceUtil.setupProviderPreferenceList(this, "development_category",
					AdsPreferenceUtil.ProvidersList.BANNERS, AdsPreferenceUtil.ProvidersList.INTERSTITIALS,
					AdsPreferenceUtil.ProvidersList.REWARDED_INTERSTITIALS);
			AdsPreferenceUtil.addPreferenceEntry(this, "settings_category", AdsPreferenceUtil.PreferenceEntry.AD_TRACKING);
		}  else {
			// This branch also lists VAST providers, which the other branch does not.
			AdsDebugUiUtils.setupProviderPreferenceList(this, "development_category",
					AdsDebugUiUtils.ProvidersList.BANNERS, AdsDebugUiUtils.ProvidersList.INTERSTITIALS,
					AdsDebugUiUtils.ProvidersList.REWARDED_INTERSTITIALS, AdsDebugUiUtils.ProvidersList.VAST);
			AdsDebugUiUtils.addPreferenceEntry(this, "settings_category", AdsDebugUiUtils.PreferenceEntry.AD_TRACKING);
		}

        CheckBoxPreference backendPref = (CheckBoxPreference) findPreference("devBackend");
        if (backendPref != null) {
            File devBackendMarker = FunNetworks.getDevBackendMarker();
            // The checkbox shows whether the FunNetworks dev-backend marker file exists; this code
            // only reads that state.
            backendPref.setChecked(devBackendMarker.exists());
        }

		Preference debugInfo = findPreference("debugInfo");
		if (debugInfo != null) {
			// The summary becomes the build type line, the fixed AdManager line, the summary from
			// the XML, then "is Purchase: " with true or false.
			StringBuilder sb = new StringBuilder("Build type: ");
			sb.append(BuildConfigWrapper.getBuildType()).append("\n");
			sb.append("Is AdManager being used: false\n");
			sb.append(debugInfo.getSummary());
			sb.append("is Purchase: ").append(mIsPurchased);
			debugInfo.setSummary(sb.toString());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Removed before super.onPause so no change callback arrives while the screen is leaving.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * Set preferences summary.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference preference = findPreference(key);

		// Only list preferences get a new summary; other keys, and keys with no preference on this
		// screen (null fails instanceof), are ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
}
