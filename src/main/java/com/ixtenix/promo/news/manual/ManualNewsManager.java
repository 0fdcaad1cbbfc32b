/*
 * Builds the manual news from the grid's "pc" then "mC" data, pairs each creative with a
 * NewsPreparer handler and a button handler, and makes it the current NewsContext. Preparation
 * runs in two stages: every button image ends first, loaded or not, and only then does the base
 * class prepare the creatives.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPreparer;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import org.json.JSONObject;

import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manager of the news the user opens with the grid button: the grid's "pc" then "mC". It is ready
 * once its button images and creatives are loaded, and stays so until the grid drops it.
 */
public class ManualNewsManager extends NewsManager {
    /**
     * Keyed by instance, so lookups need the very PromoCreativeData objects of the current news
     * data.
     */
    private final Map<PromoCreativeData, ManualNewsButtonHandler> buttonHandlers = new IdentityHashMap<>();

    @Override
    protected void initNewsData(JSONObject dataJ, Date dataTimestamp, boolean dataChanged) {
        // When the data is unchanged and a news is already current, that news and its loading are
        // kept as they are.
        if (!dataChanged && getCurrentNewsContext() != null) {
            return;
        }
        JSONObject pcJ = dataJ.optJSONObject("pc");
        NewsData newsData = pcJ == null ? null : parseNewsData(pcJ.optJSONObject("mC"));
        // A missing "pc", no parsable news, or news that fails validation drops the current news.
        if (newsData == null || !validateNewsData(newsData)) {
            clear(false);
            return;
        }

        NewsPreparer newsPreparer = new NewsPreparer();
        newsPreparer.setNewsData(newsData);
        newsPreparer.setEventReporter(getNewsEventReporter());
        newsPreparer.setImageHandlerPool(getImageHandlerPool());
        newsPreparer.setCacheDirPath(getCacheDirPath());
        newsPreparer.init();
        buttonHandlers.clear();
        for (PromoCreativeData creative : newsData.getCreatives()) {
            buttonHandlers.put(creative, new ManualNewsButtonHandler(creative.getButtonImageUrl(), getImageHandlerPool(), getCacheDirPath()));
        }
        setCurrentNewsContext(new NewsContext(newsData, newsPreparer));
        prepareNewsCreatives(getCurrentNewsContext());
    }

    /** The button images first, then the creatives. */
    @Override
    protected void prepareNewsCreatives(final NewsContext newsContext) {
        // Counts the button handlers still preparing. With no creatives the map is empty, so the
        // base preparation is never reached.
        final AtomicInteger left = new AtomicInteger(buttonHandlers.size());
        for (ManualNewsButtonHandler buttonHandler : buttonHandlers.values()) {
            buttonHandler.prepare(new Runnable() {
                @Override
                public void run() {
                    if (left.decrementAndGet() == 0) {
                        ManualNewsManager.super.prepareNewsCreatives(newsContext);
                    }
                }
            });
        }
    }

    public ManualNewsButtonHandler getButtonHandler(PromoCreativeData creativeData) {
        return buttonHandlers.get(creativeData);
    }
}
