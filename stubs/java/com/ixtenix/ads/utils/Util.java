// Stand-in for the maker's ad library (O7 Ads): the periodic ad grid, which this library never fetches.
package com.ixtenix.ads.utils;

import android.content.Context;

public class Util {
    /** The periodic ad grid when it is newer than the grid; there is none here, so the grid is used. */
    public static <T> T usePeriodicAdsOverGridAds(Context context, Class<T> type) {
        return null;
    }
}
