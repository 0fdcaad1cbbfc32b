// Stand-in for the maker's ad library (O7 Ads): the kinds of ads.
package com.ixtenix.ads.interfaces;

public enum O7AdType {
    BANNER, INTERSTITIAL, REWARDED
}
