package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.util.Log;

import java.util.List;

/**
 * Joins the news screen to its manager: which creative comes next, what the user did, and the end
 * of the news when the screen closes.
 */
public class NewsInteraction {
    protected final String TAG = getClass().getSimpleName();

    private final NewsManager newsManager;
    /**
     * Kept across news. It only decides where the rotation in getUpcomingCreativeHandler
     * continues.
     */
    private NewsCreativeHandler lastShownHandler;
    private boolean creativeClicked;

    public NewsInteraction(NewsManager newsManager) {
        this.newsManager = newsManager;
    }

    public NewsManager getNewsManager() {
        return newsManager;
    }

    public boolean isNonClassicEnabled() {
        NewsContext newsContext = newsManager.getCurrentNewsContext();
        return newsContext != null && newsContext.getData().isNonClassicEnabled();
    }

    /** The ready creative after the one shown last, in turn; null when none is ready. */
    public NewsCreativeHandler getUpcomingCreativeHandler(NewsContext newsContext) {
        List<NewsCreativeHandler> handlers = newsContext.getPreparer().getCreativeHandlers();
        if (handlers.isEmpty()) {
            return null;
        }
        // With 3 handlers and the last shown at index 2 this gives (2+1)%3 = 0. When nothing was
        // shown yet, or the last handler belongs to another news, indexOf is -1 and index 0 is
        // used.
        return handlers.get((handlers.indexOf(lastShownHandler) + 1) % handlers.size());
    }

    public void opened(NewsContext newsContext) {
        Log.d(TAG, "Opened: " + newsContext.getData());
        // Reset on each opening, so a click during an earlier news does not close this one on
        // pause.
        creativeClicked = false;
    }

    public void shown(NewsContext newsContext, NewsCreativeHandler creativeHandler) {
        Log.d(TAG, "Shown: " + creativeHandler.getCreativeData());
        lastShownHandler = creativeHandler;
    }

    /** A click leads out of the app; the screen closes when the app pauses after it. */
    public void clicked(NewsContext newsContext, NewsCreativeHandler creativeHandler) {
        Log.d(TAG, "Clicked: " + creativeHandler.getCreativeData());
        creativeClicked = true;
    }

    public boolean shouldCloseOnPause(NewsContext newsContext) {
        return creativeClicked;
    }

    public void closed(NewsContext newsContext) {
        Log.d(TAG, "Closed: " + newsContext.getData());
        // The interaction only reports the end. lastShownHandler and the click flag stay until the
        // next shown or opened call.
        newsManager.onNewsDone(newsContext);
    }

    public void videoStarted(NewsContext newsContext, int duration, NewsCreativeHandler creativeHandler) {
        Log.d(TAG, "Video started, duration " + duration + ": " + creativeHandler.getCreativeData());
    }

    public void videoCompleted(NewsContext newsContext, int duration, NewsCreativeHandler creativeHandler) {
        Log.d(TAG, "Video completed, duration " + duration + ": " + creativeHandler.getCreativeData());
    }

    public void videoClosed(NewsContext newsContext, int duration, int progress, NewsCreativeHandler creativeHandler) {
        Log.d(TAG, "Video closed at " + progress + "/" + duration + ": " + creativeHandler.getCreativeData());
    }

    public void videoClicked(NewsContext newsContext, int duration, int progress, NewsCreativeHandler creativeHandler) {
        Log.d(TAG, "Video clicked at " + progress + "/" + duration);
        // A video click counts as a creative click, so the screen closes when the app pauses.
        clicked(newsContext, creativeHandler);
    }
}
