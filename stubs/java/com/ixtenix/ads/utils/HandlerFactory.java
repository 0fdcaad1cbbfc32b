// Stand-in for the maker's ad library (O7 Ads): handlers for the library's background work.
package com.ixtenix.ads.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerFactory {
    /** A handler on a thread of its own, named after its owner, so long work never blocks the main thread. */
    public static Handler createHandler(Class<?> owner) {
        HandlerThread thread = new HandlerThread(owner.getSimpleName());
        thread.start();
        return new Handler(thread.getLooper());
    }
}
