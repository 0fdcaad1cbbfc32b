// Stand-in for the maker's ad library (O7 Ads): a plain interstitial or rewarded video. A fetch loads
// it from a registered provider; a show reports shown, then closed (rewarded for a rewarded video).
package com.ixtenix.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;

import java.util.List;

class PlainFullpageAd implements O7FullpageAd, O7AdInfo {
    private final O7AdType type;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile O7AdCallbacks callback;
    private volatile O7SoftCallbacks softCallback;
    private volatile List<String> manuallySelected;
    private volatile BaseAdapter adapter;
    private volatile boolean loaded;

    PlainFullpageAd(O7AdType type) {
        this.type = type;
    }

    @Override
    public void setCallback(O7AdCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public void setSoftCallback(O7SoftCallbacks softCallback) {
        this.softCallback = softCallback;
    }

    /** May be called from any thread; the result is reported on the main thread. */
    @Override
    public void fetch(Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseAdapter provider = O7Ads.selectProvider(manuallySelected);
                if (provider == null) {
                    if (callback != null) callback.onAdLoadFail(type);
                    return;
                }
                adapter = provider;
                loaded = true;
                if (callback != null) callback.onAdLoadSuccess(PlainFullpageAd.this);
            }
        });
    }

    @Override
    public void show(Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    if (callback != null) callback.onAdShowFail(type);
                    return;
                }
                loaded = false;
                if (callback != null) callback.onAdShowSuccess(PlainFullpageAd.this);
                if (softCallback != null) softCallback.softPause(PlainFullpageAd.this);
                if (softCallback != null) softCallback.softResume(PlainFullpageAd.this);
                if (callback != null) callback.onAdClosed(PlainFullpageAd.this, type == O7AdType.REWARDED);
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void setManuallySelectedProviders(List<String> providers) {
        manuallySelected = providers;
    }

    @Override
    public O7AdType getAdType() {
        return type;
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }
}
