/*
 * Provides the premium-ad API and its listener interfaces. Every showAd and hasAd call returns
 * false, and the other methods have empty bodies, so nothing is loaded, shown or reported through
 * the listeners and callbacks set here.
 */
package com.ixtenix.talkingfriends.ad.premium;

import com.ixtenix.talkingfriends.ad.AdInterfaces;

public class Premium {
	
	private final static String TAG = Premium.class.getName();

	/**
	 * Receives expand and contract events for an ad given to showAd or setListener.
	 */
	public interface Listener {
		void adExpanded();
		void adContracted();
	}
	
	public interface AdLoadedListener {
		void adLoaded();
	}

	public boolean showAd(String position) {
		return false;
	}

	public boolean showAd(String position, Listener listener) {
		return false;
	}

	public boolean hasAd(String position) {
		return false;
	}

	public void hideAd(boolean force) {
	}

	public void hideAd() {
	}

	public void hideFloater() {
	}

	public void setFloaterListener(AdInterfaces.FloaterListener listener) {
	}

	public synchronized void setup() {
	}

	public void setListener(Listener listener) {
	}

	public void loadAd(Object options) {
	}

	
	public void loadAd() {
	}

	public void setAdShownCallback(PremiumShownCallback callback) {
	}

	public void setAdHiddenCallback(PremiumHiddenCallback callback) {
	}

	public void setLoadFailedCallback(PremiumLoadFailedCallback callback) {
	}
}
