// Stand-in for the maker's ad library (O7 Ads): a full-page ad asks the app to pause and resume around it.
package com.ixtenix.ads.interfaces;

public interface O7SoftCallbacks {
    void softPause(O7AdInfo adInfo);

    void softResume(O7AdInfo adInfo);
}
