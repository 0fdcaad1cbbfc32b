/*
 * Decides whether fetched promo news gets prepared and when it may be marked ready, keeping a
 * shown flag, the last shown session ID and the last shown time in the "prefs" SharedPreferences
 * file. initNewsData reads the news from the "pc"/"nC" part of the JSON and skips news already
 * shown unless fresh data arrived. Otherwise it builds a NewsPreparer and NewsContext, marks the
 * context not ready and pending, and starts creative preparation. onNewsReady compares the current
 * session ID, read from a separate "NewsHelper.Session" file, with the last shown one, and holds
 * news back until onNewSession when they match. init must run first because it assigns prefs.
 */
package com.ixtenix.promo.news.auto;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPreparer;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.Date;

import org.json.JSONObject;

/**
 * Manager for automatically shown news.
 */
public class AutoNewsManager extends NewsManager {

    /**
     * Key for a boolean that marks the current news as shown; it is reset when fresh data arrives
     * and removed on a forced clear.
     */
    private final String NEWS_SHOWN_PREF_KEY = "AutoNewsManager.News.Shown";
    private final String NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY = "AutoNewsManager.News.LastShownSessionId";
    private final String NEWS_LAST_SHOWN_TIME_PREF_KEY = "AutoNewsManager.News.LastShownTime";

    private SharedPreferences prefs;

    /**
     * Mirrored to listeners through the EventBus; it changes only in setNewsPending, which ignores
     * contexts other than the current one.
     */
    private boolean isNewsPending;
    // ID and time of when we last showed news
    private int lastNewsShownSessionId;
    /**
     * Loaded from stored epoch milliseconds, and 0 when absent, so the default is the epoch;
     * setLastNewsShownTime only moves it forward.
     */
    private Date lastNewsShownTime;

    /**
     * Context that became ready during the session in which news was last shown; onNewSession
     * retries it and clear drops it.
     */
    private NewsContext sessionNewsReadyContext;

    @Override
    public void init() {
        // prefs must be loaded before anything else here, since every other method reads or writes
        // it. Pending is then raised for the current context, which matches itself even when null,
        // before delegating.
        Log.d(TAG, "Initing...");

        // Retrieve preferences
        prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // 0 when nothing is stored; onNewsReady reports a stored 0 that equals the session ID as
        // the "first" session.
        lastNewsShownSessionId = prefs.getInt(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY, 0);
        lastNewsShownTime = new Date(prefs.getLong(NEWS_LAST_SHOWN_TIME_PREF_KEY, 0));

        // Set pending state
        setNewsPending(getCurrentNewsContext(), true, true);

        // Delegate
        super.init();

        Log.d(TAG, String.format("Done, cache=%s, lastShownSessionId=%d, lastShownTime=%s", getCacheDirPath(), lastNewsShownSessionId, lastNewsShownTime));
    }

    @Override
    protected void initNewsData(JSONObject dataJ, Date dataTimestamp, boolean dataChanged) {
        Log.d(TAG, String.format("Initing news data (timestamp=%s, fresh=%b)...", dataTimestamp, dataChanged));

        // Check if data changed or not
        if (!dataChanged && getCurrentNewsContext() != null) {
            // Unchanged data with a context in place keeps that context; unchanged data with no
            // context still falls through so one can be built.
            Log.d(TAG, "News data already inited (no fresh data)");
            return;
        }

        // Check if our news has already been shown
        if (checkAndHandleNewsAlreadyShown(dataChanged)) {
            // A non-forced clear keeps the persisted shown flag, session ID and time, so the same
            // news stays suppressed.
            clear(false);
            return;
        }

        // Parse news data
        NewsData newsData = null;
        // The news is nested under pc.nC; a missing "pc" object leaves newsData null, which ends
        // in a clear.
        JSONObject pcJ = dataJ.optJSONObject("pc");
        if (pcJ != null) {
            newsData = parseNewsData(pcJ.optJSONObject("nC"));
        }
        if (newsData == null) {
            // Clear existing and stop
            clear(false);
            return;
        }

        // Validate
        if (!validateNewsData(newsData)) {
            clear(false);
            return;
        }

        // Create new context
        NewsPreparer newsPreparer = new NewsPreparer();
        // Data, reporter, image pool and cache directory are set before init runs.
        newsPreparer.setNewsData(newsData);
        newsPreparer.setEventReporter(getNewsEventReporter());
        newsPreparer.setImageHandlerPool(getImageHandlerPool());
        newsPreparer.setCacheDirPath(getCacheDirPath());
        newsPreparer.init();
        setCurrentNewsContext(new NewsContext(newsData, newsPreparer));
        // A new context starts not ready until onNewsReady runs, and pending is raised again
        // because this context is now the current one.
        setNewsReady(getCurrentNewsContext(), false, true); // Set as not ready
        setNewsPending(getCurrentNewsContext(), true, true); // Set as pending

        Log.d(TAG, "News data valid: " + newsData);

        // Prepare creatives
        prepareNewsCreatives(getCurrentNewsContext());
    }

    /**
     * force also wipes the persisted shown flag, session ID and time. Both paths drop the deferred
     * context and lower pending for whatever context is current after super.clear.
     */
    @Override
    public void clear(boolean force) {
        // Clear news info
        if (force) {
            lastNewsShownSessionId = 0;
            lastNewsShownTime = new Date(0);

            // Clear from memory and storage
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(NEWS_SHOWN_PREF_KEY);
            editor.remove(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY);
            editor.remove(NEWS_LAST_SHOWN_TIME_PREF_KEY);
            editor.commit();
        }

        // Delegate
        super.clear(force);

        // General
        sessionNewsReadyContext = null;
        setNewsPending(getCurrentNewsContext(), false, true);
    }

    @Override
    public void clearPrefs() {
        // Removes the same three keys as a forced clear but leaves the in-memory session ID and
        // time as they are.
        super.clearPrefs();

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(NEWS_SHOWN_PREF_KEY);
        editor.remove(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY);
        editor.remove(NEWS_LAST_SHOWN_TIME_PREF_KEY);
        editor.commit();
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Should be called when a new session starts, allows news to be ready again.
     */
    public void onNewSession() {
        // Retry news that became ready on a session where it could not be set to ready
        if (sessionNewsReadyContext != null) {
            // Re-runs the session check with no app state description, so the context becomes
            // ready only if the session ID now differs.
            onNewsReady(sessionNewsReadyContext, null);
        }
    }

    // -------------------------------------------------------------------------
    // Data parsing and validation
    // -------------------------------------------------------------------------

    private boolean checkAndHandleNewsAlreadyShown(boolean dataChanged) {
        // Check if our news has already been shown
        if (prefs.getBoolean(NEWS_SHOWN_PREF_KEY, false)) {
            // A set flag with unchanged data means the same news, so it is reported and skipped;
            // fresh data removes the flag so the new news can show.
            if (!dataChanged) {
                Log.d(TAG, "This news has already been shown");
                ((AutoNewsEventReporter) getNewsEventReporter()).onNewsAlreadyShown();
                return true;
            } else {
                // Reset "shown" preference
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(NEWS_SHOWN_PREF_KEY);
                editor.commit();
            }
        }

        return false;
    }

    private boolean setNewsLastShownSessionId(int sessionId) {
        // Returns false and skips the write when the ID is unchanged.
        if (sessionId == lastNewsShownSessionId) {
            return false;
        }

        // Update and save in prefs
        lastNewsShownSessionId = sessionId;
        prefs.edit().putInt(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY, lastNewsShownSessionId).commit();

        Log.v(TAG, "Last news shown session ID set to: " + sessionId);

        return true;
    }

    // -------------------------------------------------------------------------
    // Events
    // -------------------------------------------------------------------------

    @Override
    protected void onNewsDone(NewsContext newsContext) {
        // News is done, set pending to false
        setNewsPending(newsContext, false, true);

        // Delegate
        super.onNewsDone(newsContext);
    }

    /**
     * Example: last shown session 5 and current session 5 defers the context and reports
     * "same-session"; current 6 marks it ready. With nothing shown yet and no stored session ID,
     * both are 0, so it is deferred as "first-session".
     */
    @Override
    protected void onNewsReady(NewsContext newsContext, String appStateDescription) {
        getNewsEventReporter().onNewsReady(newsContext.getData(), appStateDescription);

        int sessionId = getContext().getSharedPreferences("NewsHelper.Session", Context.MODE_PRIVATE).getInt("NewsHelper.Session.Id", 0);
        if (sessionId == lastNewsShownSessionId) {
            // Ready on the same session (we don't want to blast a new news on same session when one was just shown), keep for next session
            sessionNewsReadyContext = newsContext;
            boolean firstNews = lastNewsShownSessionId == 0;
            Log.i(TAG, String.format("Cannot set news to ready on %s session (ID=%d)", (firstNews ? "first" : "same"), lastNewsShownSessionId));
            getNewsEventReporter().onShowSkip(newsContext, (firstNews ? "first-session" : "same-session"), false);
        }
        else {
            // Different session, news can be set to ready
            sessionNewsReadyContext = null;
            setNewsReady(newsContext, true, true);
        }
    }

    // -------------------------------------------------------------------------
    // Getters / Setters
    // -------------------------------------------------------------------------

    private boolean setNewsPending(NewsContext context, boolean pending, boolean doNotify) {
        // Returns true only when the flag actually flips for the current context; listeners are
        // notified only on such a flip and only when doNotify is set.
        boolean changed = false;
        if (context == getCurrentNewsContext()) {
            if (pending != isNewsPending) {
                isNewsPending = pending;
                Log.v(TAG, "News set to pending: " + isNewsPending);

                if (doNotify) {
                    // Broadcasts the new pending value on the shared EventBus.
                    EventBus.getInstance().fireEvent(-24, isNewsPending);
                }

                changed = true;
            }
        }

        return changed;
    }

    /**
     * The session ID is recorded whenever shown is true, even for a context that is not current.
     * The shown flag is written only for the current context, and the return value reports that
     * write, not whether the stored value differed.
     */
    public boolean setNewsShown(NewsContext newsContext, boolean shown) {
        // Record session ID if news shown
        if (shown) {
            int sessionId = getContext().getSharedPreferences("NewsHelper.Session", Context.MODE_PRIVATE).getInt("NewsHelper.Session.Id", 0);
            setNewsLastShownSessionId(sessionId);
        }

        // Set news shown state
        boolean changed = false;
        if (newsContext == getCurrentNewsContext()) {
            prefs.edit().putBoolean(NEWS_SHOWN_PREF_KEY, shown).commit();

            Log.v(TAG, "News set as shown: " + shown);

            changed = true;
        }

        return changed;
    }

    /**
     * The grid timestamp is updated unconditionally, before the change check.
     */
    public boolean setLastNewsShownTime(Date date) {
        // Update grid data
        getNewsGridDataProxy().updateNewsTimestamp(date);

        // Set only if actually changed
        boolean changed = false;
        // Only strictly later dates count: with 1000 ms stored, a date of 1000 ms or earlier
        // returns false, while 1500 ms is saved and returns true.
        if (!date.before(lastNewsShownTime) && !date.equals(lastNewsShownTime)) {
            lastNewsShownTime = date;
            prefs.edit().putLong(NEWS_LAST_SHOWN_TIME_PREF_KEY, lastNewsShownTime.getTime()).commit();
            changed = true;
            Log.v(TAG, "Last news shown time set to: " + date);
        }

        return changed;
    }

    public boolean isNewsPending() {
        return isNewsPending;
    }

    public int getLastNewsShownSessionId() {
        return lastNewsShownSessionId;
    }

    public Date getLastNewsShownTime() {
        return lastNewsShownTime;
    }
}
