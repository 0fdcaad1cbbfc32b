/*
 * Logs each event at info level; onShowSkip calls newsContext.getData(), so it needs a non-null
 * context.
 */
package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.util.Log;

/**
 * Reports news events to the log.
 */
public class NewsEventReporter {
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    public void onNewsReady(NewsData newsData, String appStateDescription) {
        Log.i(TAG, "News ready: " + newsData + ", app state: " + appStateDescription);
    }

    public void onShowSkip(NewsContext newsContext, String reason, boolean userInitiated) {
        Log.i(TAG, "News show skipped (" + reason + ", user=" + userInitiated + "): " + newsContext.getData());
    }
}
