package com.ixtenix.talkingfriends.gui;

import android.preference.PreferenceActivity;

import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug settings entries for the legacy ad path. They are the entries of the ads library's
 * AdsPreferenceUtil, which gets them; VAST has no list there and is left out.
 */
public class AdsDebugUiUtils {

	public enum ProvidersList {
		BANNERS, INTERSTITIALS, REWARDED_INTERSTITIALS, VAST
	}

	public enum PreferenceEntry {
		AD_TRACKING
	}

	public static void setupProviderPreferenceList(PreferenceActivity activity, String categoryKey, ProvidersList... lists) {
		List<AdsPreferenceUtil.ProvidersList> same = new ArrayList<AdsPreferenceUtil.ProvidersList>();
		for (ProvidersList list : lists) {
			if (list != ProvidersList.VAST) {
				// Maps by name, so every constant but VAST must exist under the same name in
				// AdsPreferenceUtil.ProvidersList, or valueOf throws.
				same.add(AdsPreferenceUtil.ProvidersList.valueOf(list.name()));
			}
		}
		AdsPreferenceUtil.setupProviderPreferenceList(activity, categoryKey, same.toArray(new AdsPreferenceUtil.ProvidersList[0]));
	}

	public static void addPreferenceEntry(PreferenceActivity activity, String categoryKey, PreferenceEntry entry) {
		// The same by-name mapping; a constant missing there throws IllegalArgumentException.
		AdsPreferenceUtil.addPreferenceEntry(activity, categoryKey, AdsPreferenceUtil.PreferenceEntry.valueOf(entry.name()));
	}
}
