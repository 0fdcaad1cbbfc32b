package com.ixtenix.talkingfriends.ad;

import android.content.SharedPreferences;

/**
 * The callbacks that an ad manager and its ads hand to the app.
 */
public interface AdInterfaces {
	interface FindContentIntercept {
	}

	interface StartActivityIntercept {
	}

	interface AdManagerCallback {
		/**
		 * The one member with a method.
		 */
		SharedPreferences getPreferences();
	}

	interface OnWindowFocusChangedListener {
	}

	interface OnBackPressedListener {
	}

	interface AdLabelListener {
	}

	interface FloaterListener {
	}
}
