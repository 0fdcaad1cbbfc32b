// Stand-in for the maker's ad library (O7 Ads), the mediation layer: no ad networks, plain ads that
// load after a fetch and report shown, closed and rewarded through the callbacks the app passes.
package com.ixtenix.ads;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class O7Ads {
    private static final String TAG = "O7Ads";
    /** The one provider of this library: plain ads drawn by the app itself. */
    static final String PLAIN_PROVIDER = "plain";

    private static final Set<BaseAdapter> providers = Collections.synchronizedSet(new LinkedHashSet<BaseAdapter>());
    private static PlainFullpageAd interstitials = new PlainFullpageAd(O7AdType.INTERSTITIAL);
    private static PlainFullpageAd rewardedVideos = new PlainFullpageAd(O7AdType.REWARDED);
    private static PlainBannerAd banners = new PlainBannerAd();

    public static void setupAdProviders(String customAdProvidersPriority, boolean useJsonAdProvidersSettings) {
        Logger.debug(TAG, "setupAdProviders " + customAdProvidersPriority + " json=" + useJsonAdProvidersSettings);
    }

    public static void setAdTrackingEnabledStatus(boolean enabled) {
        Logger.debug(TAG, "ad tracking enabled=" + enabled);
    }

    /** Starts the library for an activity: fresh ads, nothing loaded. */
    public static void init(Activity activity, O7EventLogger eventLogger, GridManager gridManager) {
        interstitials = new PlainFullpageAd(O7AdType.INTERSTITIAL);
        rewardedVideos = new PlainFullpageAd(O7AdType.REWARDED);
        banners = new PlainBannerAd();
        Logger.debug(TAG, "init " + activity + " providers=" + providers.size());
    }

    public static O7FullpageAd getInterstitials() {
        return interstitials;
    }

    public static O7FullpageAd getRewardedVideos() {
        return rewardedVideos;
    }

    public static O7BannerAd getBanners() {
        return banners;
    }

    public static void onPause(Activity activity) {
        Logger.debug(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Logger.debug(TAG, "onResume");
    }

    public static Set<BaseAdapter> getAdapters(Context context) {
        return Collections.singleton(new BaseAdapter(PLAIN_PROVIDER));
    }

    public static void registerProviders(Set<BaseAdapter> adapters) {
        providers.clear();
        providers.addAll(adapters);
    }

    public static void setDebugMode(boolean debugMode) {
        Logger.debug(TAG, "debug mode=" + debugMode);
    }

    public static void setTestMode(boolean testMode) {
        Logger.debug(TAG, "test mode=" + testMode);
    }

    /** The first registered provider that the manual selection allows (any when there is none), or null. */
    static BaseAdapter selectProvider(List<String> manuallySelected) {
        synchronized (providers) {
            for (BaseAdapter provider : providers) {
                if (manuallySelected == null || manuallySelected.contains(provider.getAdProviderBEIdentifier())) {
                    return provider;
                }
            }
        }
        return null;
    }
}
