/*
 * Builds one NewsCreativeHandler per creative of the news data and prepares them together. The
 * setters must run before init, which reads all four values. prepare then starts every handler and
 * counts them down to a single onDone call, and getCreativeHandlers afterwards keeps only the
 * ready ones.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds a handler for each creative of a news and prepares them.
 */
public class NewsPreparer {
    private NewsData newsData;
    private NewsEventReporter eventReporter;
    private PromoCreativeImageHandlerPool imageHandlerPool;
    private String cacheDirPath;
    private final List<NewsCreativeHandler> creativeHandlers = new ArrayList<>();

    public void setNewsData(NewsData newsData) {
        this.newsData = newsData;
    }

    public void setEventReporter(NewsEventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
        this.imageHandlerPool = imageHandlerPool;
    }

    public void setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }

    public void init() {
        // Clearing makes a repeated init replace the handlers instead of adding duplicates.
        creativeHandlers.clear();
        for (PromoCreativeData creativeData : newsData.getCreatives()) {
            creativeHandlers.add(new NewsCreativeHandler(creativeData, imageHandlerPool, cacheDirPath));
        }
    }

    /** Prepares every creative; onDone runs once all of them have ended, ready or not. */
    public void prepare(final Runnable onDone) {
        // Shared by all the feedbacks below. With no creatives it starts at 0, no handler reports
        // back and onDone never runs.
        final AtomicInteger left = new AtomicInteger(creativeHandlers.size());
        for (NewsCreativeHandler handler : creativeHandlers) {
            handler.prepareAsync(new TaskFeedback<byte[]>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onCancel() {
                    ended();
                }

                @Override
                public void onFinish(byte[] result) {
                    ended();
                }

                @Override
                public void onError(Exception exception) {
                    ended();
                }

                private void ended() {
                    // Cancel, error and finish each count as ended. Only the call that reaches 0
                    // runs onDone, so it runs once whichever thread it is on.
                    if (left.decrementAndGet() == 0) {
                        onDone.run();
                    }
                }
            }, false);
        }
    }

    /** The creatives that can be shown: the ready ones, in the news' order. */
    public List<NewsCreativeHandler> getCreativeHandlers() {
        // Built fresh on each call from the prepared handlers in news order; failed or cancelled
        // handlers are left out.
        List<NewsCreativeHandler> ready = new ArrayList<>();
        for (NewsCreativeHandler handler : creativeHandlers) {
            if (handler.isReady()) {
                ready.add(handler);
            }
        }
        return ready;
    }
}
