/*
 * Closing an automatically shown news first records on its manager that this news was shown and
 * when, and then runs the base close handling.
 */
package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsInteraction;

import java.util.Date;

/**
 * Interaction of automatically shown news: closing records the news as shown.
 */
public class AutoNewsInteraction extends NewsInteraction {
    public AutoNewsInteraction(AutoNewsManager newsManager) {
        super(newsManager);
    }

    @Override
    public void closed(NewsContext newsContext) {
        // The cast holds because the only constructor takes an AutoNewsManager.
        AutoNewsManager newsManager = (AutoNewsManager) getNewsManager();
        newsManager.setNewsShown(newsContext, true);
        newsManager.setLastNewsShownTime(new Date());
        super.closed(newsContext);
    }
}
