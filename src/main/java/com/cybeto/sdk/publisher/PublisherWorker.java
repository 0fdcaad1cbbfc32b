/*
 * Runs the publisher side of the SDK, with most of its work queued on the inherited executor. It
 * loads and saves configuration state, works out which advertised apps are installed around each
 * config fetch, and starts app offers by resolving and opening click URLs. It also claims rewards
 * from a claim URI, stored pending entries, rewarding clicks and the server. The claim paths share
 * the pendingInstallAdvertiserIds and installedAdvertiserIds sets and a preferences map of claimed
 * signatures that blocks a second payout. init creates the state store and metrics helper, and
 * start creates the backend client that nearly every network call here goes through.
 */
package com.cybeto.sdk.publisher;

import static com.cybeto.sdk.common.util.Utils.decodeFromBase64;
import static com.cybeto.sdk.common.util.Utils.hasText;
import static com.cybeto.sdk.common.util.Utils.isBroadbandNetwork;
import static com.cybeto.sdk.common.util.Utils.isOnline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractConfiguration.RewardStrategy;
import com.cybeto.sdk.common.AbstractWorker;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.ClaimRewardStrategyMismatchException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.AppMetricsHelper.Result;
import com.cybeto.sdk.publisher.PublisherConfiguration.AdvertisersQuery;
import com.cybeto.sdk.publisher.PublisherConfiguration.Advertiser;
import com.cybeto.sdk.publisher.PublisherConfiguration.AppMetricsConfig;
import com.cybeto.sdk.publisher.PublisherStateStore.RewardingClickSource;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.service.SessionsTracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound to PublisherConfiguration, so the inherited config fetch, load and create steps all
 * produce and consume that configuration type.
 */
final class PublisherWorker extends AbstractWorker<PublisherConfiguration> {

    /**
     * Preferences file holding LAST_EVENT_TS, the time of the last sent GMS failure, which
     * reportGMSFailure uses to throttle its reports.
     */
    private static final String PREF_GMS_EVENT = "bee7gmsevent";

    /**
     * Age-gate file and key. fetchConfig sends the stored boolean only when the key exists, so an
     * absent key goes out as null rather than false.
     */
    public static final String PREF_AGE_GATE = "bee7AgeGate";
    public static final String PREF_AGE_GATE_KEY = "hasPassed";

    /**
     * Also shared by postAppMetrics, which stores lastSentTS here after each non-empty metrics
     * upload.
     */
    public static final String PREF_SESSION_TRACKING_CONF = "bee7StateTrackingConf";

    /**
     * Test-variant file and key read by fetchConfig; when the key is absent the variant is sent as
     * null.
     */
    public static final String PREF_TEST_VAR = "bee7TestVar";
    public static final String PREF_TEST_VAR_KEY = "variantId";

    /**
     * Holds an AppOffersType constant name. fetchConfig parses it with valueOf, so a stored string
     * that is not a constant name makes fetchConfig throw IllegalArgumentException.
     */
    public static final String PREF_OFFERS_TYPE = "bee7OffersType";
    public static final String PREF_OFFERS_TYPE_KEY = "offerType";


    private static final String THREAD_NAME = "PublisherWorker";

    /**
     * Created in init over the same database that is handed to the superclass. It persists the
     * saved configuration, the pending-install ids and the rewarding-click apps.
     */
    private PublisherStateStore stateStore;
    /**
     * Filled from the store in postLoadState and grown by startAppOffer, which saves the set
     * whenever an id is new. It is read by claimReward and postTrackConversions and cleared,
     * together with its stored copy, at the end of fetchNewConfig. The synchronizedSet wrapper
     * makes each single call atomic.
     */
    private final Set<String> pendingInstallAdvertiserIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Replaced as a whole by checkAdvertisers and read by fetchConfig and claimReward. It stays
     * null until checkAdvertisers first runs. volatile makes each reader see the latest
     * replacement set.
     */
    private volatile Set<String> installedAdvertiserIds;
    /**
     * The delayed click task last posted by the native postStartAppOffer. cancelAppOffer removes
     * it from the executor while it is still waiting.
     */
    private Runnable startAppOfferRunnable;
    private PublisherBackendCommunication backendCommunication;
    /**
     * Set by cancelAppOffer and checked in startAppOffer after the click URL resolves, so a cancel
     * that arrives during resolution still keeps the URL from opening. startAppOffer clears it
     * when it acts on it, and each postStartAppOffer clears it first.
     */
    private boolean stopAppOfferRunnable = false;
    /**
     * Preferences file that maps a claim signature to its claim timestamp. A signature found here
     * makes claimReward reject the same claim data as already claimed.
     */
    private static final String PREF_CLAIMED_REWARDS = "claimedRewards";
    private AppMetricsHelper appMetricsHelper;


    /**
     * Creates the per-API-key database, wraps it in the state store, hands both to the superclass
     * and creates the metrics helper. super.init runs last, after all of them are set.
     */
    public void init() {
        Logger.debug(TAG, "Init...");

        PublisherDatabase db = new PublisherDatabase(getContext(), getApiKey());
        stateStore = new PublisherStateStore(db);
        setDatabase(db);
        setStateStore(stateStore);
        appMetricsHelper = new AppMetricsHelper(getContext(), false);
        super.init(THREAD_NAME);
    }

    @Override
    public void start() {
        Logger.debug(TAG, "Starting...");

        // The client gets the current advertising id and opt-out flag. Every later backend call in
        // this class goes through it, except reportGMSFailure, which builds its own client. It is
        // registered with the superclass before super.start runs.
        backendCommunication = new PublisherBackendCommunication(getContext(), getApiKey(), getAdvertisingId(), USER_AGENT,
                isAdvertisingOptOut());
        backendCommunication.setTestVendorId(getTestVendorId());
        backendCommunication.setPlatform(platform);
        backendCommunication.setProxyEnabled(isProxyEnabled());
        setBackendCommunication(backendCommunication);
        super.start();

        // set publisher id to the package name for tracking
        trackingEventHelper.setPublisherId(getContext().getPackageName());

        Logger.debug(TAG, "Started");
    }

    /**
     * Loads the saved configuration and the pending-install ids on the executor and reports them
     * as a pair. A load exception goes to onError. A null config finishes with null and leaves the
     * pending set untouched.
     */
    public void postLoadState(final TaskFeedback<Pair<PublisherConfiguration, Set<String>>> feedback) {
        final HandlerTaskFeedbackWrapper<Pair<PublisherConfiguration, Set<String>>> feedbackWrapper = new HandlerTaskFeedbackWrapper<Pair<PublisherConfiguration, Set<String>>>(feedback);
        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Loading state...");
                feedbackWrapper.onStart();

                PublisherConfiguration config;
                List<String> ids;
                try {
                    config = loadConfig();
                    ids = stateStore.loadPendingInstallAppIds();
                } catch (Exception e) {
                    Logger.error(TAG, e, "Error loading state");
                    feedbackWrapper.onError(e);
                    return;
                }

                if (config == null) {
                    feedbackWrapper.onFinish(null);
                } else {
                    // Stored ids are merged into the live set, not swapped in, so ids added by a
                    // start that ran earlier on this worker are kept.
                    if (ids != null) {
                        pendingInstallAdvertiserIds.addAll(ids);
                    }

                    Logger.debug(TAG, "Loaded state: config={0}, pendingInstallAdvertiserIds={1}", config, pendingInstallAdvertiserIds);
                    // Tracking settings and the metrics config are applied only when a config was
                    // loaded, and before onFinish, so work queued after the callback already sees
                    // them.
                    trackingEventHelper.setActiveGroupIds(config.getActiveEventGroups());
                    trackingEventHelper.setEventsEnabled(config.isEventsEnabled());
                    trackingEventHelper.setEventsIntervalSeconds(config.getEventsIntervalSeconds());
                    trackingEventHelper.setReportingId(config.getReportingId());
                    trackingEventHelper.setEventsBatchSize(config.getEventsBatchSize());

                    appMetricsHelper.setConfig(config.getAppMetricsConfig());
                    // The set in the result is a copy, so the caller can hold it while the worker
                    // keeps changing the live set.
                    feedbackWrapper.onFinish(new Pair<PublisherConfiguration, Set<String>>(config,
                            new HashSet<String>(pendingInstallAdvertiserIds)));
                }
            }

        });
    }

    /**
     * Saves only the raw JSON of the configuration, and skips a config that has none. Any failure
     * is logged only, since this method takes no feedback.
     */
    public void postSaveState(final PublisherConfiguration conf) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Saving state...");

                try {
                    if (conf.getConfigJOr() != null) {
                        stateStore.saveConfiguration(conf.getConfigJOr());
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e, "Error saving state");
                }
            }

        });
    }

    @Override
    protected PublisherConfiguration fetchNewConfig(PublisherConfiguration oldConfig) throws Exception {
        // fetchConfig sends installedAdvertiserIds, so the set is refreshed from the old config
        // before the first call to super.fetchNewConfig.
        if (oldConfig != null) {
            checkAdvertisers(oldConfig);
        }
        PublisherConfiguration config = super.fetchNewConfig(oldConfig);
        // check for installed advertisers after configuration update
        // and then update configuration from publisher backend (if running and advertisers changed)
        if (config.isEnabled()) {
            // Checks again against the fresh config. On a mismatch, a second fetch runs with the
            // fresh config as its base and the corrected installed set. Example: the new config
            // lists an installed advertiser that is no longer on the device, so a mismatch is
            // raised and the config is fetched again.
            boolean mismatch = checkAdvertisers(config);
            if (mismatch) {
                config = super.fetchNewConfig(config);
            }
        }

        // Pending installs are dropped in memory and in the store after every fetch that returns,
        // mismatch or not. An exception from either fetch propagates first and leaves them in
        // place.
        if (!pendingInstallAdvertiserIds.isEmpty()) {
            pendingInstallAdvertiserIds.clear();
            stateStore.clearPendingInstallAppIds();
        }
        return config;
    }

    @Override
    protected JSONObject fetchConfig(PublisherConfiguration oldConfig) throws Exception {
        // Builds the request from the old config's timestamp (0 when there is no old config), the
        // optional age-gate flag, test variant and offers type, the store id and the current
        // installed ids.
        long configTimestamp = oldConfig == null ? 0 : oldConfig.getConfigurationTimestamp();

        Boolean hasPassedAgeGate = null;
        // contains is checked first so an unset flag stays null; the false default given to
        // getBoolean is then never the value sent.
        if (getContext().getSharedPreferences(PREF_AGE_GATE, Context.MODE_PRIVATE).contains(PREF_AGE_GATE_KEY))
            hasPassedAgeGate = getContext().getSharedPreferences(PREF_AGE_GATE, Context.MODE_PRIVATE).getBoolean(PREF_AGE_GATE_KEY, false);

        String testVarId = null;
        if (getContext().getSharedPreferences(PREF_TEST_VAR, Context.MODE_PRIVATE).contains(PREF_TEST_VAR_KEY))
            testVarId = getContext().getSharedPreferences(PREF_TEST_VAR, Context.MODE_PRIVATE).getString(PREF_TEST_VAR_KEY, "");

        String storeId = Utils.getStoreId(getContext());

        Publisher.AppOffersType offersType = null;
        // The ANY default is only a fallback inside getString; the key was already confirmed
        // present.
        if (getContext().getSharedPreferences(PREF_OFFERS_TYPE, Context.MODE_PRIVATE).contains(PREF_OFFERS_TYPE_KEY))
            offersType = Publisher.AppOffersType.valueOf(getContext().getSharedPreferences(PREF_OFFERS_TYPE, Context.MODE_PRIVATE).getString(PREF_OFFERS_TYPE_KEY, Publisher.AppOffersType.ANY.toString()));

        return backendCommunication.fetchConfig(installedAdvertiserIds, configTimestamp, false, hasPassedAgeGate, testVarId, offersType, storeId);
    }

    @Override
    protected PublisherConfiguration createConfig(JSONObject configJ, long fetchTimestamp) throws Exception {
        // Builds the configuration from the fetched JSON and stamps it with the fetch time.
        return new PublisherConfiguration(getContext(), configJ, fetchTimestamp);
    }

    /**
     * Runs checkAdvertisers on the executor and reports the mismatch flag with a copy of the
     * pending-install set. An exception from the check goes to onError.
     */
    public void postCheckAdvertisers(final PublisherConfiguration config, final TaskFeedback<Pair<Boolean, Set<String>>> feedback) {
        final HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>> feedbackWrapper = new HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>>(feedback);
        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Checking advertisers...");
                feedbackWrapper.onStart();

                boolean mismatch;
                try {
                    mismatch = checkAdvertisers(config);
                } catch (Exception e) {
                    Logger.error(TAG, e, "Error checking advertisers");
                    feedbackWrapper.onError(e);
                    return;
                }

                Logger.debug(TAG, "Checked advertisers. Found mismatch? {0}", mismatch);
                feedbackWrapper.onFinish(new Pair<Boolean, Set<String>>(mismatch, new HashSet<String>(pendingInstallAdvertiserIds)));
            }

        });
    }

    /**
     * Rebuilds installedAdvertiserIds from the offers of every ad unit and from the config's
     * expired and installed lists, and reports whether the config disagrees with the device.
     * Example: offers [a, b] with only a installed, no expired advertisers, and installed list [c]
     * with c missing give newIds {a} and a mismatch from both a and c.
     */
    protected boolean checkAdvertisers(PublisherConfiguration configuration) {
        Logger.debug(TAG, "Updating advertisers from config: {0}...", configuration);

        List<Advertiser> advs = new ArrayList<Advertiser>(15);
        // Offers from all ad units are merged, so one advertiser can appear in advs more than
        // once.
        for (String key : configuration.getAdUnitsConfig().keySet()) {
            List<Advertiser> offers = configuration.getAdUnitsConfig().get(key).getOffers();
            if (offers != null && !offers.isEmpty()) {
                advs.addAll(offers);
            }
        }
        List<Advertiser> expAdvs = configuration.getExpiredAdvertisers();
        List<Advertiser> instAdvs = configuration.getInstalledAdvertisers();

        boolean mismatch = false;
        // build a set of new installed advertiser ids and find mismatch for pending install apps
        Set<String> newIds = new HashSet<String>(advs.size() + instAdvs.size());
        // An offered advertiser that is installed raises a mismatch. The contains check keeps a
        // duplicate offer from being added again.
        for (Advertiser a : advs) {
            if (Utils.isAppInstalled(getContext(), a.getId())) {
                if (!newIds.contains(a.getId())) {
                    newIds.add(a.getId());
                    mismatch = true;
                }
            }
        }

        // An expired advertiser that is installed is kept in the set and also raises a mismatch.
        for (Advertiser a : expAdvs) {
            if (Utils.isAppInstalled(getContext(), a.getId())) {
                newIds.add(a.getId());
                mismatch = true;
            }
        }

        // A listed installed advertiser that is still present is kept without a mismatch. One that
        // has been removed is left out of the set and raises a mismatch.
        for (Advertiser a : instAdvs) {
            if (Utils.isAppInstalled(getContext(), a.getId())) {
                newIds.add(a.getId());
            } else {
                mismatch = true;
            }
        }

        Logger.debug(TAG, "Updated advertisers old={0} to new={1}. Found config mismatch? {2}",
                installedAdvertiserIds, newIds, mismatch);

        // The field is replaced rather than edited, so a reader sees either the whole old set or
        // the whole new one.
        installedAdvertiserIds = newIds;

        return mismatch;
    }

    /**
     * Starts an offer from a native ad unit. It finds the advertiser when none is passed and
     * records a rewarding click when both config and advertiser allow it. An installed app is
     * launched directly and the call finishes with false. Otherwise a delayed task resolves and
     * opens the click URL. onStart and the direct launch run on the calling thread.
     */
    public void postStartAppOffer(final String appId, final PublisherConfiguration.Advertiser configuration, final AppOfferWithResult appOfferWithResult,
                                  final PublisherConfiguration config, long startAppOfferTimestamp, String adUnitId, final TaskFeedback<Boolean> feedback) {
        Logger.debug(TAG, "Starting local app-offer {0}...", appId);
        // Cleared so that a cancel left over from an earlier offer does not stop this one.
        stopAppOfferRunnable = false;
        feedback.onStart();

        PublisherConfiguration.Advertiser advertiser = configuration;
        final String zoneId = adUnitId;
        boolean isLocalApp = false;
        // Without a passed advertiser the config is searched. A disabled id, or one found neither
        // in an ad unit nor in the installed list, ends with onError and no click is recorded.
        if (advertiser == null) {
            try {
                if (config.getDisabledAdvertisers().contains(appId)) {
                    throw new AppOfferStartException("App offer " + appId + " not allowed");
                }
                advertiser = getAdvertiserConfiguration(appId, config);
                isLocalApp = false;
                if (advertiser == null) {
                    throw new AppOfferStartException("App offer " + appId + " not active");
                }
            } catch (AppOfferStartException e) {
                Logger.error(TAG, e, "Error starting local app-offer {0}", appId);
                feedback.onError(e);
                return;
            }
        }

        // The service source takes precedence: when both strategies are allowed, only the SVC
        // click is saved. A failed save is logged and the offer still goes ahead.
        if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC) &&
                advertiser.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
            try {
                stateStore.saveRewardingClickApp(appId, RewardingClickSource.SVC);
            } catch (Exception e) {
                Logger.error(TAG, e, "Failed to save rewarding click for {0}", appId);
            }
        } else if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK) &&
                advertiser.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
            try {
                stateStore.saveRewardingClickApp(appId, RewardingClickSource.COMMON);
            } catch (Exception e) {
                Logger.error(TAG, e, "Failed to save rewarding click for {0}", appId);
            }
        }

        // An installed app is launched with its custom data, through its start URI or by package.
        // No click URL is resolved and nothing is marked pending, so the result is false.
        if (isLocalApp || Utils.isAppInstalled(getContext(), appId)) {
            try {
                Uri startUri = advertiser.getStartUri();
                if (startUri == null) {
                    Logger.debug(TAG, "Prepared advertiser start with package and data: {0}",
                            advertiser.getCustomData());
                    Utils.openApp(getContext(), appId, "customData=" + advertiser.getCustomData());
                } else {
                    String url = startUri.toString() + "?customData=" + advertiser.getCustomData();
                    Logger.debug(TAG, "Prepared advertiser start URL: {0}", url);
                    // Only ActivityNotFoundException is rethrown, so that it reaches the outer
                    // catch. Other launch failures are printed and the app still counts as opened.
                    try {
                        Utils.openUrl(getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        throw e;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                fireGwOpenEvent(appId, zoneId);
                feedback.onFinish(false);
                return;
            } catch (ActivityNotFoundException e) {
                Logger.warn(TAG, "Cannot open presumingly installed advertiser {0}", appId);
            }
        }

        // The wrapper is used only on the delayed path; the direct launch above calls feedback
        // itself.
        final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);
        final PublisherConfiguration.Advertiser finalAdvertiser = advertiser;

        // check gw timeout for delaying the click txn
        long timeout = 0L;

        // When a game wall ad unit exists, the click waits for whatever is left of its redirecting
        // timeout, counted from startAppOfferTimestamp. The wait is 0 when that time has passed or
        // tutorial redirecting is off. Example: a 3000 ms timeout and a start 1200 ms ago give an
        // 1800 ms delay.
        if (config.getAdUnitsConfig().containsKey("GAMEWALL_AD")) {
            // The unit config is cast to GameWallConfiguration, so another type stored under this
            // key throws ClassCastException on the calling thread.
            GameWallConfiguration gwConfig = (GameWallConfiguration) config.getAdUnitsConfig().get("GAMEWALL_AD").getConfig();
            if (gwConfig != null) {
                long timeoutRemaining = gwConfig.getRedirectingTimeout() - (System.currentTimeMillis() - startAppOfferTimestamp);
                if (timeoutRemaining < 0 || !gwConfig.isTutorialEnabledRedirecting()) {
                    timeoutRemaining = 0L;
                }
                timeout = timeoutRemaining;
            }
        }

        // Kept in a field so that cancelAppOffer can remove it while it is still waiting.
        startAppOfferRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Starting server app-offer {0}...", appId);

                boolean changedToPendingInstall;
                try {
                    changedToPendingInstall = startAppOffer(finalAdvertiser, appId, appOfferWithResult, config, zoneId);
                } catch (AppOfferStartException e) {
                    trackingEventHelper.addPublisherClickUrlFail(finalAdvertiser.getId(),
                            finalAdvertiser.getServingId(), finalAdvertiser.getCampaignId(), e.reason, e.errorCode, e.getMessage(), e.clickUrl, zoneId);
                    postSendEventsToBackEnd(true);

                    Logger.error(TAG, e, "Error starting app-offer {0}", appId);
                    feedbackWrapper.onError(e);
                    return;
                } catch (Exception e) {
                    trackingEventHelper.addPublisherClickUrlFail(finalAdvertiser.getId(),
                            finalAdvertiser.getServingId(), finalAdvertiser.getCampaignId(), "Failed to start app offer", HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), "", zoneId);
                    postSendEventsToBackEnd(true);

                    Logger.error(TAG, e, "Error starting app-offer {0}", appId);
                    feedbackWrapper.onError(e);
                    return;
                }

                Logger.debug(TAG, "Started app-offer: {0}, to pending install: {1}",
                        appId, changedToPendingInstall);
                feedbackWrapper.onFinish(changedToPendingInstall);
            }
        };

        executor.postDelayed(startAppOfferRunnable, timeout);
    }

    /**
     * Starts an offer shown in HTML, with the advertiser passed in. The click task is posted at
     * once, with no game wall delay, and is not stored in startAppOfferRunnable, so cancelAppOffer
     * cannot take it off the queue; only the stop flag can stop it.
     */
    public void postStartAppOffer(final PublisherConfiguration.Advertiser app, final PublisherConfiguration config, String adUnitId, final TaskFeedback<Boolean> feedback) {
        Logger.debug(TAG, "Starting html app-offer {0}...", app.getId());
        // As for a native start, an earlier cancel must not suppress this offer.
        stopAppOfferRunnable = false;
        feedback.onStart();

        final String zoneId = adUnitId;
        boolean isLocalApp = false;
        // A negative priority marks the app as local, which forces the direct launch below even
        // when the package check would fail. If that launch finds no activity, control still falls
        // through to the click path.
        if (app.getPriority() < 0) {
            isLocalApp = true;
        }
        // Same precedence as the native start: the SVC click wins when both strategies are
        // allowed.
        if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC) &&
                app.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
            try {
                stateStore.saveRewardingClickApp(app.getId(), RewardingClickSource.SVC);
            } catch (Exception e) {
                Logger.error(TAG, e, "Failed to save rewarding click for {0}", app.getId());
            }
        } else if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK) &&
                app.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
            try {
                stateStore.saveRewardingClickApp(app.getId(), RewardingClickSource.COMMON);
            } catch (Exception e) {
                Logger.error(TAG, e, "Failed to save rewarding click for {0}", app.getId());
            }
        }

        if (isLocalApp || Utils.isAppInstalled(getContext(), app.getId())) {
            try {
                Uri startUri = app.getStartUri();
                if (startUri == null) {
                    Logger.debug(TAG, "Prepared advertiser start with package and data: {0}",
                            app.getCustomData());
                    Utils.openApp(getContext(), app.getId(), "customData=" + app.getCustomData());
                } else {
                    String url = startUri.toString() + "?customData=" + app.getCustomData();
                    Logger.debug(TAG, "Prepared advertiser start URL: {0}", url);
                    try {
                        Utils.openUrl(getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        throw e;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The open event fired here is the HTML variant of the one on the native path.
                fireGwOpenFromHtmlEvent(app.getId(), zoneId);
                feedback.onFinish(false);
                return;
            } catch (ActivityNotFoundException e) {
                Logger.warn(TAG, "Cannot open presumingly installed advertiser {0}", app.getId());
            }
        }

        final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Starting server app-offer {0}...", app.getId());

                boolean changedToPendingInstall;
                try {
                    // Calls the overload without AppOfferWithResult, so the click resolves with
                    // the default button origin and no position, video or layout details.
                    changedToPendingInstall = startAppOffer(app, app.getId(), config, zoneId);
                } catch (AppOfferStartException e) {
                    trackingEventHelper.addPublisherClickUrlFail(app.getId(),
                            app.getServingId(), app.getCampaignId(), e.reason, e.errorCode, e.getMessage(), e.clickUrl, zoneId);
                    postSendEventsToBackEnd(true);

                    Logger.error(TAG, e, "Error starting app-offer {0}", app.getId());
                    feedbackWrapper.onError(e);
                    return;
                } catch (Exception e) {
                    Logger.error(TAG, e, "Error starting app-offer {0}", app.getId());
                    feedbackWrapper.onError(e);
                    return;
                }

                Logger.debug(TAG, "Started app-offer: {0}, to pending install: {1}",
                        app.getId(), changedToPendingInstall);
                feedbackWrapper.onFinish(changedToPendingInstall);
            }
        });
    }

    /**
     * Convenience overload that passes a null offer result, so origin stays DEFAULT_BTN and the
     * other click details are null.
     */
    protected boolean startAppOffer(PublisherConfiguration.Advertiser advertiser, String appId,
                                    PublisherConfiguration config, String zoneId) throws AppOfferStartException, IOException {
        return startAppOffer(advertiser, appId, null, config, zoneId);
    }

    /**
     * Resolves the advertiser's click URL through the backend and opens it unless a cancel arrived
     * in the meantime. It then marks the app pending install and checks that a store link names
     * the app. It returns true only when appId was newly added to the pending set; a cancel or an
     * already pending id gives false.
     */
    protected boolean startAppOffer(PublisherConfiguration.Advertiser advertiser, String appId,
                                    AppOfferWithResult appOfferWithResult, PublisherConfiguration config, String zoneId) throws AppOfferStartException, IOException {
        URL clickUrl = advertiser.getClickUrl();
        Publisher.AppOfferStartOrigin origin = Publisher.AppOfferStartOrigin.DEFAULT_BTN;

        Pair<Integer, Integer> position = null;
        Boolean isVideoOffered = null;
        GameWallConfiguration.LayoutType layoutType = null;
        GameWallConfiguration.UnitType unitType = null;

        String storeId = Utils.getStoreId(getContext());

        // When given, the offer result supplies the click origin (null keeps the default), the
        // game wall position, the video flag and the layout and unit types for the resolve
        // request.
        if (appOfferWithResult != null) {
            if (appOfferWithResult.getClickOrigin() != null) {
                origin = appOfferWithResult.getClickOrigin();
            }
            position = appOfferWithResult.getGameWallPosition();
            isVideoOffered = appOfferWithResult.isVideoOffered();
            layoutType = appOfferWithResult.getLayoutType();
            unitType = appOfferWithResult.getUnitType();
        }
        // resolve click URL through publisher backend
        String clickUrlString;
        try {
            clickUrlString = backendCommunication.resolveClickUrl(clickUrl, origin.getValue(), config.isAllowApkMarketUri(),
                    isVideoOffered, position, layoutType, unitType,config.isClickResolveEnabled(), false, storeId, zoneId);
        } catch (AppOfferStartException e) {
            Logger.debug(TAG, e, "Failed to resolve click url");
            if (config.isClickResolveEnabled() && e.errorCode > 0 && e.errorCode < 400) {
                trackingEventHelper.addPublisherClickUrlFail(appId,
                        advertiser.getServingId(), advertiser.getCampaignId(),
                        e.reason, e.errorCode, e.getMessage(), e.clickUrl, zoneId);

                clickUrlString = backendCommunication.resolveClickUrl(clickUrl, origin.getValue(), config.isAllowApkMarketUri(),
                        isVideoOffered, position, layoutType, unitType, false, true, storeId, zoneId);
            } else {
                throw e;
            }

        }

        // Checked after the possibly slow resolve. The flag is consumed here so it affects one
        // start only, and nothing is marked pending.
        if (stopAppOfferRunnable) {
            stopAppOfferRunnable = false;
            return false;
        }

        // A failure to open is tracked with code 0 but does not end the method; the app is still
        // marked pending below.
        try {
            Utils.openUrl(getContext(), clickUrlString);
        } catch (Exception e) {
            Logger.error(TAG, e, "Failed to open url");
            trackingEventHelper.addPublisherClickUrlFail(appId,
                    advertiser.getServingId(), advertiser.getCampaignId(),
                    e.getLocalizedMessage(), 0, e.getMessage(), clickUrlString, zoneId);
        }

        // check if will install
        boolean changedToPendingInstall = pendingInstallAdvertiserIds.add(appId);
        // add returns false for an id that is already pending, so the store is written only when
        // the set changed, and then the whole set is saved.
        if (changedToPendingInstall) {
            stateStore.savePendingInstallAppIds(pendingInstallAdvertiserIds);
        }

        // A URL counts as a store link by its scheme prefix or its web host. The prefix test
        // short-circuits, and new URL throws for other custom schemes, which the empty catch
        // absorbs and leaves the flag as it was.
        boolean isMarketUri = false;
        String uriQuery = null;
        try {
            if (clickUrlString.startsWith("market://") || "play.google.com".equals(new URL(clickUrlString).getHost())) {
                isMarketUri = true;
            }
        } catch (Exception e) {
        }

        try {
            if (clickUrlString.startsWith("amzn://") || "www.amazon.com".equals(new URL(clickUrlString).getHost())) {
                isMarketUri = true;
            }
        } catch (Exception e) {
        }

        // If URI parsing fails, the flag is cleared so the package check below is skipped.
        try {
            uriQuery = new URI(clickUrlString).getQuery();
        } catch (Exception e) {
            Logger.error(TAG, e, "Failed to parse final click url: {0}", clickUrlString);
            isMarketUri = false;
        }

        // For a store link that has a query, reports and flushes a failure when the query does not
        // contain appId. Example: query id=com.other for appId com.game is reported, and
        // id=com.game passes. A link without a query is not checked.
        try {
            if (isMarketUri
                    && uriQuery != null
                    && !uriQuery.endsWith(appId)
                    && !uriQuery.contains(appId + "&")
                    && !uriQuery.contains(appId)) {
                Logger.error(TAG, "Missing package id in url {0} for {1}", clickUrlString, appId);

                trackingEventHelper.addPublisherClickUrlFail(appId,
                        advertiser.getServingId(), advertiser.getCampaignId(),
                        "Missing package id in url", HttpURLConnection.HTTP_INTERNAL_ERROR, "Error in final click url", clickUrlString, zoneId);
                postSendEventsToBackEnd(true);
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "Failed to verify final url {0}", clickUrlString);
        }

        return changedToPendingInstall;
    }

    /**
     * Claims one reward from a URI on the calling thread, and only under LOCAL_SYNC; without that
     * strategy the request is cancelled. On success the new signature is committed to the
     * claimed-rewards preferences, so the same data cannot be paid again. Every failure fires a
     * claim-failed event.
     */
    public void postClaimReward(final Uri claimData, final PublisherConfiguration config, final TaskFeedback<Reward> feedback) {
        Logger.debug(TAG, "Claiming reward from URI {0}...", claimData);
        feedback.onStart();

        if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
            Logger.debug(TAG, "Local sync claiming reward not enabled ...");
            feedback.onCancel();
            return;
        }

        Reward reward;
        // Read once up front; its keys are the signatures already paid in earlier runs.
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_CLAIMED_REWARDS, Context.MODE_PRIVATE);
        Map<String, ?> claimedMap = prefs.getAll();
        Map<String, Long> newClaimedMap = new HashMap<String, Long>();
        try {
            reward = claimReward(claimData, config, false, claimedMap, newClaimedMap, RewardStrategy.LOCAL_SYNC);
            fireRewardClaimedEvent(reward, false);
            // Each new signature is committed with its own editor, after the claim event has been
            // queued.
            for (Map.Entry<String, Long> entry : newClaimedMap.entrySet()) {
                prefs.edit().putLong(entry.getKey(), entry.getValue()).commit();
            }
        } catch (ClaimRewardException e) {
            Logger.debug(TAG, e, "Error claiming reward");
            fireRewardClaimedFailEvent(e);
            feedback.onError(e);
            return;
        } catch (JSONException e) {
            String errMsg = "Invalid claim data";
            Logger.debug(TAG, errMsg);
            fireRewardClaimedFailEvent(new ClaimRewardException(errMsg));
            feedback.onCancel();
            return;
        } catch (Exception e) {
            String errMsg = "Unknown error for claim reward " + e.getMessage();
            Logger.error(TAG, e, errMsg);

            fireRewardClaimedFailEvent(new ClaimRewardException(errMsg));
            feedback.onError(e);
            return;
        }

        Logger.debug(TAG, "Claimed reward: {0}", reward);
        feedback.onFinish(reward);
    }

    /**
     * Wraps the single strategy in a list and delegates.
     */
    protected Reward claimReward(Uri claimData, PublisherConfiguration config, boolean returnNullIfUnprotected,
                                 Map<String, ?> claimedMap, Map<String, Long> newClaimedMap, RewardStrategy rewardStrategy) throws SignatureException, JSONException, ClaimRewardException {
        List<RewardStrategy> strategies = new ArrayList<RewardStrategy>();
        strategies.add(rewardStrategy);
        return claimReward(claimData, config, returnNullIfUnprotected, claimedMap, newClaimedMap, strategies);
    }

    /**
     * Reads the claim-data query parameter, Base64-decodes it and parses it with this app's
     * package name. Missing data returns null when returnNullIfUnprotected is set and throws
     * otherwise. Parsed data is then checked against both signature maps before its points are
     * claimed.
     */
    protected Reward claimReward(Uri claimData, PublisherConfiguration config, boolean returnNullIfUnprotected,
                                 Map<String, ?> claimedMap, Map<String, Long> newClaimedMap, List<RewardStrategy> rewardStrategies) throws SignatureException, JSONException, ClaimRewardException {

        Reward reward;
        String dataS = claimData.getQueryParameter("bee7claimdata");

        if (!hasText(dataS)) {
            if (returnNullIfUnprotected) {
                return null;
            }
            throw new ClaimRewardException("No claim data", null);
        } else {
            String dataD = decodeFromBase64(dataS);
            ClaimData data = parseClaimData(dataD);
            Logger.debug(TAG, "{0}", data);

            int points = data.getPoints();
            String appId = data.getAppId();
            boolean filterByMax = data.isFilterByMax();

            String signature = data.getSignature();
            // claimedMap holds signatures persisted by earlier runs and makes the claim an error.
            // newClaimedMap holds those claimed earlier in this run and not yet stored; they
            // return null quietly.
            if (claimedMap.containsKey(signature)) {
                throw new ClaimRewardException("Already claimed data", new Reward(points, appId, 0));
            } else if (newClaimedMap.containsKey(signature)) {
                Logger.debug(TAG, "Already claimed in this session");
                reward = null;
            } else {
                boolean hidden = data.isHidden();

                reward = claimReward(points, appId, config, rewardStrategies, 0, hidden, filterByMax);
                // Recorded only after the claim succeeds, so a claim that throws leaves its
                // signature claimable on a later pass.
                newClaimedMap.put(data.getSignature(), data.getTimestamp());
            }
        }
        return reward;
    }

    /**
     * Single-strategy form used for server and rewarding-click rewards; hidden and filterByMax are
     * both false.
     */
    protected Reward claimReward(int points, String appId,
                                 PublisherConfiguration config, RewardStrategy rewardStrategy, long rewardingClickTs)
            throws ClaimRewardException {
        List<RewardStrategy> strategies = new ArrayList<RewardStrategy>();
        strategies.add(rewardStrategy);
        return claimReward(points, appId, config, strategies, rewardingClickTs, false, false);
    }

    /**
     * Turns points for an app into a Reward after validation. The advertiser is looked up among
     * installed, then active, then expired advertisers. A hidden claim with no advertiser gets a
     * reward built from points alone. A found advertiser must support one of the strategies; its
     * points come from the click formula or are capped, then converted to currency.
     */
    protected Reward claimReward(int points, String appId,
                                 PublisherConfiguration config, List<RewardStrategy> rewardStrategies,
                                 long rewardingClickTs, boolean hidden, boolean filterByMax)
            throws ClaimRewardException {
        Reward reward;

        // Checks run in order, and the first that fails throws with a reward holding the points,
        // the app id and campaign 0. A hidden claim from the dummy app skips the install check.
        if (points <= 0) {
            throw new ClaimRewardException("Invalid claim data", new Reward(points, appId, 0));
        } else if (config.getDisabledAdvertisers().contains(appId)) {
            throw new ClaimRewardException("Advertiser disabled", new Reward(points, appId, 0));
        } else if (hidden && SessionsTracker.DUMMY_APP.equals(appId)) {
            Logger.debug(TAG, "received reward from dummy app");
        } else if (!Utils.isAppInstalled(getContext(), appId)) {
            // The NotInstalled subclass lets prepareRewardingClickRewards and
            // parseClaimDataFromService handle this case apart from other claim errors.
            throw new ClaimRewardNotInstalledException("Advertiser not installed", new Reward(points, appId, 0));
        }

        Advertiser advertiser = null;
        for (Advertiser a : config.getInstalledAdvertisers()) {
            if (a.getId().equals(appId)) {
                advertiser = a;
                break;
            }
        }
        if (advertiser == null) {
            // check active advertisers
            for (String key : config.getAdUnitsConfig().keySet()) {
                for (Advertiser a : config.getAdUnitsConfig().get(key).getOffers()) {
                    if (a.getId().equals(appId)) {
                        if (a.isPendingInstall()) {
                            advertiser = a;
                        } else if (pendingInstallAdvertiserIds != null && pendingInstallAdvertiserIds.contains(appId)) {
                            advertiser = a;
                        } else if (installedAdvertiserIds != null && installedAdvertiserIds.contains(appId)) {
                            advertiser = a;
                        }
                        break;
                    }
                }
            }
        }
        if (advertiser == null) {
            // Expired advertisers are the last place searched.
            for (Advertiser a : config.getExpiredAdvertisers()) {
                if (a.getId().equals(appId)) {
                    advertiser = a;
                    break;
                }
            }
        }

        if (advertiser == null && !hidden) {
            Logger.warn(TAG, "Claiming advertiser not found");
            throw new ClaimRewardException("Advertiser not configured", new Reward(points, appId, 0));
        } else if (advertiser == null && hidden) {
            int vcAmount;
            int maxPointsPerReward;
            Logger.debug(TAG, "Generated first reward for silent connect");
            maxPointsPerReward = config.getMaxPointsPerReward();

            if (!filterByMax && points > maxPointsPerReward) {
                Logger.debug(TAG, "Capping reward {0} to {1}", points, maxPointsPerReward);
                points = maxPointsPerReward;
            }
            vcAmount = (int) (points * config.getExchangeRate());
            if (!filterByMax) {
                if (vcAmount < 1) {
                    vcAmount = 1;
                    points = (int) Math.ceil(vcAmount / config.getExchangeRate());
                }
            } else {
                vcAmount = points;
                points = (int) Math.ceil(vcAmount / config.getExchangeRate());
                if (points < 1) {
                    points = 1;
                }
            }

            reward = new Reward(points, appId, 0);
            reward.setVirtualCurrencyAmount(vcAmount);
            reward.setHidden(hidden);
            reward.setFilterByMax(filterByMax);
        } else {
            // An advertiser that supports none of the requested strategies raises the mismatch
            // subclass. Both storage parsers catch it to keep the pending entry for the other
            // parser.
            if (!advertiser.isAnyRewardStrategySupported(rewardStrategies)) {
                Logger.warn(TAG, "Claiming advertiser reward strategy mismatch.");
                throw new ClaimRewardStrategyMismatchException("Advertiser reward strategy",
                        new Reward(points, appId, advertiser.getCampaignId()));
            }

            boolean receivedCapExceed = false;
            int vcAmount;
            int maxPointsPerReward;
            // For rewarding clicks the points passed in are replaced by the time-based value. A
            // value of 0 returns null instead of throwing, and callers treat that as nothing to
            // pay.
            if (rewardStrategies.contains(RewardStrategy.LOCAL_REWARDING_CLICK)) {
                points = calculateRewardingClickReward(advertiser, rewardingClickTs);
                if (points == 0) {
                    Logger.debug(TAG, "No rewarding click points returned for {0}", appId);
                    return null;
                }
            } else {
                // Other strategies cap at maxPointsPerReward and flag the reward as capped;
                // rewarding clicks are never capped here.
                maxPointsPerReward = config.getMaxPointsPerReward();
                if (points > maxPointsPerReward) {
                    receivedCapExceed = true;
                    Logger.debug(TAG, "Capping reward {0} to {1}", points, maxPointsPerReward);
                    points = maxPointsPerReward;
                }
            }

            // Currency is points times the exchange rate, truncated toward zero. Only the
            // rewarding-click strategies raise a 0 result to 1 and work points back from it.
            // Example: rate 0.25 and 3 points give 0, then 1 currency and ceil(1/0.25) = 4 points.
            vcAmount = (int) (points * config.getExchangeRate());
            if (rewardStrategies.contains(RewardStrategy.LOCAL_REWARDING_CLICK)
                    || rewardStrategies.contains(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
                if (vcAmount < 1) {
                    vcAmount = 1;
                    points = (int)Math.ceil(vcAmount / config.getExchangeRate());
                }
            }

            String adName = advertiser == null ? null : advertiser.getName();
            Map<String, String> adL10nNames = advertiser == null ? null : advertiser.getAssets().getL10nNames();
            String adShortName = advertiser == null ? null : advertiser.getShortName();
            Map<String, String> adL10nShortNames = advertiser == null ? null : advertiser.getAssets().getL10nShortNames();
            String adDescription = advertiser == null ? null : advertiser.getDescription();
            Map<String, String> l10nDescs = advertiser == null ? null : advertiser.getAssets().getL10nDescriptions();
            Map<String, String> l10nIconUrls = advertiser == null ? null : advertiser.getAssets().getSizeIconUrls();

            // This constructor carries the advertiser's display names, localized texts and icon
            // URLs, the cap flag and its campaign id.
            reward = new Reward(points, vcAmount, appId, adName, adL10nNames, adShortName,
                    adL10nShortNames, adDescription, l10nDescs, l10nIconUrls, receivedCapExceed, advertiser.getCampaignId());
        }
        return reward;
    }

    /**
     * Maps the time since a rewarding click to points. It returns 0 when the timestamp is unset or
     * in the future, when the advertiser's max time is not positive, or when the click is younger
     * than the min time; past the max time it returns the max value. Example: min time 10000, max
     * time 60000, values 2 to 12 and 40000 ms elapsed give factor 30000/60000 = 0.5, so
     * (12-2)*0.5+2 = 7 points.
     */
    private int calculateRewardingClickReward(PublisherConfiguration.Advertiser advertiser, long ts) {
        long currentTs = System.currentTimeMillis();
        int res = 0;
        if (ts > 0 && ts < currentTs && advertiser.getClickRewardMaxTime() > 0) {
            long diff = currentTs - ts;
            if (diff < advertiser.getClickRewardMinTime()) {
                return 0;
            } else if (diff > advertiser.getClickRewardMaxTime()) {
                return advertiser.getClickRewardMaxValue();
            } else {
                float factor = 1.0f * (diff - advertiser.getClickRewardMinTime()) /
                        advertiser.getClickRewardMaxTime();
                res = (int) ((advertiser.getClickRewardMaxValue() - advertiser.getClickRewardMinValue()) * factor +
                        advertiser.getClickRewardMinValue());
                Logger.debug(TAG, "Returning {0} points for rewarding click for {1}",
                        res, advertiser.getId());
            }
        }
        return res;
    }

    /**
     * Builds ClaimData from the decoded string and this app's package name; bad JSON or a bad
     * signature surfaces as the declared exceptions.
     */
    protected ClaimData parseClaimData(String dataS) throws JSONException, SignatureException {
        String appId = getContext().getPackageName();
        return new ClaimData(dataS, appId);
    }

    /**
     * Runs the first claim pass on the calling thread: the URI under LOCAL_SYNC, then service
     * entries from the pending-rewards store, then LOCAL_ASYNC entries from it, then common
     * rewarding clicks. Each non-empty batch goes out through onResults as soon as it is found,
     * and the first error ends the chain with onError. The pass then stores new signatures and
     * hands the shared state to postDelayedClaimAllRewards.
     */
    public void postClaimAllRewards(Uri claimData, final PublisherConfiguration config, final boolean useRewardingSvcOnly,
                                    final TaskFeedback<RewardCollection> feedback) {
        Reward reward;
        Collection<Reward> rewards;
        Exception claimError = null;

        feedback.onStart();
        boolean resultsSent = false;

        // claimedMap is a snapshot used by every pass of this run. newClaimedMap gathers the
        // signatures claimed in this and the delayed passes, so an entry met twice is skipped
        // rather than rejected.
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_CLAIMED_REWARDS, Context.MODE_PRIVATE);
        final Map<String, ?> claimedMap = prefs.getAll();
        final Map<String, Long> newClaimedMap = new HashMap<String, Long>();

        // rewardsByStrategy holds the current batch and is cleared for each source. rewardsAll
        // gathers every batch and is passed on, so the final pass can report the total.
        final ArrayList<Reward> rewardsByStrategy = new ArrayList<Reward>(3);
        final ArrayList<Reward> rewardsAll = new ArrayList<Reward>(3);

        // A null URI or a config without LOCAL_SYNC goes straight to the stored sources.
        if (claimData != null && config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {

            Logger.debug(TAG, "Claiming reward from URI {0}...", claimData);
            try {
                reward = claimReward(claimData, config, true, claimedMap, newClaimedMap, RewardStrategy.LOCAL_SYNC);
                if (reward != null) {
                    fireRewardClaimedEvent(reward, false);
                    rewardsByStrategy.clear();
                    rewardsByStrategy.add(reward);
                    rewardsAll.addAll(rewardsByStrategy);
                    // The URI reward is sent as it is, without merging per app.
                    feedback.onResults(new RewardCollection(rewardsByStrategy));
                    resultsSent = true;

                    Logger.debug(TAG, "Claimed reward: {0}", reward);
                }
            } catch (ClaimRewardException e) {
                Logger.debug(TAG, e, "Error claiming reward");
                fireRewardClaimedFailEvent(e);
            } catch (JSONException e) {
                String errMsg = "Invalid claim data";
                Logger.debug(TAG, errMsg);
                fireRewardClaimedFailEvent(new ClaimRewardException(errMsg));
                claimError = e;
            } catch (Exception e) {
                String errMsg = "Unknown error for claim reward " + e.getMessage();
                Logger.error(TAG, e, errMsg);
                fireRewardClaimedFailEvent(new ClaimRewardException(errMsg));
                claimError = e;
            }
        }

        // claim reward service rewards
        if (claimError != null) {
            feedback.onError(claimError);
        } else {
            try {
                // Service entries run before the shared-storage ones. The service parser keeps
                // entries whose advertiser lacks its strategy, so the shared-storage parser can
                // still claim them.
                rewards = parseClaimDataFromService(config, claimedMap, newClaimedMap);
                if (rewards != null && !rewards.isEmpty()) {
                    rewardsByStrategy.clear();
                    rewardsByStrategy.addAll(rewards);
                    rewardsAll.addAll(rewardsByStrategy);

                    feedback.onResults(new RewardCollection(accumulateRewardsPerApp(rewardsByStrategy)));
                    resultsSent = true;
                }
            } catch (ClaimRewardException e) {
                claimError = e;
            }

            // claim rewards from shared storage
            if (claimError != null) {
                feedback.onError(claimError);
            } else {
                try {
                    rewards = parseClaimDataFromSharedStorage(config, claimedMap, newClaimedMap);
                    if (rewards != null && !rewards.isEmpty()) {
                        rewardsByStrategy.clear();
                        rewardsByStrategy.addAll(rewards);
                        rewardsAll.addAll(rewardsByStrategy);
                        feedback.onResults(new RewardCollection(accumulateRewardsPerApp(rewardsByStrategy)));
                        resultsSent = true;
                    }
                } catch (ClaimRewardException e) {
                    claimError = e;
                }

                // handle rewards for rewarding click strategy
                if (claimError != null) {
                    feedback.onError(claimError);
                } else {
                    try {
                        final Collection<Reward> rewardingClickRewards = prepareRewardingClickRewards(config, RewardingClickSource.COMMON);
                        if (rewardingClickRewards != null && !rewardingClickRewards.isEmpty()) {
                            rewardsByStrategy.clear();
                            rewardsByStrategy.addAll(rewardingClickRewards);
                            rewardsAll.addAll(rewardsByStrategy);
                            feedback.onResults(new RewardCollection(accumulateRewardsPerApp(rewardsByStrategy)));
                            resultsSent = true;
                        }
                    } catch (ClaimRewardException e) {
                        claimError = e;
                    }

                    if (claimError != null) {
                        feedback.onError(claimError);
                    } else {
                        // store newly claimed rewards
                        if (!newClaimedMap.isEmpty()) {
                            for (Map.Entry<String, Long> entry : newClaimedMap.entrySet()) {
                                prefs.edit().putLong(entry.getKey(), entry.getValue()).commit();
                            }
                        }

                        // Makes sure the caller gets at least one onResults from this pass, even
                        // when nothing was claimed.
                        if (!resultsSent) {
                            feedback.onResults(new RewardCollection(new ArrayList<Reward>()));
                        }

                        // delayNext true lets the delayed pass schedule one more pass before it
                        // finishes.
                        postDelayedClaimAllRewards(config, prefs, claimedMap, newClaimedMap,
                                rewardsAll, useRewardingSvcOnly, feedback, true);
                    }
                }
            }
        }
    }

    /**
     * Claims every entry of the pending-rewards preferences, whose keys are claim URIs, accepting
     * advertisers with LOCAL_ASYNC or LOCAL_SYNC. It runs only when the config supports both
     * strategies. It returns the claimed rewards, an empty list when the store is empty and null
     * when disabled.
     */
    protected Collection<Reward> parseClaimDataFromSharedStorage(PublisherConfiguration config,
                                                                 Map<String, ?> claimedMap, Map<String, Long> newClaimedMap) throws ClaimRewardException {

        if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_ASYNC) ||
                !config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
            return null;
        }

        Collection<Reward> rewards = new ArrayList<Reward>(3);
        Reward reward;
        Uri uri;
        ClaimRewardException claimError = null;
        // The same file that parseClaimDataFromService reads; the two parsers differ only in the
        // strategies they accept.
        SharedPreferences prefs = getContext().getSharedPreferences("pendingRewards", Context.MODE_PRIVATE);
        Map<String, ?> map = prefs.getAll();
        Set<String> signsToRemove = new HashSet<String>();
        Logger.debug(TAG, "Parsing shared storage for pending rewards: {0}", map);
        if (map != null && map.size() > 0) {
            for (String dataUri : map.keySet()) {
                // Each key is marked for removal before its claim, so an entry that fails is not
                // tried again on a later pass.
                signsToRemove.add(dataUri);
                uri = Uri.parse(dataUri);
                try {
                    List<RewardStrategy> strategies = new ArrayList<RewardStrategy>();
                    strategies.add(RewardStrategy.LOCAL_ASYNC);
                    strategies.add(RewardStrategy.LOCAL_SYNC);
                    reward = claimReward(uri, config, true, claimedMap, newClaimedMap, strategies);
                    if (reward != null) {
                        fireRewardClaimedEvent(reward, false);
                        rewards.add(reward);
                        Logger.debug(TAG, "Claimed reward: {0}", reward);
                    } else {
                        Logger.debug(TAG, "Already claimed");
                    }
                } catch (JSONException e) {
                    String errMsg = "Invalid claim data";
                    Logger.debug(TAG, errMsg);
                    fireRewardClaimedFailEvent(new ClaimRewardException(errMsg));
                } catch (ClaimRewardStrategyMismatchException e) {
                    Logger.debug(TAG, "Reverted from this list because it will be claimed for reward svc");
                    signsToRemove.remove(dataUri);
                } catch (ClaimRewardException e) {
                    String errMsg = "Canceled claiming reward - claim error";
                    Logger.debug(TAG, errMsg);
                    fireRewardClaimedFailEvent(e);
                } catch (Exception e) {
                    String errMsg = "Unknown error for claim reward " + e.getMessage();
                    Logger.error(TAG, e, errMsg);
                    fireRewardClaimedFailEvent(new ClaimRewardException(errMsg));
                }
            }

            // All removals go out in one commit after the loop.
            Editor editor = prefs.edit();
            for (String key : signsToRemove) {
                editor.remove(key);
            }
            editor.commit();

            if (claimError != null) {
                throw claimError;
            }
        }

        return rewards;
    }

    /**
     * Fetches per-app point totals from the backend under SERVER_ASYNC and claims each. An app
     * that fails to claim fires a failure event and is skipped. Any other exception, including a
     * failed fetch, is logged and gives null, as do a disabled strategy and an empty response.
     */
    protected Collection<Reward> getServerRewards(PublisherConfiguration config) throws ClaimRewardException {
        Collection<Reward> rewards = null;

        if (!config.isRewardStrategySupported(RewardStrategy.SERVER_ASYNC)) {
            return null;
        }

        try {
            String storeId = Utils.getStoreId(getContext());

            Map<String, Integer> serverRewards = backendCommunication.fetchServerRewards(false, storeId);
            if (serverRewards != null && !serverRewards.isEmpty()) {
                Reward reward;
                rewards = new ArrayList<Reward>();
                for (Map.Entry<String, Integer> entry : serverRewards.entrySet()) {
                    try {
                        // Server rewards have no signature, so nothing from them goes into the
                        // claimed map.
                        reward = claimReward(entry.getValue(), entry.getKey(), config, RewardStrategy.SERVER_ASYNC, 0);
                        fireRewardClaimedEvent(reward, false);
                        rewards.add(reward);
                    } catch (ClaimRewardException e) {
                        Logger.error(TAG, e, "Failed to claim server reward");
                        fireRewardClaimedFailEvent(e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to fetch server rewards: {0}", e.getMessage());
            rewards = null;
        }

        return rewards;
    }

    /**
     * Turns stored rewarding clicks of one source into rewards when LOCAL_REWARDING_CLICK is
     * supported. Claim events are marked as coming from the rewarding service for the SVC source.
     * All loaded apps are removed from the store afterward, whether they were paid or not.
     */
    protected Collection<Reward> prepareRewardingClickRewards(PublisherConfiguration config,
                                                              RewardingClickSource source) throws ClaimRewardException {
        Collection<Reward> rewards = null;

        if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
            return null;
        }

        try {
            Map<String, String> lastStartedApps = stateStore.loadRewardingClickApps(source);

            if (lastStartedApps != null && !lastStartedApps.isEmpty()) {
                Reward reward;
                rewards = new ArrayList<Reward>();
                for (Map.Entry<String, String> entry : lastStartedApps.entrySet()) {
                    // Each stored value is the click time as a decimal string. A value that is not
                    // a number is caught by the outer handler, so the whole batch returns null and
                    // no app is removed.
                    long ts = Long.parseLong(entry.getValue());
                    try {
                        // The 1 is only a placeholder; claimReward replaces it with the value
                        // computed from the click time.
                        reward = claimReward(1, entry.getKey(), config, RewardStrategy.LOCAL_REWARDING_CLICK, ts);
                        if (reward != null) {
                            if (source == RewardingClickSource.SVC) {
                                fireRewardClaimedEvent(reward, true);
                            } else {
                                fireRewardClaimedEvent(reward, false);
                            }
                            rewards.add(reward);
                        }
                    } catch (ClaimRewardNotInstalledException e) {
                        Logger.debug(TAG, "Failed to claim click reward because advertiser is not installed.");
                    } catch (ClaimRewardException e) {
                        Logger.debug(TAG, "Failed to claim click reward: " + e.toString());
                        fireRewardClaimedFailEvent(e);
                    }
                }

                stateStore.removeRewardingClickApps(lastStartedApps.keySet(), source);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to prepare rewarding click rewards: {0}", e.getMessage());
            rewards = null;
        }

        return rewards;
    }

    /**
     * Claims pending-rewards entries under LOCAL_REWARDING_CLICK_SVC. Entries are removed after
     * the attempt, except those with a strategy mismatch, which are kept for the shared-storage
     * parser. All filterByMax rewards then collapse into the single one with the most points,
     * while the others pass through unchanged.
     */
    protected Collection<Reward> parseClaimDataFromService(PublisherConfiguration config, Map<String, ?> claimedMap,
                                                           Map<String, Long> newClaimedMap) throws ClaimRewardException {
        if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
            return null;
        }

        Collection<Reward> rewards = new ArrayList<Reward>(3);
        Reward reward;
        Uri uri;
        ClaimRewardException claimError = null;
        SharedPreferences prefs = getContext().getSharedPreferences("pendingRewards", Context.MODE_PRIVATE);
        Map<String, ?> map = prefs.getAll();
        Set<String> signsToRemove = new HashSet<String>();
        Set<String> appsToRemove = new HashSet<String>();
        Logger.debug(TAG, "Parsing shared storage for pending rewards: {0}", map);
        if (map != null && map.size() > 0) {
            for (String dataUri : map.keySet()) {
                uri = Uri.parse(dataUri);
                signsToRemove.add(dataUri);
                try {
                    reward = claimReward(uri, config, true, claimedMap, newClaimedMap,
                            RewardStrategy.LOCAL_REWARDING_CLICK_SVC);
                    if (reward != null) {
                        fireRewardClaimedEvent(reward, false);
                        rewards.add(reward);
                        Logger.debug(TAG, "Claimed reward: {0}", reward);

                        // Removing the paid app from the SVC click store keeps the delayed
                        // rewarding-click fallback from paying the same app again.
                        appsToRemove.add(reward.getAppId());
                    } else {
                        Logger.debug(TAG, "Already claimed");
                    }
                } catch (JSONException e) {
                    String errMsg = "Invalid claim data";
                    Logger.debug(TAG, errMsg);
                    fireRewardClaimedFailEvent(new ClaimRewardException(errMsg));
                } catch (ClaimRewardNotInstalledException e) {
                    String errMsg = "Canceled claiming reward - app not installed";
                    Logger.debug(TAG, errMsg);
                    fireRewardClaimedFailEvent(e);
                } catch (ClaimRewardStrategyMismatchException e) {
                    Logger.debug(TAG, "Reverted from this list because it will be claimed for local_async");
                    signsToRemove.remove(dataUri);//preserved for local_async
                } catch (ClaimRewardException e) {
                    String errMsg = "Canceled claiming reward - claim error";
                    Logger.debug(TAG, errMsg);
                    fireRewardClaimedFailEvent(e);
                } catch (Exception e) {
                    String errMsg = "Unknown error for claim reward " + e.getMessage();
                    Logger.error(TAG, e, errMsg);
                    fireRewardClaimedFailEvent(new ClaimRewardException(errMsg));
                }
            }

            Editor editor = prefs.edit();
            for (String key : signsToRemove) {
                editor.remove(key);
            }
            editor.commit();

            // Runs after the commit; appsToRemove holds only the apps paid in this call.
            stateStore.removeRewardingClickApps(appsToRemove, RewardingClickSource.SVC);
            if (claimError != null) {
                throw claimError;
            }
        }

        // Example: plain reward A and filterByMax rewards B with 5 points and C with 8 return [A,
        // C]. On equal points the first one seen is kept.
        if (rewards != null && !rewards.isEmpty()) {
            Collection<Reward> retRewards = new ArrayList<Reward>(3);
            Reward tmpReward = null;
            for (Reward r : rewards) {
                if (r.isFilterByMax()) {
                    if (tmpReward != null) {
                        if (tmpReward.getBee7Points() < r.getBee7Points()) {
                            tmpReward = r;
                        }
                    } else {
                        tmpReward = r;
                    }
                } else {
                    retRewards.add(r);
                }
            }
            if (tmpReward != null) {
                retRewards.add(tmpReward);
            }

            rewards = retRewards;
        }

        return rewards;
    }

    /**
     * Merges rewards per app id by summing points and currency into a copy of the first reward seen
     * for that app; the given rewards stay as they are. All hidden rewards, whatever their app id,
     * are folded into the first hidden reward, which is keyed by its own app id.
     */
    private Collection<Reward> accumulateRewardsPerApp(Collection<Reward> rewards) {
        HashMap<String, Reward> rewardMap = new HashMap<String, Reward>(5);
        String key = null;
        // Example: app1 10, app1 5 and app2 3 give app1 15 and app2 3. A plain reward whose app id
        // matches the hidden entry's key is merged into that entry too.
        for (Reward value : rewards) {
            if (value.isHidden()) {
                if (hasText(key)) {
                    Reward val = rewardMap.get(key);
                    val.addRewardAmount(value.getBee7Points(), value.getVirtualCurrencyAmount());
                } else {
                    key = value.getAppId();
                    rewardMap.put(value.getAppId(), new Reward(value));
                }
            } else {
                if (rewardMap.containsKey(value.getAppId())) {
                    Reward val = rewardMap.get(value.getAppId());
                    val.addRewardAmount(value.getBee7Points(), value.getVirtualCurrencyAmount());
                } else {
                    rewardMap.put(value.getAppId(), new Reward(value));
                }
            }
        }
        // values() is a view in HashMap order, not in input order.
        return rewardMap.values();
    }

    /**
     * Asks the backend to clear device state for the vendor key and id, and finishes with an empty
     * string. onStart is called on the calling thread, and only an IOException is reported as an
     * error.
     */
    public void postClearDeviceState(final String vendorKey, final String vendorId,
                                     final TaskFeedback<String> feedback) {
        final HandlerTaskFeedbackWrapper<String> feedbackWrapper = new HandlerTaskFeedbackWrapper<String>(feedback);
        feedback.onStart();
        executor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String storeId = Utils.getStoreId(getContext());

                    backendCommunication.clearDeviceState(vendorKey, vendorId, false, storeId);
                    feedbackWrapper.onFinish("");
                } catch (IOException e) {
                    feedbackWrapper.onError(e);
                }
            }

        });
    }

    /**
     * Schedules a later claim pass that claims service entries, handles the SVC rewarding clicks,
     * claims server rewards, then saves new signatures and prunes old ones. When nothing has been
     * claimed in any pass it cancels. Otherwise delayNext schedules one more pass, and without it
     * the per-app total is sent.
     */
    public void postDelayedClaimAllRewards(final PublisherConfiguration config, final SharedPreferences prefs,
                                           final Map<String, ?> claimedMap, final Map<String, Long> newClaimedMap, final ArrayList<Reward> rewardsAll,
                                           final boolean useRewardingSvcOnly, final TaskFeedback<RewardCollection> feedback, final boolean delayNext) {

        long delay = 100;
        if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
            // The service timeout is multiplied by 1000, so it is taken in seconds, plus one
            // second. Example: a 5 s timeout gives a 6000 ms delay; without the strategy the delay
            // is 100 ms.
            delay = (config.getRewardingSvcTimeout() + 1) * 1000;
            Logger.debug(TAG, "Delayed claim all rewards: " + delay);
        }

        final ArrayList<Reward> rewardsByStrategy = new ArrayList<Reward>(3);
        final HandlerTaskFeedbackWrapper<RewardCollection> feedbackWrapper = new HandlerTaskFeedbackWrapper<RewardCollection>(feedback);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Collection<Reward> rewards;
                ClaimRewardException claimError = null;

                // claim reward service rewards
                try {
                    rewards = parseClaimDataFromService(config, claimedMap, newClaimedMap);
                    if (rewards != null && !rewards.isEmpty()) {
                        rewardsByStrategy.clear();
                        rewardsByStrategy.addAll(rewards);
                        rewardsAll.addAll(rewardsByStrategy);

                        feedbackWrapper.onResults(new RewardCollection(accumulateRewardsPerApp(rewardsByStrategy)));
                    }
                } catch (ClaimRewardException e) {
                    claimError = e;
                }

                // handle rewards for rewarding click strategy
                if (claimError != null) {
                    feedbackWrapper.onError(claimError);
                } else {
                    // With useRewardingSvcOnly, SVC clicks the service never paid are discarded
                    // unpaid. Otherwise they are paid by the click-time formula.
                    if (useRewardingSvcOnly) {
                        Logger.debug(TAG, "No fallback for rewarding svc claim");

                        try {
                            Map<String, String> lstAppsMap = stateStore.loadRewardingClickApps(RewardingClickSource.SVC);
                            stateStore.removeRewardingClickApps(lstAppsMap.keySet(), RewardingClickSource.SVC);
                        } catch (Exception e) {
                            Logger.error(TAG, e, "Failed to clean up rewarding click svc apps");
                        }
                    } else {
                        Logger.debug(TAG, "Fallback for rewarding svc claim");

                        try {
                            final Collection<Reward> rewardingClickRewards = prepareRewardingClickRewards(config, RewardingClickSource.SVC);
                            if (rewardingClickRewards != null && !rewardingClickRewards.isEmpty()) {
                                rewardsByStrategy.clear();
                                rewardsByStrategy.addAll(rewardingClickRewards);
                                rewardsAll.addAll(rewardsByStrategy);

                                feedbackWrapper.onResults(new RewardCollection(accumulateRewardsPerApp(rewardsByStrategy)));
                            }
                        } catch (ClaimRewardException e) {
                            claimError = e;
                        }

                        if (claimError != null) {
                            feedbackWrapper.onError(claimError);
                            return;
                        }
                    }

                    // claim server rewards
                    try {
                        rewards = getServerRewards(config);
                        if (rewards != null && !rewards.isEmpty()) {
                            rewardsByStrategy.clear();
                            rewardsByStrategy.addAll(rewards);
                            rewardsAll.addAll(rewardsByStrategy);
                            // Server rewards are sent without merging per app.
                            feedbackWrapper.onResults(new RewardCollection(rewardsByStrategy));
                        }
                    } catch (ClaimRewardException e) {
                        claimError = e;
                    }

                    if (claimError != null) {
                        feedbackWrapper.onError(claimError);
                    } else {
                        // update and notify claimed rewards
                        if (!newClaimedMap.isEmpty()) {
                            for (Map.Entry<String, Long> entry : newClaimedMap.entrySet()) {
                                prefs.edit().putLong(entry.getKey(), entry.getValue()).commit();
                            }
                        }

                        // Signatures older than ten refresh intervals are deleted. Example: a 3600
                        // s interval deletes entries older than 36,000,000 ms (ten hours). Only
                        // the first pass's snapshot is scanned, so signatures added in this run
                        // are never pruned here.
                        long ts = System.currentTimeMillis();
                        ts = ts - (config.getRefreshIntervalSeconds() * 1000 * 10);

                        if (!claimedMap.isEmpty()) {
                            for (Map.Entry<String, ?> entry : claimedMap.entrySet()) {
                                // Values are cast to Long, which matches what this class writes
                                // with putLong.
                                Long lts = (Long) entry.getValue();
                                if (ts > lts.longValue()) {
                                    prefs.edit().remove(entry.getKey()).commit();
                                }
                            }
                        }

                        if (rewardsAll == null || rewardsAll.isEmpty()) {
                            feedbackWrapper.onCancel();
                        } else {
                            if (delayNext) {
                                postDelayedClaimAllRewards(config, prefs, claimedMap, newClaimedMap,
                                        rewardsAll, useRewardingSvcOnly, feedback, false);
                            } else {
                                // The final result merges every batch of every pass per app, so
                                // amounts already sent through onResults appear again in this
                                // total.
                                RewardCollection accumulatedRewards = new RewardCollection(accumulateRewardsPerApp(rewardsAll));
                                feedbackWrapper.onFinish(accumulatedRewards);
                            }
                        }
                    }
                }
            }
        };
        executor.postDelayed(runnable, delay);

    }

    /**
     * On the executor, builds a map of requested details for the advertiser ids the config asks
     * about and sends it with the config timestamp. Only STATE is filled, and only for installed
     * apps, so uninstalled ids are left out. The map is sent even when empty. A disabled config or
     * a query without entries sends nothing.
     */
    public void postQueryAdvertisers(final PublisherConfiguration config) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Query advertisers ...");

                if (config == null || !config.isEnabled()) {
                    Logger.debug(TAG, "Query advertisers aborted");
                } else if (config.getAdvertisersQuery() == null ||
                        !config.getAdvertisersQuery().isEnabled() ||
                        config.getAdvertisersQuery().getAdvertisers() == null ||
                        config.getAdvertisersQuery().getAdvertisers().isEmpty()) {
                    Logger.debug(TAG, "Query advertisers aborted, no entries");
                } else {
                    Map<String, Map<AdvertisersQuery.QueryAdvertiserFields, String>> data = new HashMap<String, Map<AdvertisersQuery.QueryAdvertiserFields, String>>();
                    try {
                        List<String> advIds = config.getAdvertisersQuery().getAdvertisers();
                        List<AdvertisersQuery.QueryAdvertiserFields> det = config.getAdvertisersQuery().getDetails();

                        for (String id : advIds) {
                            for (AdvertisersQuery.QueryAdvertiserFields f : det) {
                                // The switch has only a STATE case; other requested fields add
                                // nothing.
                                switch (f) {
                                    case STATE:
                                        if (Utils.isAppInstalled(getContext(), id)) {
                                            Logger.debug(TAG, "Found installed advertiser " + id);
                                            if (data.containsKey(id)) {
                                                data.get(id).put(f, "installed");
                                            } else {
                                                Map<AdvertisersQuery.QueryAdvertiserFields, String> dd = new HashMap<AdvertisersQuery.QueryAdvertiserFields, String>();
                                                dd.put(f, "installed");
                                                data.put(id, dd);
                                            }
                                        }
                                        break;
                                }
                            }
                        }

                        String storeId = Utils.getStoreId(getContext());

                        backendCommunication.sendQueriedAdvertisers(data, config.getConfigurationTimestamp(), false, storeId);

                    } catch (Exception e) {
                        Logger.error(TAG, e, "Error querying advertisers");
                        return;
                    }

                    Logger.debug(TAG, "Query advertisers done");
                }
            }
        });
    }

    /**
     * Sends app metrics only when the publisher is enabled and the monitor state is
     * CONTEXT_ENABLED. It refreshes the helper's config, lets the helper check the app list
     * through the backend, then prepares data since the last recorded send and uploads it.
     */
    public void postAppMetrics(final PublisherConfiguration config) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "postAppMetrics");
                if (config == null || !config.isEnabled()) {
                    Logger.debug(TAG, "postAppMetrics: publisher not enabled");
                } else {
                    AppMetricsConfig cfg = config.getAppMetricsConfig();
                    if (cfg == null || !cfg.getMonitorState().equals(AppMetricsConfig.MonitorState.CONTEXT_ENABLED)) {
                        Logger.debug(TAG, "postAppMetrics: disabled");
                    } else {
                        try {
                            appMetricsHelper.setConfig(cfg);

                            appMetricsHelper.checkAppList(backendCommunication);

                            // 0 is passed when no send has been recorded yet.
                            long lastSentTs = 0;
                            if (getContext().getSharedPreferences(PREF_SESSION_TRACKING_CONF, Context.MODE_PRIVATE).contains("lastSentTS"))
                                lastSentTs = getContext().getSharedPreferences(PREF_SESSION_TRACKING_CONF, Context.MODE_PRIVATE)
                                        .getLong("lastSentTS", lastSentTs);

                            Map<String, Result> data = appMetricsHelper.prepareContextData(lastSentTs);

                            if (data != null && !data.isEmpty()) {
                                backendCommunication.sendAppMetricsResults(data, false, Utils.getStoreId(getContext()));

                                // lastSentTS moves only after a non-empty upload succeeds, so a
                                // failed upload is prepared again from the same time on the next
                                // call.
                                getContext().getSharedPreferences(PREF_SESSION_TRACKING_CONF, Context.MODE_PRIVATE)
                                        .edit().putLong("lastSentTS", System.currentTimeMillis()).commit();
                            }
                        } catch (Exception e) {
                            Logger.debug(TAG, e, "Failed to process postAppMetrics");
                        }
                    }
                }

            }
        });
    }

    /**
     * Reports conversions for pending-install apps that are now installed and not yet reported.
     * Keys of the tracking-service preferences are the app ids already sent. Only ids still in the
     * pending set count, and fetchNewConfig empties that set.
     */
    public void postTrackConversions() {
        executor.post(new Runnable() {

            @Override
            public void run() {
                if (!pendingInstallAdvertiserIds.isEmpty()) {
                    Set<String> toTrack = new HashSet<String>();
                    Set<String> tracked = new HashSet<String>();

                    Map<String, ?> trackedM = getContext().getSharedPreferences("bee7TrackingServiceConf", Context.MODE_PRIVATE).getAll();
                    if (trackedM != null && !trackedM.isEmpty()) {
                        tracked = trackedM.keySet();
                    }


                    for (String appId : pendingInstallAdvertiserIds) {
                        if (Utils.isAppInstalled(getContext(), appId) && !tracked.contains(appId)) {
                            toTrack.add(appId);
                        }
                    }

                    if (!toTrack.isEmpty()) {
                        try {
                            String storeId = Utils.getStoreId(getContext());

                            // Apps are marked as sent only after the whole batch succeeds; a
                            // failed send leaves them all for a later call.
                            backendCommunication.sendConversionsInfo(toTrack, "", false, storeId);
                            for (String tapp : toTrack) {
                                getContext().getSharedPreferences("bee7TrackingServiceConf", Context.MODE_PRIVATE)
                                        .edit().putBoolean(tapp, true).commit();

                                Logger.debug(TAG, "Tracked conversion for: " + tapp);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e, "Failed to send tracked conversions");
                        }

                    }
                }
            }

        });
    }

    /**
     * Sends one impression per offer backed by an AppOfferImpl with a known advertiser, using its
     * game wall position, a video marker when video was offered and the time since the config
     * timestamp. Offers of other types are skipped. Nothing is queued for a null or empty list.
     */
    public void postAppOffersImpression(final List<AppOfferWithResult> offers, final String adUnitId, final PublisherConfiguration config) {
        if (offers != null && offers.size() > 0) {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    for (AppOfferWithResult offerWithResult : offers) {
                        if (offerWithResult != null && offerWithResult.getAppOffer() != null) {
                            final String appId = offerWithResult.getAppOffer().getId();
                            // The game wall position, layout type and unit type are read without
                            // null checks, so every offer reaching here needs all three set.
                            final int positionX = offerWithResult.getGameWallPosition().first;
                            final int positionY = offerWithResult.getGameWallPosition().second;
                            String videoButtonImpression = "";
                            if (offerWithResult.isVideoOffered()) {
                                videoButtonImpression = "video";
                            }
                            long timeOffset = System.currentTimeMillis() - config.getConfigurationTimestamp();

                            if (offerWithResult.getAppOffer() instanceof AppOfferImpl) {
                                Advertiser advertiser = ((AppOfferImpl) offerWithResult.getAppOffer()).getConfiguration();
                                if (advertiser == null) {
                                    // The offer's own advertiser is preferred; the config lookup
                                    // is only the fallback.
                                    advertiser = getAdvertiserConfiguration(appId, config);
                                }
                                if (advertiser == null) {
                                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                                } else {
                                    fireImpressionEvent(appId, positionX, positionY, timeOffset, advertiser.getServingId(), advertiser.getCampaignId(), videoButtonImpression,
                                            offerWithResult.getLayoutType().ordinal(), offerWithResult.getUnitType().ordinal(),
                                            offerWithResult.getAppOffer().getScore(), offerWithResult.getAppOffer().getAdjScore(),
                                            offerWithResult.getAppOffer().getImpCnt(), offerWithResult.getAppOffer().getImpProb(), adUnitId);
                                }
                            }
                        }
                    }
                }
            });
        } else {
            Logger.debug(TAG, "Impressions data not provided");
        }
    }

    /**
     * Looks up the advertiser on the executor and fires the watched event with its serving and
     * campaign ids; an unknown app is only logged.
     */
    public void postVideoWatchedEvent(final String appId, final int watchedProgress, final long rewardGiven,
                                      final PublisherConfiguration config, final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    fireVideoWatchedEvent(appId, watchedProgress, rewardGiven, advertiser.getServingId(), advertiser.getCampaignId(), adUnitId);
                }
            }
        });
    }

    /**
     * Finds an advertiser by id in the active ad-unit offers, then in the installed advertisers;
     * expired ones are not searched. The break ends only one ad unit's scan, so when several units
     * list the id, the last one scanned wins.
     */
    public Advertiser getAdvertiserConfiguration(String appId, PublisherConfiguration config) {
        Advertiser advertiser = null;
        for (String key : config.getAdUnitsConfig().keySet()) {
            for (Advertiser entry : config.getAdUnitsConfig().get(key).getOffers()) {
                if (appId.equals(entry.getId())) {
                    advertiser = entry;
                    break;
                }
            }
        }

        if (advertiser == null) {
            for (Advertiser entry : config.getInstalledAdvertisers()) {
                if (appId.equals(entry.getId())) {
                    advertiser = entry;
                    break;
                }
            }
        }
        return advertiser;
    }

    /**
     * Takes serving and campaign ids resolved by the caller, so no advertiser lookup happens here.
     */
    public void fireVideoWatchedEvent(final String appId, final int watchedProgress, final long rewardGiven, final String servingId, final long campaignId, final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addVideoWatchedEvent(appId, watchedProgress, rewardGiven, adUnitId, servingId, campaignId);
            }
        });
    }

    /**
     * Same lookup as the other video events; an app without a configured advertiser gets no start
     * event.
     */
    public void fireVideoStartEvent(final String appId, final PublisherConfiguration config, final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    trackingEventHelper.addVideoStartEvent(appId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }

    /**
     * fromRwdClickSvc marks rewards paid from the SVC rewarding-click source.
     */
    public void fireRewardClaimedEvent(final Reward reward, final boolean fromRwdClickSvc) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherRewardClaimed(reward, fromRwdClickSvc);
            }
        });
    }

    /**
     * Passes along the reward attached to the exception and its message.
     */
    public void fireRewardClaimedFailEvent(final ClaimRewardException ex) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherRewardClaimedFail(ex.getReward(), ex.getMessage());
            }
        });
    }

    public void fireRewardingServiceFailEvent(final String err) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherServiceFail(err);
            }
        });
    }

    public void fireRewardingServiceCreateFailEvent(final String err) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherServiceCreateFail(err);
            }
        });
    }

    /**
     * Older impression form with one position value and no scoring data.
     */
    public void fireImpressionEvent(final String advertiserId, final long position, final long timeOffset, final String servingId, final long campaignId, final String videoButtonImpression) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherImpression(advertiserId, position, timeOffset, servingId, campaignId, videoButtonImpression);
            }
        });
    }

    /**
     * Wraps the impression probability and count as a JSON string, keyed by advertiser id, holding
     * "probabilities" and "counts" arrays of {"impression": value}, and sends it as the event
     * data. A JSON failure is logged and drops the event.
     */
    public void fireImpressionEvent(final String advertiserId, final int positionX, final int positionY,
                                    final long timeOffset, final String servingId, final long campaignId,
                                    final String videoButtonImpression, final int layoutType, final int unitType, final double score, final double adjScore,
                                    final int impCnt, final double impProb, final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataJ = new JSONObject();
                    JSONObject dDetailsJ = new JSONObject();
                    JSONObject vJ1 = new JSONObject();
                    vJ1.put("impression", impProb);
                    JSONArray vJs = new JSONArray();
                    vJs.put(vJ1);
                    dDetailsJ.put("probabilities", vJs);
                    vJ1 = new JSONObject();
                    vJ1.put("impression", impCnt);
                    vJs = new JSONArray();
                    vJs.put(vJ1);
                    dDetailsJ.put("counts", vJs);
                    dataJ.put(advertiserId, dDetailsJ);

                    String data = dataJ.toString();

                    trackingEventHelper.addPublisherImpression(advertiserId, positionX, positionY, timeOffset, servingId,
                            campaignId, videoButtonImpression, layoutType, unitType, score, adjScore, data, adUnitId);

                } catch (Exception e) {
                    Logger.debug(TAG, e, "Failed to add publisher impression");
                }
            }
        });
    }

    public void fireGwButtonImpressionEvent(final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherGWButtonImpression(adUnitId);
            }
        });
    }

    public void fireGwImpressionEvent(final String adName, final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherGWImpression(adName, adUnitId);
            }
        });
    }

    public void fireGwCloseImpressionEvent(final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherGWCloseImpression(adUnitId);
            }
        });
    }

    public void fireAppImpressionEvent() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherAppImpression();
            }
        });
    }

    /**
     * Fired on the native start path after an installed app is launched directly.
     */
    public void fireGwOpenEvent(final String advertiserId, final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherGWOpen(advertiserId, adUnitId);
            }
        });
    }

    /**
     * The HTML-start counterpart of fireGwOpenEvent.
     */
    public void fireGwOpenFromHtmlEvent(final String advertiserId, final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherGWOpenFromHtml(advertiserId, adUnitId);
            }
        });
    }

    /**
     * A start time of 0 means the session start was never marked; the event is then logged as an
     * error and not queued.
     */
    public void fireAppSessionEvent(final long startTime, final long endTime) {
        if (startTime == 0L) {
            Logger.error(TAG, "Failed to fire app session event because start was not marked.");
        } else {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    trackingEventHelper.addPublisherAppSession(startTime, endTime);
                }
            });
        }
    }

    public void fireAdvertiserAppSessionEvent(final String advertiserId, final long startTime, final long endTime) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addPublisherAdvertiserAppSession(advertiserId, startTime, endTime);
            }
        });
    }

    /**
     * Reports a Google Play services failure at most once every five days. It sends directly
     * through a separate backend client with an "unknown" advertising id, and only when the
     * device is online.
     */
    @Override
    protected void reportGMSFailure(int errCode) {
        long lastTS = getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).getLong("LAST_EVENT_TS", 0);
        // Example: a report four days ago sends nothing; no stored time, or five days or more,
        // lets a new report through.
        if (lastTS <= 0 || System.currentTimeMillis() - lastTS >= 5 * DateUtils.DAY_IN_MILLIS) {
            String advId = "unknown";
            String appVersion = "";
            try {
                appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to get app version" + e.getMessage());
            }

            if (isOnline(getContext())) {
                // Connection type is 2 on broadband and 1 otherwise.
                int connectionType = (isBroadbandNetwork(getContext()) ? 2 : 1);
                TrackingEvent te = new TrackingEvent(connectionType, Utils.isRooted(),
                        System.currentTimeMillis(), AbstractConfiguration.EventsGroup.GMS.toString(),
                        TrackingEventHelper.EventType.CLIENT_GMS_FAILED.toString(), Utils.getPlatform(), advId, getContext().getPackageName(), "", "", "", "",
                        getContext().getPackageName(), appVersion,
                        AbstractBackendCommunication.SDK_VERSION, Build.VERSION.RELEASE, Build.MODEL, String.valueOf(errCode), "", 0l, 0l, "", "", 0l, -1, -1, -1, -1, "");
                // The current time serves as the sequence number of this one-off event.
                te.setSequenceNumber(System.currentTimeMillis());
                ArrayList<TrackingEvent> tes = new ArrayList<TrackingEvent>(1);
                tes.add(te);

                // A separate client built with the unknown id and opt-out false; it does not
                // depend on backendCommunication.
                PublisherBackendCommunication pbc = new PublisherBackendCommunication(getContext(), getApiKey(),
                        advId, USER_AGENT, false);
                pbc.setPlatform(this.platform);
                pbc.setProxyEnabled(isProxyEnabled());
                pbc.setTestVendorId(getTestVendorId());
                try {
                    String storeId = Utils.getStoreId(getContext());

                    pbc.sendTrackingEvents(tes, advId, TrackingEventHelper.AppType.PUBLISHER.toString(), false, storeId);
                    // The timestamp is saved only after a successful send, so an offline or failed
                    // attempt is tried again on the next failure.
                    getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).edit().putLong("LAST_EVENT_TS", System.currentTimeMillis()).commit();
                } catch (Exception e) {
                    Logger.error(TAG, e, "Failed to send gms failed event");
                }
            }

        }
    }

    @Override
    public String getUserAgent() {
        // Appends the publisher SDK tag and version to the base agent.
        return USER_AGENT + " Bee7Publisher/" + AbstractBackendCommunication.SDK_VERSION;
    }

    /**
     * Removes a waiting native click task and sets the stop flag, which also stops a task that is
     * already resolving its URL. The next postStartAppOffer clears the flag. Nothing happens when
     * no native offer has been started yet, even for an HTML offer.
     */
    public void cancelAppOffer() {
        if (startAppOfferRunnable != null) {
            stopAppOfferRunnable = true;
            executor.removeCallbacks(startAppOfferRunnable);
        }
    }

    /**
     * Fires the failure event only for a configured advertiser; existingAdapterFail is passed
     * through unchanged.
     */
    public void fireVideoFailedEvent(final String appId, final String errorInfo,
                                     final PublisherConfiguration config, final String adUnitId, final boolean existingAdapterFail) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    trackingEventHelper.addVideoFailedEvent(appId, errorInfo, adUnitId, existingAdapterFail, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }

    /**
     * Sends the mute state for a configured advertiser; an unknown app is only logged.
     */
    public void fireVideoMuteEvent(final String appId, final boolean state, final PublisherConfiguration config, final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    trackingEventHelper.addVideoMuteEvent(appId, state, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }

    /**
     * Looks up the advertiser on the executor before adding the fullscreen event.
     */
    public void fireVideoFullscreenEvent(final String appId, final PublisherConfiguration config, final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    trackingEventHelper.addVideoFullscreenEvent(appId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }

    /**
     * Replay events need a configured advertiser, like the other video events.
     */
    public void fireVideoReplayEvent(final String appId, final String adUnitId, final PublisherConfiguration config) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    trackingEventHelper.addVideoReplayEvent(appId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }

    /**
     * Needs no advertiser; the three ints are passed straight to the tracking helper.
     */
    public void fireBannerNotificationEvent(final int bannerType, final int layoutType, final int clicked) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addBannerNotificationEvent(bannerType, layoutType, clicked);
            }
        });
    }

    /**
     * Close event for a configured advertiser; an unknown app is only logged.
     */
    public void fireVideoClosedEvent(final String appId, final String adUnitId, final PublisherConfiguration config) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    trackingEventHelper.addVideoClosedEvent(appId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }

    /**
     * Carries the playback progress along with the advertiser's serving and campaign ids.
     */
    public void fireVideoPausedEvent(final String appId, final String adUnitId, final PublisherConfiguration config, final int progress) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    trackingEventHelper.addVideoPausedEvent(appId, adUnitId, advertiser.getServingId(),
                            advertiser.getCampaignId(), progress);
                }
            }
        });
    }

    /**
     * Load requests are per ad unit and need no advertiser lookup.
     */
    public void fireVideoAdUnitLoadRequest(final String adUnitId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addVideoAdUnitLoadRequest(adUnitId);
            }
        });
    }

    /**
     * Whole-view completion for a configured advertiser.
     */
    public void fireVideoAdViewCompleted(final String appId, final String adUnitId, final PublisherConfiguration config) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    trackingEventHelper.addVideoAdUnitViewCompleted(appId, adUnitId, advertiser.getServingId(),
                            advertiser.getCampaignId());
                }
            }
        });
    }

    /**
     * Per-part completion; part is passed through unchanged.
     */
    public void fireVideoAdPartViewCompleted(final String appId, final String adUnitId, final int part, final PublisherConfiguration config) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(appId, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
                } else {
                    trackingEventHelper.addVideoAdUnitPartViewCompleted(appId, adUnitId, part,
                            advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }

    /**
     * Delegates straight to the backend client on the calling thread, so start must have created
     * it first.
     */
    public void forceRefresheUrls() {
        backendCommunication.forceRefresheUrls();
    }

}
