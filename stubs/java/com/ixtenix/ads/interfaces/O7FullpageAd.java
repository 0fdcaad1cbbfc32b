// Stand-in for the maker's ad library (O7 Ads): interstitials and rewarded videos.
package com.ixtenix.ads.interfaces;

import android.app.Activity;

import java.util.List;

public interface O7FullpageAd {
    void setCallback(O7AdCallbacks callback);

    void setSoftCallback(O7SoftCallbacks softCallback);

    void fetch(Activity activity);

    void show(Activity activity);

    boolean isLoaded();

    void setManuallySelectedProviders(List<String> providers);
}
