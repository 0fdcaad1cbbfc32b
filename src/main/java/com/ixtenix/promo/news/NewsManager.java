package com.ixtenix.promo.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Date;

/**
 * Base of the news managers: takes the news from the grid, keeps the current news and whether its
 * creatives are ready, and caches the creatives in the app's cache directory.
 */
public abstract class NewsManager {
    /**
     * Per subclass. It also forms the preference key, so each manager keeps its own "<Class>.Data"
     * entry.
     */
    protected final String TAG = getClass().getSimpleName();

    private Context context;
    private NewsEventReporter newsEventReporter;
    private NewsGridDataProxy newsGridDataProxy;
    private final PromoCreativeImageHandlerPool imageHandlerPool = new PromoCreativeImageHandlerPool();

    private NewsContext currentNewsContext;
    private boolean newsReady;

    /** Must be called before init. */
    public void configure(Context context, NewsEventReporter newsEventReporter, NewsGridDataProxy newsGridDataProxy) {
        // The application context is kept, since the manager outlives screens. Every method using
        // context requires this call first.
        this.context = context.getApplicationContext();
        this.newsEventReporter = newsEventReporter;
        this.newsGridDataProxy = newsGridDataProxy;
    }

    public void init() {
        // Creates the cache directory once configure has supplied the context.
        new File(getCacheDirPath()).mkdirs();
    }

    /**
     * Takes the news from a downloaded or stored grid. The data counts as changed when the grid's
     * "pc" part differs from the one last seen.
     */
    public void updateNewsData(JSONObject gridJ) {
        JSONObject pcJ = gridJ.optJSONObject("pc");
        // A grid without "pc" is stored as "". On the first call ever the stored value is null, so
        // even that counts as changed.
        String pc = pcJ == null ? "" : pcJ.toString();
        SharedPreferences prefs = getPrefs();
        boolean changed = !pc.equals(prefs.getString(TAG + ".Data", null));
        // Stored before initNewsData runs, so the same grid next time reads as unchanged even if
        // initialization fails.
        prefs.edit().putString(TAG + ".Data", pc).commit();
        // The timestamp is the time the data was taken here, not the time of the download.
        initNewsData(gridJ, new Date(), changed);
    }

    protected abstract void initNewsData(JSONObject dataJ, Date dataTimestamp, boolean dataChanged);

    /** Drops the current news; a forced clear also deletes the cached creatives. */
    public void clear(boolean force) {
        // Once the context is dropped, a preparation still running no longer makes any news ready,
        // since it checks currentNewsContext.
        currentNewsContext = null;
        newsReady = false;
        if (force) {
            // listFiles returns null when the directory does not exist. Only plain files and empty
            // subdirectories are removed by delete.
            File[] files = new File(getCacheDirPath()).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    public void clearPrefs() {
        // The next updateNewsData then counts as changed.
        getPrefs().edit().remove(TAG + ".Data").commit();
    }

    private SharedPreferences getPrefs() {
        // One preferences file shared by all managers. Their entries differ by TAG.
        return context.getSharedPreferences("NewsManager", Context.MODE_PRIVATE);
    }

    protected void onNewsDone(NewsContext newsContext) {
        Log.d(TAG, "News done: " + newsContext.getData());
    }

    protected void onNewsReady(NewsContext newsContext, String appStateDescription) {
        // Here this only marks the news ready and logs it.
        setNewsReady(newsContext, true, true);
    }

    protected Context getContext() {
        return context;
    }

    public NewsContext getCurrentNewsContext() {
        return currentNewsContext;
    }

    protected void setCurrentNewsContext(NewsContext newsContext) {
        currentNewsContext = newsContext;
        // A new news always starts not ready, even if the previous one was ready.
        newsReady = false;
    }

    /** Acts only for the current news; true if the value flipped. */
    protected boolean setNewsReady(NewsContext newsContext, boolean ready, boolean doNotify) {
        // Reference check. A preparation that finishes for a replaced or cleared news changes
        // nothing.
        if (newsContext != currentNewsContext || ready == newsReady) {
            return false;
        }
        newsReady = ready;
        // doNotify only controls the log line here.
        if (doNotify) {
            Log.v(TAG, "News set to ready: " + ready);
        }
        return true;
    }

    public boolean isNewsReady() {
        return newsReady;
    }

    protected String getCacheDirPath() {
        // Gives <cacheDir>/news. The system may delete cache files when storage runs low.
        return new File(context.getCacheDir(), "news").getPath();
    }

    protected NewsEventReporter getNewsEventReporter() {
        return newsEventReporter;
    }

    protected PromoCreativeImageHandlerPool getImageHandlerPool() {
        return imageHandlerPool;
    }

    protected NewsGridDataProxy getNewsGridDataProxy() {
        return newsGridDataProxy;
    }

    /** Null when absent or malformed. */
    protected NewsData parseNewsData(JSONObject newsJ) {
        if (newsJ == null) {
            return null;
        }
        try {
            return NewsData.fromJson(newsJ);
        } catch (JSONException e) {
            // The malformed news is logged and skipped.
            Log.w(TAG, "Bad news data: " + newsJ, e);
            return null;
        }
    }

    /** Each creative needs a video or a background image. */
    protected boolean validateNewsData(NewsData newsData) {
        for (PromoCreativeData creative : newsData.getCreatives()) {
            // A creative with neither a video nor a background image makes the whole news invalid.
            if (creative.getVideoUrl() == null && creative.getBackgroundImageUrl() == null) {
                return false;
            }
        }
        // An empty creatives list is invalid, because the loop alone would accept it.
        return !newsData.getCreatives().isEmpty();
    }

    /** The news becomes ready once its creatives have ended and at least one is ready. */
    protected void prepareNewsCreatives(final NewsContext newsContext) {
        newsContext.getPreparer().prepare(new Runnable() {
            @Override
            public void run() {
                // The news may have been replaced or cleared while preparing. Zero ready creatives
                // keeps it not ready.
                if (newsContext == currentNewsContext && !newsContext.getPreparer().getCreativeHandlers().isEmpty()) {
                    onNewsReady(newsContext, null);
                }
            }
        });
    }
}
