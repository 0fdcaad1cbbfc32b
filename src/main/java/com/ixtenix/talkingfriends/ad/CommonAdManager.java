/*
 * The base constructor writes the ad library version into FunNetworks and sets its build to
 * "core"; the age-gate gender setter does nothing.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;

abstract class CommonAdManager {
	CommonAdManager(AdInterfaces.AdManagerCallback callback, int idActiveAd, int idInactiveAd) {
		FunNetworks.LIBRARY_VERSION = AdVersions.LIBRARY_VERSION;
		FunNetworks.setBuild("core");
	}

	public static void setAgeGateUserGender(final Activity activity, final int gender) {
	}
}
