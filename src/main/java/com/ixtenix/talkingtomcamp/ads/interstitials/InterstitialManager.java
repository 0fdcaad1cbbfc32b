/*
 * Drives automatic interstitial ads from the grid configuration. initialize runs once: it reads
 * the stored config, records allowed screen transitions, banner screens and per-show timeout
 * lists, bumps a persisted launch counter and starts a background poll. The poll runs on a handler
 * and checks every 5 seconds whether an ad is loaded; once the initial-silence and preload-timeout
 * gates pass, it asks O7Ads to fetch one, and it stops when an ad is loaded or onPause runs.
 * showInterstitial shows a loaded ad only for a configured transition after the show timeout, then
 * restarts polling. onResume and onPause must bracket each session so the persisted total of
 * foreground seconds stays current.
 */
package com.ixtenix.talkingtomcamp.ads.interstitials;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InterstitialManager {
    private final static String TAG = "InterstitialManager";
    private Activity      mActivity;
    private boolean        mIsInitialized;
    private boolean mGotConfigurations = false;

    /**
     * Count of interstitials shown by this instance; it indexes both timeout arrays and is clamped
     * to their last entry.
     */
    private int           mInterstitialShownCount;
    /**
     * Launch count read before it is incremented, so the first launch after install sees 0.
     */
    private int           mSessionCount;
    private int           mInterstitialInitialSilenceSessions;
    private int           mInterstitialInitialSilenceTime;

    /**
     * Set while the poll loop runs and read by showInterstitial; volatile makes the loop's writes
     * visible to other threads.
     */
    private volatile boolean mIsAdRollerRunning;
    private boolean       mStopFetching;
    /**
     * Wall-clock millis of the last show, or of initialization; both timeout checks measure whole
     * seconds from it.
     */
    private long          mInterstitialLastShownTime;
    /**
     * Timeout lists hold decimal strings in seconds, one per show index; they are non-null only
     * after a complete config.
     */
    private String[]      mInterstitialPreloadTimeouts;
    private String[]      mInterstitialTimeouts;

    /**
     * Millis at the latest onResume; last_update_time gets the same value, and the silence check
     * uses it to count the current session's seconds.
     */
    private long session_time_start = 0;
    /**
     * Persisted sum of foreground seconds across all sessions, updated on each onPause.
     */
    private long session_time_since_install = 0;
    private long last_update_time = 0;

    /**
     * The currently posted poll Runnable, kept so removeCallbacks can cancel it before it starts.
     */
    private Runnable fetcher = null;


    private List<InterstitialTransition> mTransitions;
    private List<String> mBannerOnScreens;

    /**
     * The lock and condition serve only as a timed 5-second sleep between poll iterations.
     */
    private final Lock mLock = new ReentrantLock();
    private final Condition mSleepUntilNextIterationCondition = mLock.newCondition();
    private Handler         mFetchingHandler;


    public InterstitialManager() {
        mTransitions               = new ArrayList<>();
        mBannerOnScreens           = new ArrayList<>();
        mFetchingHandler = HandlerFactory.createHandler(getClass());
    }

    /**
     * Later calls return at once, so after the first call mActivity changes only through onResume.
     */
    public void initialize(Activity activity) {
        Logger.debug (TAG, "TTFB interstitials initialize)");
        if (mIsInitialized) return;
        mIsInitialized = true;
        mActivity = activity;
        readSessionTimeSinceInstall(activity);

        {
            // The count+1 is stored with commit, which writes synchronously, so each first
            // initialize counts one launch.
            SharedPreferences preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            int value = preferences.getInt("m_session_count", 0);
            mSessionCount = value;
            preferences.edit().putInt("m_session_count", value + 1).commit();
            Logger.debug (TAG, "TTFB interstitials mSessionCount=" + mSessionCount + 
                " session_time_since_install=" + session_time_since_install + "s");
        }

        InterstitialManagerConfigPayload configPayload = null;
        try {
            Logger.debug (TAG, "TTFB interstitials parsing grid json");
            // Any exception while parsing leaves configPayload null, which falls through to the
            // incomplete-config branch.
            configPayload = Util.JSONToObj(activity, GridManager.PREF_KEY, InterstitialManagerConfigPayload.class);
            Logger.debug (TAG, "TTFB interstitials parsing grid json =  " + Util.ObjToJSONString(activity, configPayload));
        }
        catch (Exception e) {
            Logger.error (TAG, "TTFB interstitials Error acquiring the interstitial configuration from GRID: " + e.getMessage());
        }

        // Transitions and both timeout lists must be present and the lists non-empty; the banner
        // and the two silence values are optional, and the ints are then 0.
        if (configPayload != null && configPayload.ad != null && configPayload.ad.aC != null && 
            configPayload.ad.aC.transitions != null && configPayload.ad.aC.interstitialPreloadTimeouts != null &&
            configPayload.ad.aC.interstitialTimeouts != null && configPayload.ad.aC.interstitialPreloadTimeouts.length > 0 &&
            configPayload.ad.aC.interstitialTimeouts.length > 0) {
            mInterstitialInitialSilenceTime     = configPayload.ad.aC.interstitialInitialSilenceTime;
            mInterstitialInitialSilenceSessions = configPayload.ad.aC.interstitialInitialSilenceSessions;
            
            for (InterstitialManagerConfigPayload.ISTs rule: configPayload.ad.aC.transitions) {
                InterstitialTransition transition = new InterstitialTransition();
                transition.setTransitionFrom (rule.from) ;
                transition.setTransitionTo (rule.to);
                mTransitions.add(transition);
            }

            // A banner object without "sOSs" allows the banner on no screen.
            if (configPayload.ad.aC.banner != null && configPayload.ad.aC.banner.showOnScreens != null) {
                for (String onScreen: configPayload.ad.aC.banner.showOnScreens) {
                    mBannerOnScreens.add(onScreen);
                }
            }
            mInterstitialPreloadTimeouts = configPayload.ad.aC.interstitialPreloadTimeouts;
            mInterstitialTimeouts        = configPayload.ad.aC.interstitialTimeouts;
            
            // Starting the clock at initialization makes the first preload wait for the first
            // timeout, e.g. iPTs ["30"] allows the first fetch only after more than 30 seconds.
            if (mInterstitialLastShownTime == 0) {
                mInterstitialLastShownTime  = System.currentTimeMillis();
            }

            mGotConfigurations = true;
            Logger.info(TAG, "TTFB interstitials paylaod= " + configPayload.toString() );
            startFetchingInterstitials(0L);
        } else {
            Logger.error (TAG, "TTFB interstitials " +
                "Configurations were incomplete. " +
                "Will not fetch interstitials! Please use manual mode instead (O7Ads namespace - fetch & show)");
        }
    }

    /**
     * Uses an exact, case-sensitive match against the configured screens; an empty list, as after
     * an incomplete config, returns false for every screen.
     */
    public boolean showBanner(String onScreen) {
        for (String onScr: mBannerOnScreens) {
            if (onScr.equals(onScreen)) {
                Logger.debug (TAG, "[TTFB] interstitials showBanner onScreen=" + onScreen);
                return true;
            }
        }
        Logger.debug (TAG, "[TTFB] interstitials showBanner onScreen=" + onScreen + " screen not eligable.");
        Logger.debug (TAG, "[TTFB] interstitials showBanner onScreen eligable on screens = " + mBannerOnScreens);
        return false;
    }

    /**
     * Returns true whenever an ad is loaded, even when the transition or timeout blocks showing
     * it; returns false when nothing is loaded or the config was incomplete.
     */
    public boolean showInterstitial(String transitionFrom, String transitionTo) {
        if (!mGotConfigurations) {
            Logger.debug (TAG, "TTFB interstitials " +
                "Configurations were incomplete. " +
                "Will not fetch interstitials! Please use manual mode instead (O7Ads namespace - fetch & show)");
            return false;
        }

        if (haveInterstitial()) {
            boolean isAllowedTransition = false;
            // A transition is allowed if any rule matches; the else log fires once for each
            // non-matching rule checked before a match.
            for (InterstitialTransition transition: mTransitions) {
                if (transition.transitionEqualsTo(transitionFrom, transitionTo)) {
                    isAllowedTransition = true;
                    break;
                } else {
                    Logger.debug (TAG, "TTFB interstitials transition not allowed!");
                }
            }
            if (isAllowedTransition && enoughTimeSinceLastInterstitialPassedToShow()) {
                // Incrementing here moves both timeout lookups to their next entry; polling
                // restarts after 500 ms to preload the next ad.
                mInterstitialShownCount++;
                mInterstitialLastShownTime = System.currentTimeMillis();
                O7Ads.getInterstitials().show(mActivity);
                startFetchingInterstitials(500L);
            } else {
                Logger.debug (TAG, "TTFB interstitials not allowd or not enough time passed!");
            }
            return true;
        } else if (mIsAdRollerRunning) {
            int iPreloadTimeout = getTimeToWaitBeforePreloadingNext();
            int secondsPassed = (int)((System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);
            int secondsToPreload = iPreloadTimeout - secondsPassed;
            secondsToPreload = (secondsToPreload < 0) ? 0 : secondsToPreload;
            Logger.debug(TAG, "TTFB interstitials Interstitial will preload after " + secondsToPreload + " seconds, not doing anything now." );
        } else {
            Logger.debug(TAG, "TTFB interstitials No interstitial is currently available - not showing anything. Will retry fetching and will show on the next attempt.");
            startFetchingInterstitials(0L);
        }
        return false;
    }

    /**
     * Clears the stop flag, cancels a still-pending post and posts a fresh poll after minDelay ms;
     * a loop that is already running ends only through mStopFetching.
     */
    private void startFetchingInterstitials(long minDelay) {
    	mStopFetching = false;
        removeFetcher();
        fetcher = new Runnable() {
            @Override
            public void run() {
                // A stop requested between posting and running exits here without marking the
                // roller running.
                if(mStopFetching) {
                    Logger.debug(TAG, "TTFB interstitials Fetching interstitial started. mStopFetching = " + mStopFetching);
                    return;
                }

            	mIsAdRollerRunning = true;
                Logger.debug (TAG, "TTFB interstitials Fetching interstitial run.");

                // Polls every 5 seconds until an interstitial is loaded or fetching is stopped
                for (int i = 0; !mStopFetching; i++) {
                    boolean interstitialLoaded = haveInterstitial();
                    // Setting the stop flag here ends the loop after this iteration's wait.
                    if(interstitialLoaded) { stopFetchingInterstitials(); }

                    if (!interstitialLoaded) {
                        // A fetch happens only after both the initial-silence gate and the preload
                        // timeout pass.
                        if (initialSilenceOrSessionsReached()) {
                            if (enoughTimeSinceLastInterstitialPassedToPreload()) {
                            	Logger.debug (TAG, "TTFB interstitials Roller Fetching interstitial now. Iteration: " + i);
                                fetchInterstitial();
                            }
                        }
                    }

                    mLock.lock();
                    try {
                        if(mStopFetching) {
                            Logger.debug(TAG, "TTFB interstitials Interstitial fetcher stopped");
                        }
                        // The timed wait releases the lock while it sleeps and returns after 5
                        // seconds unless signalled or interrupted; an interrupt only prints the
                        // trace, and the loop continues.
                        mSleepUntilNextIterationCondition.await(5000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        mLock.unlock();
                    }

                }
    	        mIsAdRollerRunning = false;
            }
        };

        if (mFetchingHandler != null) {
            mFetchingHandler.postDelayed(fetcher, minDelay);
        }
    }

    /**
     * Cancels a pending post and raises the stop flag; a running loop sees the flag at its next
     * check.
     */
    private void stopFetchingInterstitials() {
        if (mIsAdRollerRunning) {
            Logger.debug (TAG, "TTFB Interstitial fetcher stopping " );
        } else {
            Logger.debug (TAG, "TTFB Interstitial fetcher was not started. Doing nothing");
        }
        removeFetcher();
        mStopFetching = true;
    }

    private void removeFetcher() {
        if (fetcher != null && mFetchingHandler != null) {
            mFetchingHandler.removeCallbacks(fetcher);
            fetcher = null;
        }
    }

    /**
     * Either condition opens the gate. Example: a saved total of 250 s, resumed 60 s ago, with
     * fIPT 300 gives 310 > 300, so true; with fIPSS 2, the third launch (count 2) also passes.
     */
    private boolean initialSilenceOrSessionsReached() {
        long time_since_install = session_time_since_install;
        time_since_install += (int)((System.currentTimeMillis() - last_update_time) / 1000);
        boolean initialSilenceTimeoutReached = time_since_install > mInterstitialInitialSilenceTime;
        boolean sessionsReached = mSessionCount >= mInterstitialInitialSilenceSessions;

        Logger.debug (TAG, "TTFB interstitials Initial silence conditions (" +
           "sum of session time since install: " + session_time_since_install + 
           ", time_since_install: " + time_since_install + "s"  +
           ", sessions since install: " + mSessionCount + 
           ", session start time: " + session_time_start  +  
           ", mInterstitialInitialSilenceTime: " + mInterstitialInitialSilenceTime  + 
           ", mInterstitialInitialSilenceSessions: " + mInterstitialInitialSilenceSessions  + " )=> " +
           "TIMEOUT:SESSION_COUNT -> " + " " + initialSilenceTimeoutReached + ":" + 
           sessionsReached);

        return sessionsReached || initialSilenceTimeoutReached;
    }

    /**
     * Takes the timeout for the current show index, clamped to the last entry, and requires
     * strictly more seconds than that since the last show. Example: iTs ["60","120"] after 3 shows
     * uses 120, so 120 s elapsed is not enough but 121 s is.
     */
    private boolean enoughTimeSinceLastInterstitialPassedToShow() {
        String showTimeout;
        if (mInterstitialTimeouts == null) {
            Logger.debug (TAG, "TTFB interstitials No timeout for interstitial with index " + mInterstitialShownCount + " was found.");
            return false;
        }

        if ((mInterstitialTimeouts.length - 1) >= mInterstitialShownCount) {
        	showTimeout = mInterstitialTimeouts[mInterstitialShownCount];
        	Logger.debug(TAG, "TTFB interstitials mInterstitialTimeouts[0] " + showTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
        } else {
        	showTimeout = mInterstitialTimeouts[mInterstitialTimeouts.length - 1];
        	Logger.debug(TAG, "TTFB interstitials mInterstitialTimeouts[1] " + showTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
        }

        if (showTimeout == null) {
            Logger.debug (TAG, "TTFB interstitials No show timeout for interstitial with index " + mInterstitialShownCount + " was found.");
            return false;

        }
        boolean result = false;
        // A non-numeric entry throws NumberFormatException out of this method.
        int iShowTimeout = Integer.parseInt(showTimeout);
        int secondsPassed = (int)((System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);
        Logger.debug (TAG,"TTFB interstitials enoughTimeSinceLastInterstitialPassedToShow secondsPassed " + secondsPassed + " should pass = " + iShowTimeout);
        if (secondsPassed > iShowTimeout) {
            Logger.debug (TAG, "TTFB interstitials Enough time has passed since last interstitial show, can show a new one.");
            result =  true;
        } else {
            Logger.debug (TAG, "Not enough time has passed, wait for " + (iShowTimeout - secondsPassed) + " more seconds before showing interstitial.");
        }
        return result;
    }

    /**
     * Uses the same index-and-clamp lookup over the preload list; -1 signals a missing list or
     * entry.
     */
    private int getTimeToWaitBeforePreloadingNext() {
        String preloadTimeout;
        if (mInterstitialPreloadTimeouts == null) {
            Logger.debug (TAG, "TTFB interstitials No preload timeout for interstitial with index " + mInterstitialShownCount + " was found.");
            return -1;
        }

        if ((mInterstitialPreloadTimeouts.length - 1) >= mInterstitialShownCount) {
        	preloadTimeout = mInterstitialPreloadTimeouts[mInterstitialShownCount];
        	Logger.debug(TAG, "TTFB interstitials mInterstitialPreloadTimeouts[0] " + preloadTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
        } else {
        	preloadTimeout = mInterstitialPreloadTimeouts[mInterstitialPreloadTimeouts.length - 1];
        	Logger.debug(TAG, "TTFB interstitials mInterstitialPreloadTimeouts[1] " + preloadTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
        }

        if (preloadTimeout == null) {
            Logger.debug (TAG, "TTFB interstitials No preload timeout for interstitial with index " + mInterstitialShownCount + " was found.");
            return -1;
        }

		Logger.debug(TAG, "TTFB interstitials enough time passed to preload preloadTimeout=" + preloadTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
		return Integer.parseInt(preloadTimeout);
	}

    /**
     * Returns false on -1; otherwise it returns true only when strictly more seconds than the
     * preload timeout have passed since the last show.
     */
    private boolean enoughTimeSinceLastInterstitialPassedToPreload() {
        int iPreloadTimeout = getTimeToWaitBeforePreloadingNext();

        if (iPreloadTimeout == -1) {
			Logger.debug(TAG, "TTFB interstitials iPreloadTimeout == -1");
			return false;
		}

        boolean result = false;
        int secondsPassed = (int)((System.currentTimeMillis() - mInterstitialLastShownTime) / (1000));
        if (secondsPassed > iPreloadTimeout) {
            Logger.debug (TAG, "TTFB interstitials Enough time has passed since last interstitial show. Allowing to preload a new one.");
            result = true;
        } else {
            Logger.debug (TAG, "TTFB interstitials enoughTimeSinceLastInterstitialPassedToPreload " + "not enough time passed");
        }
        return result;
    }

    /**
     * Queried on each poll iteration and on each showInterstitial call.
     */
    private boolean haveInterstitial() {
        boolean isLoaded = O7Ads.getInterstitials().isLoaded();
        Logger.debug (TAG, "TTFB interstitials  Checking if interstitial is loaded; isLoaded = " + isLoaded);
        return isLoaded;
    }

    private void fetchInterstitial() {
        O7Ads.getInterstitials().fetch(mActivity);
    }

    /**
     * Resets the session clock on every resume, but restarts polling only when initialization
     * found a complete config.
     */
    public void onResume(Activity activity) {
        Logger.debug (TAG, "TTFB interstitials InterstitialManager onResume");
        mActivity = activity;
        session_time_start = System.currentTimeMillis();
        last_update_time = session_time_start;

        if(mIsInitialized && mGotConfigurations) {
            startFetchingInterstitials(0L);
        }
    }

    /**
     * Adds this session's whole seconds to the total, stops polling, then persists the total; it
     * relies on onResume having set session_time_start.
     */
    public void onPause(Activity activity) {
        Logger.debug (TAG, "TTFB interstitials InterstitialManager onPause");
        session_time_since_install += (System.currentTimeMillis() - session_time_start) / 1000;
        Logger.debug (TAG, "TTFB interstitials saving session_time_since_install=" + session_time_since_install);
        stopFetchingInterstitials();
        writeSessionTimeSinceInstall(activity);
    }

    /**
     * A missing key reads as 0, as on a fresh install.
     */
    private void readSessionTimeSinceInstall(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        session_time_since_install = preferences.getLong("m_session_time_since_install", 0);
        Logger.debug (TAG, "TTFB interstitials readSessionTimeSinceInstall session_time_since_install=" + session_time_since_install);
    }

    private void writeSessionTimeSinceInstall(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        preferences.edit().putLong("m_session_time_since_install", session_time_since_install).commit();
        Logger.debug (TAG, "TTFB interstitials writeSessionTimeSinceInstall session_time_since_install=" + session_time_since_install);
    }

}
