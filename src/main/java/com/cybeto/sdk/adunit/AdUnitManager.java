/*
 * Singleton that loads, shows and tracks video ad offers for each unit id. init keeps the
 * application context, configures DefaultPublisher and starts it on the main thread. loadUnit
 * fetches offers into pendingOffers and reports through AdUnitCallbacks; while the publisher is
 * disabled, it queues the unit id instead. showUnit takes the first pending offer, counts it
 * against daily caps kept in SharedPreferences and launches Bee7VideoUnitActivity, whose playback
 * and lifecycle events come back through the Bee7VideoUnitInterface methods. Those methods share
 * videoState, the per-show flags and activityStateMap to send events once and to decide when to
 * reward. init must run first, since most other methods read context.
 */
package com.cybeto.sdk.adunit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.AdUnit;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AdUnitManager implements Bee7VideoUnitActivity.Bee7VideoUnitInterface, AdUnit {
    private final String TAG = this.getClass().getName();
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static AdUnitManager instance = null;
    private Context context;

    /**
     * Names of two SharedPreferences files: the first holds totalCap and its day stamp totalCapTs,
     * the second maps each offer id to how often it was shown that day.
     */
    private final String KEY_PREF_TOTAL_CAP = "bee7VUTotalCap";
    private final String KEY_PREF_OFFER_CAP = "bee7VUOfferCap";

    /**
     * Per-show flags, all cleared at the start of showUnit; each lets one event or action happen
     * at most once per show, and offerClicked is also cleared by onResume.
     */
    private boolean offerRewarded = false;
    private boolean offerClicked = false;
    private boolean offerImpressionSet = false;
    private boolean offerCompleted = false;

    private enum OfferVideoState {
        STARTED, PAUSED, ENDED, FAILED, CLOSED, CLICKED
    }

    /**
     * Starts as CLOSED, and showUnit sets it back to CLOSED; onVideoEnd and onPause ignore calls
     * in that state until onVideoStart moves it to STARTED.
     */
    private OfferVideoState videoState = OfferVideoState.CLOSED;

    /**
     * Unit ids requested while the publisher was disabled; loadUnit adds each id once, and the
     * enable listener loads them and empties the list.
     */
    private List<String> pendingLoadRequests = new ArrayList<String>(1);
    /**
     * Main-thread handler: publisher start, load requests and the activity launch are all posted
     * here.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One listener per unit id; setAdUnitCallbacks replaces any earlier one, and units without a
     * listener get no notifications.
     */
    private Map<String, AdUnitCallbacks> callbacks = new HashMap<String, AdUnitCallbacks>(1);

    /**
     * Offers from the last successful load per unit; every new load removes the old list first,
     * and showUnit reads element 0 without removing it.
     */
    private Map<String, List<AppOffer>> pendingOffers = new HashMap<String, List<AppOffer>>(1);
    /**
     * Offer last shown per unit; reads and writes synchronize on the map itself.
     */
    private Map<String, AppOffer> currentOffers = new HashMap<String, AppOffer>(1);

    /**
     * Last lifecycle state of the video activity per unit; showUnit writes STARTING, and onResume,
     * onPause and onDestroy write the rest; entries are never removed.
     */
    private Map<String, ActivityState> activityStateMap = new HashMap<String, ActivityState>(1);

    /**
     * Listener registered per unit id through setAdUnitCallbacks; every method receives the unit
     * id it concerns.
     */
    public interface AdUnitCallbacks {
        /**
         * Called when offer is loaded and ready to be shown
         * @param unitId ad unit id
         */
        public void adLoaded(String unitId);

        /**
         * Called when offer could not be loaded
         * @param unitId ad unit id
         */
        public void adLoadFailed(String unitId);

        /**
         * Called when offer is complete
         * @param unitId ad unit id
         */
        public void adRewarded(String unitId, Reward reward);

        /**
         * Called when ad unit is closed
         * @param unitId ad unit id
         */
        public void adUnitClosed(String unitId);
    }

    /**
     * Private so getInstance is the only way to obtain the manager.
     */
    private AdUnitManager() {}

    /**
     * Synchronizing on the class makes concurrent first calls share one instance.
     */
    public static AdUnitManager getInstance() {
        synchronized (AdUnitManager.class) {
            if (null == instance) {
                instance = new AdUnitManager();
            }
            return instance;
        }
    }

    public void init(Context context, String apiKey) {
        // The application context is kept because the singleton outlives any activity; showUnit
        // launches activities from it.
        this.context = context.getApplicationContext();

        DefaultPublisher.getInstance().setContext(context);
        DefaultPublisher.getInstance().setApiKey(apiKey);
        // Any change in enabled state clears the queue, so on a switch to disabled the queued ids
        // are dropped rather than kept for later.
        DefaultPublisher.getInstance().setOnEnableChangeListener(new OnEnableChangeListener() {
            @Override
            public void onEnableChange(boolean enabled) {
                Logger.debug(TAG, "Publisher enabled {0}", enabled);
                if (enabled && !pendingLoadRequests.isEmpty()) {
                    for (String unitId : pendingLoadRequests) {
                        postLoadAdUnit(unitId, true);
                    }
                }
                pendingLoadRequests.clear();
            }
        });
        // The start result is only logged; loading queued units is left to the enable listener
        // above.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DefaultPublisher.getInstance().start(new TaskFeedback<Boolean>() {

                    @Override
                    public void onStart() {}

                    @Override
                    public void onCancel() {
                        Logger.debug(TAG, "Canceled initialize publisher from ad unit manager");
                    }

                    @Override
                    public void onResults(Boolean result) {}

                    @Override
                    public void onFinish(Boolean result) {
                        Logger.debug(TAG, "Initialized publisher from ad unit manager, enabled {0}",
                                result);
                    }

                    @Override
                    public void onError(Exception error) {
                        Logger.debug(TAG, error, "Failed to initialize publisher from ad unit manager");
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread: loads at once when the publisher is enabled, otherwise remembers
     * the id for the enable listener.
     */
    public void loadUnit(final String unitId) {
        Logger.debug(TAG, "Received load unit id request {0}", unitId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DefaultPublisher.getInstance().isEnabled()) {
                    postLoadAdUnit(unitId, true);
                } else if (!pendingLoadRequests.contains(unitId)) {
                    pendingLoadRequests.add(unitId);
                }
            }
        });
    }

    /**
     * Returns false when offline, disabled, without offers, or when the first offer is null.
     * Returns true as soon as the launch is posted, before the activity exists; a launch that
     * throws is reported through adUnitClosed instead.
     */
    public boolean showUnit(final String unitId) {
        Logger.debug(TAG, "Received show unit id request {0}", unitId);
        boolean result;
        // Cleared before any check, so each show can send impression, completion, reward and click
        // once again.
        offerClicked = false;
        offerRewarded = false;
        offerImpressionSet = false;
        offerCompleted = false;
        videoState = OfferVideoState.CLOSED;
        if (!Utils.isOnline(context)) {
            Logger.debug(TAG, "Can't show unit, offline");
            result = false;
        } else if (!DefaultPublisher.getInstance().isEnabled()) {
            Logger.error(TAG, "Can't show unit, disabled");
            result = false;
        } else if (!pendingOffers.containsKey(unitId) || pendingOffers.get(unitId).isEmpty()) {
            Logger.error(TAG, "Can't show unit, no offers");
            result = false;
        } else {
            // The list is not consumed, so showing again without reloading reuses this offer while
            // the caps below keep rising.
            AppOffer offer = pendingOffers.get(unitId).get(0);
            if (offer == null) {
                Logger.error(TAG, "Can't show unit, empty offer");
                result = false;
            } else {
                synchronized (currentOffers) {
                    currentOffers.put(unitId, offer);
                }
                Logger.debug(TAG, "Show offer {0}", offer.getId());
                // STARTING counts as visible, so a reward can be granted before the activity
                // reports onResume.
                activityStateMap.put(unitId, ActivityState.STARTING);
                // Caps count shows, not completed views.
                incrementDailyCap(offer.getId());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, Bee7VideoUnitActivity.class);
                        // The activity reads the unit id from this extra.
                        intent.putExtra("adUnitId", unitId);
                        // NEW_TASK is required because context is the application context, not an
                        // activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Logger.error(TAG, e, "Failed to start video activity");
                            if (callbacks.containsKey(unitId)) {
                                callbacks.get(unitId).adUnitClosed(unitId);
                            }
                        }
                    }
                });
                result = true;
            }
        }
        return result;
    }

    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        // Null while the publisher is disabled.
        return DefaultPublisher.getInstance().isEnabled() ?
                DefaultPublisher.getInstance().getVideoPrequalGlobalConfig() : null;
    }

    public PublisherConfiguration.VideoAdUnitConfig getVideoAdUnitConfig(String adUnitId) {
        // Null while disabled; when enabled, the unit's config is cast to VideoAdUnitConfig.
        return DefaultPublisher.getInstance().isEnabled() ?
                (PublisherConfiguration.VideoAdUnitConfig) DefaultPublisher.getInstance().getAdUnitConfig(adUnitId).getConfig() : null;
    }

    public AppOffer getCurrentAppOffer(String adUnitId) {
        synchronized (currentOffers) {
            // Null when the unit has never been shown.
            return currentOffers.containsKey(adUnitId) ? currentOffers.get(adUnitId) : null;
        }
    }

    /**
     * Both callers pass useCallback as true; false would skip the load-request report and every
     * AdUnitCallbacks call.
     */
    private void postLoadAdUnit(final String unitId, final boolean useCallback) {
        Logger.debug(TAG, "Post load unit {0}", unitId);
        // Removing old offers first means a failed or cancelled load leaves nothing for showUnit
        // to show.
        pendingOffers.remove(unitId);
        if (useCallback) {
            Logger.debug(TAG, "postLoadVideoAdUnit {0}", unitId);
            DefaultPublisher.getInstance().onVideoAdLoadRequest(unitId);
        }
        // Arguments are evaluated left to right, so getDailyCap clears counts from an earlier day
        // before getOfferCaps reads them. The fourth argument is true only for the unit id
        // VIDEO_AD_TEST.
        DefaultPublisher.getInstance().postLoadVideoAdUnit(unitId, getDailyCap(), getOfferCaps(),
                "VIDEO_AD_TEST".equals(unitId), new TaskFeedback<List<AppOffer> >() {
            @Override
            public void onStart() {
                Logger.debug(TAG, "Started loading ad unit {0}", unitId);
            }

            // Cancellation is reported to the listener as a load failure.
            @Override
            public void onCancel() {
                Logger.debug(TAG, "Failed to ad unit offers {0}", unitId);
                if (useCallback && callbacks.containsKey(unitId)){
                    callbacks.get(unitId).adLoadFailed(unitId);
                }
            }

            @Override
            public void onResults(List<AppOffer> result) {}

            @Override
            public void onFinish(List<AppOffer> result) {
                // A null or empty list counts as a failure; only a non-empty list is stored and
                // reported as loaded.
                if (result == null || result.isEmpty()) {
                    Logger.debug(TAG, "Failed to load ad unit offers, no offers {0}", unitId);
                    if (useCallback && callbacks.containsKey(unitId)){
                        callbacks.get(unitId).adLoadFailed(unitId);
                    }
                } else {
                    Logger.debug(TAG, "Added pending offers for {0}", unitId);
                    pendingOffers.put(unitId, result);
                    if (useCallback && callbacks.containsKey(unitId)){
                        callbacks.get(unitId).adLoaded(unitId);
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                Logger.debug(TAG, error, "Failed to ad unit offers {0}", unitId);
                if (useCallback && callbacks.containsKey(unitId)){
                    callbacks.get(unitId).adLoadFailed(unitId);
                }
            }

        });
    }

    /**
     * Returns the number of shows counted today. It returns 0 when no count is stored or the stamp
     * is 0. When the stamp falls on an earlier day, it clears both preference files and also
     * returns 0. Days compare as yyyyMMdd strings in the device's local time, so a count written
     * yesterday at 23:59 is reset after midnight.
     */
    private int getDailyCap() {
        if (context.getSharedPreferences(KEY_PREF_TOTAL_CAP, Context.MODE_PRIVATE).contains("totalCap")) {
            long ts = context.getSharedPreferences(KEY_PREF_TOTAL_CAP, Context.MODE_PRIVATE).getLong("totalCapTs", 0);
            if (ts != 0) {
                String tsS = DateFormat.format("yyyyMMdd", ts).toString();
                String nowS = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
                if (tsS.equals(nowS)) {
                    int totalCap = context.getSharedPreferences(KEY_PREF_TOTAL_CAP, Context.MODE_PRIVATE).getInt("totalCap", 0);
                    Logger.debug(TAG, "Total daily cap {0}", totalCap);
                    return totalCap;
                } else {
                    Logger.debug(TAG, "Resetting daily cap");
                    // Per-offer counts are wiped along with the total, so both reset daily; commit
                    // writes synchronously.
                    context.getSharedPreferences(KEY_PREF_TOTAL_CAP, Context.MODE_PRIVATE).edit().clear().commit();
                    context.getSharedPreferences(KEY_PREF_OFFER_CAP, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        return 0;
    }

    /**
     * Copies the per-offer counts into a map of offer id to shows today; the map is empty when
     * nothing is stored.
     */
    private Map<String, Integer> getOfferCaps() {
        Map<String, ?> caps = context.getSharedPreferences(KEY_PREF_OFFER_CAP, Context.MODE_PRIVATE).getAll();
        Map<String, Integer> res = new HashMap<String, Integer>(2);
        if (caps != null && !caps.isEmpty()) {
            for (Map.Entry<String, ?> cap : caps.entrySet()) {
                // The cast holds because incrementDailyCap writes only ints to this file.
                res.put(cap.getKey(), (Integer) cap.getValue());
            }
            Logger.debug(TAG, "Offer caps {0}", res);
        }
        return res;
    }

    /**
     * Adds one to the daily total and to this offer's count. The timestamp is rewritten on every
     * show and marks the day getDailyCap compares against; counts of an earlier day are reset first.
     */
    private void incrementDailyCap(String appId) {
        // Called only for its reset of counts from an earlier day; the returned value is ignored
        // here.
        getDailyCap();
        int cap = 0;
        // Example: after a reset, or on the first show of the day, no totalCap exists, so cap goes
        // from 0 to 1.
        if (context.getSharedPreferences(KEY_PREF_TOTAL_CAP, Context.MODE_PRIVATE).contains("totalCap")) {
            cap = context.getSharedPreferences(KEY_PREF_TOTAL_CAP, Context.MODE_PRIVATE).getInt("totalCap", 0);
        }
        cap++;
        Logger.debug(TAG, "Incremented daily cap {0}", cap);
        context.getSharedPreferences(KEY_PREF_TOTAL_CAP, Context.MODE_PRIVATE).edit().putInt("totalCap", cap).commit();
        // The stamp is rewritten on every show, so it always records the day of the latest
        // increment.
        context.getSharedPreferences(KEY_PREF_TOTAL_CAP, Context.MODE_PRIVATE).edit().putLong("totalCapTs", System.currentTimeMillis()).commit();

        cap = 0;
        // Example: an offer already shown twice today holds 2 and is stored as 3.
        if (context.getSharedPreferences(KEY_PREF_OFFER_CAP, Context.MODE_PRIVATE).contains(appId)) {
            cap = context.getSharedPreferences(KEY_PREF_OFFER_CAP, Context.MODE_PRIVATE).getInt(appId, 0);
        }
        cap++;
        Logger.debug(TAG, "Incremented offer cap {0}", cap);
        context.getSharedPreferences(KEY_PREF_OFFER_CAP, Context.MODE_PRIVATE).edit().putInt(appId, cap).commit();
    }

    /**
     * offerClicked blocks starting the offer again until onResume clears it; a repeated click then
     * skips onFinished entirely. Otherwise onFinished runs on cancel, finish and error alike, and
     * any exception it throws is only logged.
     */
    private void handleOfferClick(String adUnitId, AppOfferWithResult offer, final Callable<Void> onFinished) {
        if (offerClicked) {
            Logger.debug(TAG, "Offer already clicked");
        } else {
            offerClicked = true;
            DefaultPublisher.getInstance().startAppOffer(offer.getAppOffer(), offer, adUnitId, new TaskFeedback<Void>() {
                @Override
                public void onStart() { }

                @Override
                public void onCancel() {
                    Logger.debug(TAG, "Canceled start offer");
                    if (onFinished != null) {
                        try {
                            onFinished.call();
                        } catch (Exception e) {
                            Logger.error(TAG, e, "Failed to call on finished");
                        }
                    }
                }

                @Override
                public void onResults(Void result) {
                }

                @Override
                public void onFinish(Void result) {
                    Logger.debug(TAG, "Finished start offer");
                    if (onFinished != null) {
                        try {
                            onFinished.call();
                        } catch (Exception e) {
                            Logger.error(TAG, e, "Failed to call on finished");
                        }
                    }
                }

                @Override
                public void onError(Exception error) {
                    Logger.debug(TAG, "Failed to start offer");
                    if (onFinished != null) {
                        try {
                            onFinished.call();
                        } catch (Exception e) {
                            Logger.error(TAG, e, "Failed to call on finished");
                        }
                    }
                }
            });
        }
    }

    /**
     * True only when the unit's recorded state is STARTING or RESUMED; false for an unknown unit.
     */
    private boolean isAdUnitActivityVisible(String adUnitId) {
        boolean res = false;
        if (!activityStateMap.isEmpty() && activityStateMap.containsKey(adUnitId)) {
            ActivityState state = activityStateMap.get(adUnitId);
            if (state == ActivityState.STARTING || state == ActivityState.RESUMED) {
                res = true;
            }
        }
        return res;
    }

    public void setAdUnitCallbacks(String unitId, AdUnitCallbacks callbacks) {
        this.callbacks.put(unitId, callbacks);
    }

    /**
     * Ignored when the video already ended or was closed, so each playback is reported once.
     * Playing 90 percent or more counts as complete: 95 sends completion, reports 100 percent
     * watched and may reward, while 50 only reports 50 percent watched.
     */
    @Override
    public void onVideoEnd(int percentPlayed, boolean isTerminated, String adUnitId, AppOfferWithResult offer) {
        if (videoState == OfferVideoState.ENDED) {
            Logger.debug(TAG, "onVideoEnd, ended before");
        } else if (videoState == OfferVideoState.CLOSED) {
            Logger.debug(TAG, "onVideoEnd, closed before");
        } else {
            Logger.debug(TAG, "onVideoEnd {0}", videoState);
            videoState = OfferVideoState.ENDED;
            if (offer != null && offer.getAppOffer() != null) {
                // offerCompleted is shared with onVideoClickEnabled, so only the first of full or
                // partial completion is reported.
                if (!offerCompleted && percentPlayed >= 90) {
                    DefaultPublisher.getInstance().onVideoAdViewCompleted(offer.getAppOffer().getId(), adUnitId);
                    offerCompleted = true;
                }
                if (percentPlayed > 0) {
                    DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(),
                            percentPlayed >= 90 ? 100 : percentPlayed,
                            offer.getAppOffer().getVideoReward(), adUnitId);
                }
                // A reward needs a registered listener and a visible activity, so a paused or
                // destroyed activity earns nothing; offerRewarded limits it to one per show.
                if (percentPlayed >= 90 && !offerRewarded && callbacks.containsKey(adUnitId) &&
                        isAdUnitActivityVisible(adUnitId)) {
                    offerRewarded = true;
                    Reward reward = DefaultPublisher.getInstance().generateVideoReward(offer.getAppOffer(), adUnitId);
                    callbacks.get(adUnitId).adRewarded(adUnitId, reward);
                }
                // Events are flushed at the end of each reported playback.
                DefaultPublisher.getInstance().forceSendEvents();
            }
        }
    }

    /**
     * A start repeated while STARTED is ignored. The impression goes out once per show, but a
     * start event is sent each time the state enters STARTED from another state, such as after a
     * pause.
     */
    @Override
    public void onVideoStart(String adUnitId, AppOfferWithResult offer) {
        if (videoState == OfferVideoState.STARTED) {
            Logger.debug(TAG, "onVideoStarted, started before");
        } else {
            Logger.debug(TAG, "onVideoEnd {0}", videoState);
            videoState = OfferVideoState.STARTED;

            if (!offerImpressionSet) {
                offerImpressionSet = true;
                List<AppOfferWithResult> offers = new ArrayList<AppOfferWithResult>(1);
                offers.add(offer);
                DefaultPublisher.getInstance().onAppOffersImpression(offers, adUnitId);
            }
            DefaultPublisher.getInstance().onVideoStartEvent(offer.getAppOffer().getId(), adUnitId);
        }
    }

    @Override
    public void onError(String error, boolean isVideoDisabled, String adUnitId, AppOfferWithResult offer,
                        int percentProgress) {
        // Repeated errors are ignored until another event changes the state.
        if (videoState == OfferVideoState.FAILED) {
            Logger.debug(TAG, "onError, failed before");
        } else {
            // Unlike onVideoEnd, the progress is reported as given, with no rounding up to 100.
            if (percentProgress > 0) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(),
                        percentProgress, offer.getAppOffer().getVideoReward(), adUnitId);
            }
            Logger.debug(TAG, "onError {0}", videoState);
            videoState = OfferVideoState.FAILED;
            DefaultPublisher.getInstance().onVideoFailedEvent(offer.getAppOffer().getId(), error, adUnitId, isVideoDisabled);
        }
    }

    @Override
    public void onVideoMute(boolean status, String adUnitId, AppOfferWithResult offer) {
        DefaultPublisher.getInstance().onVideoMuteEvent(offer.getAppOffer().getId(), status, adUnitId);
    }

    /**
     * Always moves to CLOSED, so later onVideoEnd and onPause calls for this show are ignored. The
     * listener's adUnitClosed runs even when the offer is null.
     */
    @Override
    public void onClose(String adUnitId, AppOfferWithResult offer, int percentProgressCompleted) {
        Logger.debug(TAG, "onClose {0}", videoState);
        videoState = OfferVideoState.CLOSED;
        if (offer != null && offer.getAppOffer() != null) {
            // Only 1 to 89 percent is reported here; 90 or more is treated as complete by
            // onVideoEnd.
            if (percentProgressCompleted > 0 && percentProgressCompleted < 90) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(),
                        percentProgressCompleted, offer.getAppOffer().getVideoReward(), adUnitId);
            }
            DefaultPublisher.getInstance().onVideoClosed(offer.getAppOffer().getId(), adUnitId);
        }
        if (callbacks.containsKey(adUnitId)){
            callbacks.get(adUnitId).adUnitClosed(adUnitId);
        }
    }

    /**
     * Entering CLICKED makes onPause keep this state instead of switching to PAUSED.
     */
    @Override
    public void onEndScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> callable) {
        Logger.debug(TAG, "onEndScreenClick {0}", videoState);
        videoState = OfferVideoState.CLICKED;
        handleOfferClick(adUnitId, offer, callable);
    }

    @Override
    public void onVideoScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> callable) {
        Logger.debug(TAG, "onVideoScreenClick {0}", videoState);
        // Same handling as an end-screen click; handleOfferClick prevents a second start of the
        // offer.
        videoState = OfferVideoState.CLICKED;
        handleOfferClick(adUnitId, offer, callable);
    }

    @Override
    public void onVideoReplay(String adUnitId, AppOfferWithResult offer) {
        Logger.debug(TAG, "onVideoReplay {0}", videoState);
        // The replay event leaves videoState unchanged.
        DefaultPublisher.getInstance().onVideoReplayEvent(offer.getAppOffer().getId(), adUnitId);
    }

    @Override
    public void onPause(int percentProgressCompleted, String adUnitId, AppOfferWithResult offer) {
        Logger.debug(TAG, "onPause {0}", activityStateMap.get(adUnitId));
        // The activity is marked PAUSED before anything else, so rewards stop while it is in the
        // background.
        activityStateMap.put(adUnitId, ActivityState.PAUSED);
        if (videoState == OfferVideoState.CLOSED) {
            Logger.debug(TAG, "onPause, closed before");
        } else {
            // The paused event is sent on every pause with 1 to 89 percent, even when the state is
            // already PAUSED.
            if (percentProgressCompleted > 0 && percentProgressCompleted < 90) {
                // send paused event
                DefaultPublisher.getInstance().onVideoPaused(offer.getAppOffer().getId(), adUnitId, percentProgressCompleted);
            }
            // Watched progress is sent only from STARTED or CLICKED, so a second pause in a row
            // does not report it again.
            if (percentProgressCompleted > 0 && percentProgressCompleted < 90 &&
                (videoState == OfferVideoState.STARTED || videoState == OfferVideoState.CLICKED)) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(),
                        percentProgressCompleted, offer.getAppOffer().getVideoReward(), adUnitId);
            }
            // The publisher is paused on every pause that is not after a close.
            DefaultPublisher.getInstance().pause();

            if (videoState == OfferVideoState.PAUSED) {
                Logger.debug(TAG, "onPause, paused before");
            } else if (videoState == OfferVideoState.CLICKED) {
                Logger.debug(TAG, "onPause, clicked before");
            } else {
                Logger.debug(TAG, "onPause {0}", videoState);
                videoState = OfferVideoState.PAUSED;
            }
        }
    }

    @Override
    public void onResume(String adUnitId) {
        Logger.debug(TAG, "onResume {0}", activityStateMap.get(adUnitId));
        activityStateMap.put(adUnitId, ActivityState.RESUMED);
        // Cleared so the offer can be started again after the user returns from a click.
        offerClicked = false;
    }

    @Override
    public void onDestroy(String adUnitId) {
        Logger.debug(TAG, "onDestroy {0}", activityStateMap.get(adUnitId));
        // DESTROYED counts as not visible for rewards and hasVisibleActivity.
        activityStateMap.put(adUnitId, ActivityState.DESTROYED);
    }

    @Override
    public void onVideoClickEnabled(String adUnitId, AppOfferWithResult offer, int percent) {
        // Reports partial completion at the given percent once per show, sharing offerCompleted
        // with the full completion in onVideoEnd.
        Logger.debug(TAG, "onVideoClickEnabled {0} {1} {2}", adUnitId, offer.getAppOffer().getId(), percent);
        if (!offerCompleted) {
            DefaultPublisher.getInstance().onVideoAdPartViewCompleted(offer.getAppOffer().getId(), adUnitId, percent);
            offerCompleted = true;
        }
    }

    @Override
    public boolean hasVisibleActivity() {
        if (!activityStateMap.isEmpty()) {
            for (Map.Entry<String, ActivityState> entry : activityStateMap.entrySet()) {
                if (entry.getValue() == ActivityState.STARTING || entry.getValue() == ActivityState.RESUMED) {
                    return true;
                }
            }
        }
        return false;
    }
}
