// Stand-in for the maker's ad library (O7 Ads): banners, shown in a container of the app.
package com.ixtenix.ads.interfaces;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.List;

public interface O7BannerAd {
    void setCallback(O7AdCallbacks callback);

    void show(Activity activity, FrameLayout container);

    void hide();

    void setManuallySelectedProviders(List<String> providers);
}
