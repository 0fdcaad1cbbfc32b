// Stand-in for the maker's ad library (O7 Ads): the ad a callback is about.
package com.ixtenix.ads.interfaces;

import com.ixtenix.ads.adapters.BaseAdapter;

public interface O7AdInfo {
    O7AdType getAdType();

    BaseAdapter getAdapter();
}
