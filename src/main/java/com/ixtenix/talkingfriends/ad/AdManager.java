/*
 * Exposes the ad API the app calls, covering lifecycle hooks, age-gate state, provider setup,
 * banner display and tracking options, but almost every method here has an empty body or returns a
 * fixed value such as false, -1 or AGE_GATE_NEVER_USED. The only changing state is static. The
 * constructor stores its callback for getAdManagerCallback and isAdTrackingDisabled, and
 * setAdTrackingDisabled sets a flag that isAdTrackingDisabled combines with a stored preference.
 * Construction first runs CommonAdManager's constructor, which sets the shared library version and
 * build.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;

import com.ixtenix.funnetworks.tracker.EventTracker;

import java.util.List;

@SuppressWarnings("deprecation")
public class AdManager extends CommonAdManager {

	private static final String TAG = AdManager.class.getName();

	public static final boolean IS_FAKE = true;

	public static List<String> s2sProviders;

	public static String[] availableProviders = new String[] { "None available" };

	/**
	 * Age-gate states run from 0 to 3, but both getters below return AGE_GATE_NEVER_USED whatever
	 * state was set.
	 */
	public static final int AGE_GATE_NEVER_USED = 0;

	public static final int AGE_GATE_PASSED = 1;

	public static final int AGE_GATE_FAILED = 2;

	public static final int AGE_GATE_CANCELLED = 3;

	/**
	 * Flag set through setAdTrackingDisabled and kept separate from the stored preference;
	 * isAdTrackingDisabled ORs the two.
	 */
	private static boolean adTrackingDisabled = false;

	public boolean adsAtBottom = false;

	/**
	 * These empty sub-interfaces let callers name the AdInterfaces types through AdManager.
	 */
	public interface FindContentIntercept extends AdInterfaces.FindContentIntercept {

	}

	public interface StartActivityIntercept extends AdInterfaces.StartActivityIntercept {

	}

	public interface AdManagerCallback extends AdInterfaces.AdManagerCallback {

	}

	public interface OnWindowFocusChangedListener extends AdInterfaces.OnWindowFocusChangedListener {

	}

	public interface OnBackPressedListener extends AdInterfaces.OnBackPressedListener {

	}

	public interface Parameters extends AdParams {

	}

	/**
	 * Static, so every static method sees the callback of the most recently constructed AdManager;
	 * it is null until a constructor runs.
	 */
	private static AdManagerCallback adManagerCallback;
	
	/**
	 * The superclass constructor runs first, so the library version and build are set before the
	 * callback is stored.
	 */
	public AdManager(AdManagerCallback callback, int idActiveAd, int idInactiveAd) {
		super(callback, idActiveAd, idInactiveAd);

		adManagerCallback = callback;
	}

	public boolean useCMAds() {
		return false;
	}

	public void setEventTracker(EventTracker eventTracker) {
	}

	public static void fitHeight(boolean fitHeight) {
	}

	void addAdView(View view) {
	}

	public void onLayout(int w, int h) {
	}

	public static void setAgeGateState(final Activity activity, final int state) {
	}

	public static void setAgeGateState(final Activity activity, final int state, final int yearOfBirth) {
	}

	public void setAgeGateState(final int state) {
	}

	public static int getAgeGateState(final Activity activity) {
		return AdManager.AGE_GATE_NEVER_USED;
	}

	public static int getAgeGateState() {
		return AdManager.AGE_GATE_NEVER_USED;
	}

	public void registerAdLabelListener(final AdInterfaces.AdLabelListener adLabelListener) {
	}

	public boolean canShowFullPageAd() {
		return false;
	}

	public void setGAWifiStateDimension(final int index) {
	}

	public void setAdTypeDimension(final int index) {
	}

	public void setImpressionMetric(final int index) {
	}

	public void setClickMetric(final int index) {
	}

	public void setBannerDisabled(final boolean disabled) {
	}

	public void setMarketSpecificGridString(String marketSpecificGridString) {
	}

	public static boolean canUseOver13AdPositions() {
		return false;
	}

	public static void setAdTrackingDisabled(boolean isDisabled) {
		adTrackingDisabled = isDisabled;
	}

	public static boolean getAdTrackingDisabled() {
		return adTrackingDisabled;
	}
	
	/**
	 * Returns true if either source disables tracking; for example, preference false and flag true
	 * gives true. Preferences are read through the static callback, so an AdManager must be
	 * constructed first or this throws NullPointerException.
	 */
	public static boolean isAdTrackingDisabled() {
		boolean nonUnityApp = adManagerCallback.getPreferences().getBoolean("adTrackingDisabled", false);
		boolean unityApp = getAdTrackingDisabled();
		return nonUnityApp || unityApp;
	}

	public synchronized void setupAdProviders() {
	}

	public synchronized void setupAdProviders(String adProviderNamesJsonArray, boolean resetProviders) {
	}

	private void start() {
	}

	public void hideAds() {
	}

	public void showAds() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void term() {
	}

	public void newSession() {
	}

	public static AdManagerCallback getAdManagerCallback() {
		return adManagerCallback;
	}

	/**
	 * Returns -1, which no measured pixel height can equal.
	 */
	public int getAdHeightPX() {
		return -1;
	}

	public void forceLoadNewAd() {
	}
	
	public void setUnityAdManagerCallback(AdManagerCallback c) {
	}
}
