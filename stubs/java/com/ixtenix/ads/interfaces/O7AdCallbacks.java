// Stand-in for the maker's ad library (O7 Ads): what an ad reports to the app.
package com.ixtenix.ads.interfaces;

public interface O7AdCallbacks {
    void onAdShowSuccess(O7AdInfo adInfo);

    void onAdShowFail(O7AdType adType);

    void onAdLoadSuccess(O7AdInfo adInfo);

    void onAdLoadFail(O7AdType adType);

    void onAdClosed(O7AdInfo adInfo, boolean rewarded);

    void onAdClicked(O7AdInfo adInfo);
}
