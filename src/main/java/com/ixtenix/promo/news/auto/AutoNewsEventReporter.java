package com.ixtenix.promo.news.auto;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsEventReporter;

/**
 * Reports the events of automatically shown news.
 */
public class AutoNewsEventReporter extends NewsEventReporter {
    /**
     * Only logs; TAG comes from NewsEventReporter.
     */
    public void onNewsAlreadyShown() {
        Log.i(TAG, "News already shown");
    }
}
