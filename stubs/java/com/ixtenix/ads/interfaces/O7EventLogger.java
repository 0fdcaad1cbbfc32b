// Stand-in for the maker's ad library (O7 Ads): the app's analytics, handed to the library.
package com.ixtenix.ads.interfaces;

public interface O7EventLogger {
    Object getBQTracker();
}
