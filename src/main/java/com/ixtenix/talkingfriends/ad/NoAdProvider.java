package com.ixtenix.talkingfriends.ad;

import android.app.Application;
import android.util.Log;

/**
 * The provider of the flavour without ad networks: it keeps the flags and registers nothing.
 */
public class NoAdProvider extends BaseProvider {

	@Override
	public void register(Application application) {
		// Only logs; no network is set up.
		Log.i("TtcDebug", "NoAdProvider registered, no ad network for " + application.getPackageName());
	}
}
