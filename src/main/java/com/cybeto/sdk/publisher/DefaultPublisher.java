/*
 * A singleton facade of the publisher SDK that keeps the current configuration and enabled flag
 * and forwards ad unit calls and events to a background PublisherWorker. setContext must come
 * before start. start starts the worker once, loads the stored state and then runs refresh.
 * refresh queues conversion tracking and a configuration fetch; on success it saves and applies a
 * changed configuration, queues advertiser and metrics reports, and schedules itself again on the
 * main-looper handler. setConfiguration passes the frequency capping settings to
 * FrequencyCapHelper and calls the listener only when the enabled flag changes.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The publisher SDK of this process: owns the publisher worker and the current configuration,
 * and hands the ad units' calls to the worker. Use it from the main thread.
 */
public class DefaultPublisher implements Publisher {

    private static final String TAG = DefaultPublisher.class.getName();
    private static DefaultPublisher instance;

    /**
     * Periodic refreshes are posted to the main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PublisherWorker worker = new PublisherWorker();
    private Context context;
    private OnEnableChangeListener onEnableChangeListener;
    private FrequencyCapHelper frequencyCapHelper;
    private PublisherConfiguration config;
    private boolean enabled;
    private boolean started;

    /**
     * Scheduled refreshes pass no feedback, so their results reach only the configuration and the
     * listener.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh(null);
        }
    };

    private DefaultPublisher() {}

    /**
     * Synchronized so that two threads calling it first at the same moment still share one
     * instance.
     */
    public static synchronized DefaultPublisher getInstance() {
        if (instance == null) {
            instance = new DefaultPublisher();
        }
        return instance;
    }

    public void setContext(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        worker.setContext(this.context);
        // Must run before start, because setConfiguration calls frequencyCapHelper, which stays
        // null until this line.
        frequencyCapHelper = new FrequencyCapHelper(this.context);
    }

    public void setApiKey(String apiKey) {
        worker.setApiKey(apiKey);
    }

    public void setOnEnableChangeListener(OnEnableChangeListener onEnableChangeListener) {
        this.onEnableChangeListener = onEnableChangeListener;
    }

    /**
     * Loads the stored state, then fetches the configuration from the backend; the feedback
     * finishes with the enabled flag, or gets the fetch error (a stored configuration stays in use).
     */
    public void start(final TaskFeedback<Boolean> feedback) {
        // The worker is initialised and started only on the first call; later calls only reload
        // state and refresh.
        if (!started) {
            worker.init();
            worker.start();
            started = true;
        }
        feedback.onStart();
        // Loading state never stops the fetch: cancel, error and finish all go on to refresh. If
        // nothing stored could be read, the fetch runs with config still null.
        worker.postLoadState(new TaskFeedback<Pair<PublisherConfiguration, Set<String>>>() {
            @Override
            public void onStart() {}

            @Override
            public void onCancel() {
                refresh(feedback);
            }

            @Override
            public void onResults(Pair<PublisherConfiguration, Set<String>> result) {}

            @Override
            public void onFinish(Pair<PublisherConfiguration, Set<String>> result) {
                // A stored configuration is applied before the fetch, so its enabled flag and caps
                // are in force while the request runs, and it is passed to postRefreshConfig as
                // the current one.
                if (result != null) {
                    setConfiguration(result.first);
                }
                refresh(feedback);
            }

            @Override
            public void onError(Exception error) {
                refresh(feedback);
            }
        });
    }

    private void refresh(final TaskFeedback<Boolean> feedback) {
        // Drops any pending scheduled run, so a refresh started from start or by the timer leaves
        // at most one timer scheduled.
        handler.removeCallbacks(refreshRunnable);
        worker.postTrackConversions();  // before the fetch, which clears the pending installs
        worker.postRefreshConfig(config, new TaskFeedback<PublisherConfiguration>() {
            @Override
            public void onStart() {}

            @Override
            public void onCancel() {
                if (feedback != null) {
                    feedback.onCancel();
                }
            }

            @Override
            public void onResults(PublisherConfiguration result) {}

            @Override
            public void onFinish(PublisherConfiguration result) {
                // Compared by reference: only a different object is saved and applied.
                if (result != config) {
                    worker.postSaveState(result);
                    setConfiguration(result);
                }
                // Advertiser queries and app metrics use the fetched configuration whether or not
                // it changed.
                worker.postQueryAdvertisers(result);
                worker.postAppMetrics(result);
                // The interval is in seconds: 3600 schedules the next refresh 3,600,000 ms later.
                handler.postDelayed(refreshRunnable, result.getRefreshIntervalSeconds() * 1000);
                if (feedback != null) {
                    // Reports the enabled flag after setConfiguration, so the caller sees the
                    // newly fetched flag.
                    feedback.onFinish(enabled);
                }
            }

            @Override
            public void onError(Exception error) {
                // After a failure the next attempt waits the current configuration's interval, or
                // the default interval when none has been loaded; config keeps its value.
                handler.postDelayed(refreshRunnable, (config == null ? AbstractConfiguration.DEFAULT_REFRESH_INTERVAL_SECONDS
                        : config.getRefreshIntervalSeconds()) * 1000);
                if (feedback != null) {
                    feedback.onError(error);
                }
            }
        });
    }

    private void setConfiguration(PublisherConfiguration configuration) {
        config = configuration;
        frequencyCapHelper.setConfiguration(configuration.getFrequencyCappingConfiguration());
        // The listener is called only on a change, so a first configuration with enabled false
        // leaves the initial false in place and calls nothing.
        if (configuration.isEnabled() != enabled) {
            enabled = configuration.isEnabled();
            if (onEnableChangeListener != null) {
                onEnableChangeListener.onEnableChange(enabled);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        // Needs a configuration to be set first, because config is null until start has loaded or
        // fetched one.
        return config.getVideoPrequalGlobalConfig();
    }

    public PublisherConfiguration.AdUnitHolder getAdUnitConfig(String adUnitId) {
        return config.getAdUnitsConfig().get(adUnitId);
    }

    /**
     * Offers of a video unit that may be shown today, ordered by frequency capping. Nothing is
     * offered once the unit's daily cap is reached; an offer shown offerCap times today, a disabled
     * or installed advertiser and an offer without video are left out. A test unit ignores the caps.
     */
    public void postLoadVideoAdUnit(String adUnitId, int dailyCap, Map<String, Integer> offerCaps, boolean isTest,
                                    TaskFeedback<List<AppOffer>> feedback) {
        feedback.onStart();
        // With no configuration, or when the id names a unit of another kind, the feedback is
        // cancelled instead of finished with an empty list.
        PublisherConfiguration.AdUnitHolder unit = config == null ? null : config.getAdUnitsConfig().get(adUnitId);
        if (unit == null || !(unit.getConfig() instanceof PublisherConfiguration.VideoAdUnitConfig)) {
            Logger.debug(TAG, "No video unit {0}", adUnitId);
            feedback.onCancel();
            return;
        }
        PublisherConfiguration.VideoAdUnitConfig unitConfig = (PublisherConfiguration.VideoAdUnitConfig) unit.getConfig();
        List<AppOffer> offers = new ArrayList<AppOffer>();
        // The dailyCap argument is compared as today's count. With a unit cap of 5, a count of 4
        // passes and a count of 5 gives an empty list; a unit cap of 0 or less means no daily
        // limit.
        if (isTest || unitConfig.getDailyCap() <= 0 || dailyCap < unitConfig.getDailyCap()) {
            for (PublisherConfiguration.Advertiser advertiser : unit.getOffers()) {
                String id = advertiser.getId();
                Integer shown = offerCaps.get(id);
                // Disabled, video-less and already installed advertisers are skipped even for a
                // test unit.
                if (config.getDisabledAdvertisers().contains(id) || !Utils.hasText(advertiser.getVideoUrl())
                        || Utils.isAppInstalled(context, id)) {
                    continue;
                }
                // shown is null for an offer with no recorded count, and such an offer passes.
                // With offerCap 3, shown 3 is skipped and shown 2 is kept; an offerCap of 0 or
                // less keeps every offer.
                if (!isTest && unitConfig.getOfferCap() > 0 && shown != null && shown >= unitConfig.getOfferCap()) {
                    Logger.debug(TAG, "Offer {0} capped", id);
                    continue;
                }
                // Offers are created as NOT_CONNECTED, which matches the NOT_CONNECTED_ONLY
                // ordering below.
                offers.add(new AppOfferImpl(advertiser, AppOffer.State.NOT_CONNECTED));
            }
        } else {
            Logger.debug(TAG, "Daily cap {0} of {1} reached", dailyCap, adUnitId);
        }
        // An empty list still finishes normally, so a capped unit can be told apart from a missing
        // one by onFinish versus onCancel.
        feedback.onFinish(frequencyCapHelper.adjustAppOffersOrder(offers, AppOffersModel.AppOffersState.NOT_CONNECTED_ONLY));
    }

    /** Opens the offer: the installed app, or the click URL resolved at the backend. */
    public void startAppOffer(AppOffer offer, AppOfferWithResult offerWithResult, String adUnitId,
                              final TaskFeedback<Void> feedback) {
        // Only AppOfferImpl carries its advertiser configuration; any other offer passes null.
        PublisherConfiguration.Advertiser advertiser = offer instanceof AppOfferImpl ?
                ((AppOfferImpl) offer).getConfiguration() : null;
        // The click time is taken when this method is called, not when the worker runs the task.
        worker.postStartAppOffer(offer.getId(), advertiser, offerWithResult, config, System.currentTimeMillis(), adUnitId,
                new TaskFeedback<Boolean>() {
                    @Override
                    public void onStart() {
                        feedback.onStart();
                    }

                    @Override
                    public void onCancel() {
                        feedback.onCancel();
                    }

                    @Override
                    public void onResults(Boolean result) {}

                    @Override
                    public void onFinish(Boolean result) {
                        // The worker's Boolean result is dropped; the caller learns only that the
                        // start finished.
                        feedback.onFinish(null);
                    }

                    @Override
                    public void onError(Exception error) {
                        feedback.onError(error);
                    }
                });
    }

    /** The reward for watching the offer's video: its video points at the configured exchange rate. */
    public Reward generateVideoReward(AppOffer offer, String adUnitId) {
        PublisherConfiguration.Advertiser a = offer instanceof AppOfferImpl ?
                ((AppOfferImpl) offer).getConfiguration() : worker.getAdvertiserConfiguration(offer.getId(), config);
        int points = offer.getVideoReward();
        // The cast truncates toward zero: 25 points at a rate of 1.5 give 37.
        int vcAmount = (int) (points * config.getExchangeRate());
        // Without advertiser details the reward holds only the points and the id; the converted
        // amount is still set on the next line.
        Reward reward = a == null ? new Reward(points, offer.getId(), 0) :
                new Reward(points, vcAmount, offer.getId(), a.getName(), a.getAssets().getL10nNames(), a.getShortName(),
                        a.getAssets().getL10nShortNames(), a.getDescription(), a.getAssets().getL10nDescriptions(),
                        a.getAssets().getSizeIconUrls(), false, a.getCampaignId());
        reward.setVirtualCurrencyAmount(vcAmount);
        Logger.debug(TAG, "Video reward {0} in {1}", reward, adUnitId);
        // Every call also fires the reward claimed event before returning the reward.
        worker.fireRewardClaimedEvent(reward, false);
        return reward;
    }

    public void onVideoAdLoadRequest(String adUnitId) {
        worker.fireVideoAdUnitLoadRequest(adUnitId);
    }

    public void onAppOffersImpression(List<AppOfferWithResult> offers, String adUnitId) {
        // Impression counts are saved here before the impression event is queued to the worker.
        FrequencyCapHelper.saveAppOffersImpressions(context, offers);
        worker.postAppOffersImpression(offers, adUnitId, config);
    }

    public void onVideoStartEvent(String appId, String adUnitId) {
        worker.fireVideoStartEvent(appId, config, adUnitId);
    }

    public void onVideoPrequalificationWatched(String appId, int percent, int videoReward, String adUnitId) {
        // Points are sent only for a full watch: percent 100 or more sends videoReward, while 80
        // sends 0.
        worker.postVideoWatchedEvent(appId, percent, percent >= 100 ? videoReward : 0, config, adUnitId);
    }

    public void onVideoAdViewCompleted(String appId, String adUnitId) {
        worker.fireVideoAdViewCompleted(appId, adUnitId, config);
    }

    public void onVideoAdPartViewCompleted(String appId, String adUnitId, int percent) {
        worker.fireVideoAdPartViewCompleted(appId, adUnitId, percent, config);
    }

    public void onVideoFailedEvent(String appId, String error, String adUnitId, boolean videoDisabled) {
        worker.fireVideoFailedEvent(appId, error, config, adUnitId, videoDisabled);
    }

    public void onVideoMuteEvent(String appId, boolean muted, String adUnitId) {
        worker.fireVideoMuteEvent(appId, muted, config, adUnitId);
    }

    public void onVideoReplayEvent(String appId, String adUnitId) {
        worker.fireVideoReplayEvent(appId, adUnitId, config);
    }

    public void onVideoPaused(String appId, String adUnitId, int percent) {
        worker.fireVideoPausedEvent(appId, adUnitId, config, percent);
    }

    public void onVideoClosed(String appId, String adUnitId) {
        worker.fireVideoClosedEvent(appId, adUnitId, config);
    }

    /** The host goes to the background: queued events are sent now. */
    public void pause() {
        // Passes true, as forceSendEvents does, so going to the background and forcing a send
        // behave alike.
        worker.postSendEventsToBackEnd(true);
    }

    public void forceSendEvents() {
        worker.postSendEventsToBackEnd(true);
    }
}
