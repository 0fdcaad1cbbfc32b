/*
 * Adds the grid button of manual news to the base news interaction: it picks the button of the
 * upcoming creative and logs button events.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;

/**
 * Interaction of manual news and its grid button.
 */
public class ManualNewsInteraction extends NewsInteraction {
    public ManualNewsInteraction(ManualNewsManager newsManager) {
        super(newsManager);
    }

    /** The button of the upcoming creative, once the news is ready; else null. */
    public ManualNewsButtonHandler getRecommendedUpcomingButtonHandler(NewsContext newsContext) {
        // Until the manager reports the news ready, no button is offered.
        if (!getNewsManager().isNewsReady()) {
            return null;
        }
        NewsCreativeHandler upcoming = getUpcomingCreativeHandler(newsContext);
        // The cast holds because the constructor takes a ManualNewsManager. An upcoming creative
        // that has no button handler in the manager also gives null.
        return upcoming == null ? null : ((ManualNewsManager) getNewsManager()).getButtonHandler(upcoming.getCreativeData());
    }

    public void buttonShown(ManualNewsButtonHandler buttonHandler) {
        Log.d(TAG, "Button shown");
    }

    public void buttonTextureLoadFailed(NewsContext newsContext, ManualNewsButtonHandler buttonHandler) {
        Log.d(TAG, "Button image cannot be decoded: " + newsContext.getData());
    }

    public void buttonClicked(ManualNewsButtonHandler buttonHandler) {
        Log.d(TAG, "Button clicked");
    }
}
