package com.ixtenix.talkingfriends.china;

import android.content.Context;

import com.ixtenix.talkingfriends.GetUserConfig;

/**
 * The game's and the store's keys, from the channel config (assets/TrackSdkConfig.properties).
 */
public class KeyHouse {

	public static String getGameKey(Context context) {
		// init before get, so the config is read even if nothing loaded it yet.
		GetUserConfig.getInstance().init(context);
		return GetUserConfig.getInstance().get(GetUserConfig.APP_KEY);
	}

	public static String getStoreKey() {
		// No init here: it reads whatever the config already holds.
		return GetUserConfig.getInstance().get(GetUserConfig.STORE_NAME);
	}
}
