/*
 * Runs the advertiser side of the SDK on top of the generic worker: it loads and saves the
 * rewarded session and rejection status, fetches configuration from the backend, claims rewards by
 * handing the publisher app an encoded claim URL, and queues tracking events. Most public post
 * methods wrap their work in a Runnable on the inherited executor, so those steps run one after
 * another off the caller's thread. init must run before start and before any post method, because
 * it creates the state store that the tasks use. start creates the backend communication that
 * fetchConfig needs. The rejected flag is shared between the executor task that loads it and
 * callers of isRejected.
 */
package com.cybeto.sdk.advertiser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractWorker;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Binds the generic worker to AdvertiserConfiguration and supplies the advertiser-specific
 * database, state store, backend calls and reward claiming.
 */
final class AdvertiserWorker extends AbstractWorker<AdvertiserConfiguration> {

    private static final String THREAD_NAME = "AdvertiserWorker";

    /**
     * Name of the SharedPreferences file that stores the time of the last GMS failure event that
     * was sent successfully, which reportGMSFailure uses to limit how often it sends.
     */
    private static final String PREF_GMS_EVENT = "bee7gmsevent";


    private AdvertiserStateStore stateStore;
    /**
     * Volatile because it is written inside an executor task in postLoadState and read by
     * isRejected from whatever thread calls it.
     */
    private volatile boolean rejected;
    private AdvertiserBackendCommunication backendCommunication;

    public void init() {
        Logger.debug(TAG, "Init...");

        // One database instance is shared by the state store and the base class, and both are
        // registered before super.init runs.
        AdvertiserDatabase db = new AdvertiserDatabase(getContext(), getApiKey());
        stateStore = new AdvertiserStateStore(db);

        setDatabase(db);
        setStateStore(stateStore);

        super.init(THREAD_NAME);
    }

    public void start() {
        Logger.debug(TAG, "Starting...");

        // Built from the current settings, so changes to the test vendor id, platform or proxy
        // after start are not applied here; it must be registered before super.start.
        backendCommunication = new AdvertiserBackendCommunication(getContext(), getApiKey(), getUserAgent(), isAdvertisingOptOut());
        backendCommunication.setTestVendorId(getTestVendorId());
        backendCommunication.setPlatform(platform);
        backendCommunication.setProxyEnabled(isProxyEnabled());
        setBackendCommunication(backendCommunication);

        super.start();

        // Runs only after super.start returns and tags tracking events with this app's package
        // name as the advertiser id.
        trackingEventHelper.setAdvertiserId(getContext().getPackageName());

        Logger.debug(TAG, "Started");
    }

    /**
     * Load current advertiser session state
     *
     * @param feedback Feedback to receive loaded session
     */
    public void postLoadState(final TaskFeedback<Pair<RewardedSession, AdvertiserConfiguration>> feedback) {
        final HandlerTaskFeedbackWrapper<Pair<RewardedSession, AdvertiserConfiguration>> feedbackWrapper = new HandlerTaskFeedbackWrapper<>(feedback);
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Loading state...");
                feedbackWrapper.onStart();
                try {
                    // The rejected status is read first; if that read throws, the error is
                    // reported and neither the session nor the config is loaded.
                    rejected = stateStore.loadRejectedStatus();
                } catch (Exception e) {
                    Logger.error(TAG, e, "Error loading rejected status");
                    feedbackWrapper.onError(e);
                    return;
                }
                // A rejected app gets onCancel rather than onFinish, and its session and config
                // are not loaded.
                if (rejected) {
                    Logger.warn(TAG, "Loading state canceled: rejected");
                    feedbackWrapper.onCancel();
                } else {
                    RewardedSession session;
                    AdvertiserConfiguration config;
                    try {
                        session = stateStore.loadSession();
                        config = loadConfig();
                    } catch (Exception e) {
                        Logger.error(TAG, e, "Error loading state");
                        feedbackWrapper.onError(e);
                        return;
                    }
                    Logger.debug(TAG, "Loaded state: session={0}, config={1}", session, config);
                    // Without a stored config the caller receives null instead of a pair, and the
                    // tracking helper keeps its earlier settings.
                    if (config == null) {
                        feedbackWrapper.onFinish(null);
                    } else {
                        // The config's event settings reach the tracking helper before onFinish,
                        // so events queued after the callback already use them.
                        trackingEventHelper.setActiveGroupIds(config.getActiveEventGroups());
                        trackingEventHelper.setEventsEnabled(config.isEventsEnabled());
                        trackingEventHelper.setEventsIntervalSeconds(config.getEventsIntervalSeconds());
                        trackingEventHelper.setReportingId(config.getReportingId());
                        trackingEventHelper.setEventsBatchSize(config.getEventsBatchSize());

                        feedbackWrapper.onFinish(new Pair<>(session, config));
                    }
                }
            }
        });
    }

    /**
     * Save advertiser session
     */
    public void postSaveSession(RewardedSession rewardedSession) {
        // No reward and campaign id 0, so a failed save posts no reward-fail event.
        postSaveSession(rewardedSession, null, 0);
    }

    /**
     * Save advertiser session; if saving fails and a reward is given, a reward earn fail event is posted
     */
    public void postSaveSession(RewardedSession rewardedSession, Reward reward, long campaignId) {
        // The session and reward objects are built on the caller's thread before the task is
        // posted.
        final RewardedSession session = new RewardedSession(rewardedSession);
        final Reward sessionReward = reward != null ?
                new Reward(reward.getBee7Points(), reward.getAppId(), campaignId)
                : null ;
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Saving session {0}...", session);
                try {
                    stateStore.saveSession(session);
                } catch (Exception e) {
                    String errorMsg = "Failed to save session: ";
                    // The fail event carries only the fixed message prefix as its reason; the
                    // exception goes to the log and is never passed to a caller.
                    if (reward != null) {
                        postRewardEarnFailEvent(sessionReward, errorMsg, campaignId);
                    }

                    Logger.error(TAG, e, "{0}", errorMsg);
                    return;
                }
                Logger.debug(TAG, "Saved session");
            }
        });
    }

    /**
     * A backend rejection is stored as the persisted rejected status and the method returns null
     * instead of throwing; other exceptions propagate. The rejected field itself is refreshed only
     * on the next postLoadState.
     */
    protected AdvertiserConfiguration fetchNewConfig(AdvertiserConfiguration oldConfig) throws Exception {
        AdvertiserConfiguration configuration;
        try {
            configuration = super.fetchNewConfig(oldConfig);
        } catch (AdvertiserBackendCommunication.RejectedException e) {
            Logger.debug(TAG, "Rejected by backend");
            stateStore.saveRejectedStatus(true);
            configuration = null;
        }
        return configuration;
    }

    protected JSONObject fetchConfig(AdvertiserConfiguration config) throws Exception {
        // With no earlier config the timestamp sent is 0.
        long oldTimestamp = config == null ? 0 : config.getConfigurationTimestamp();
        String storeId = Utils.getStoreId(getContext());
        return backendCommunication.fetchConfig(getAdvertisingId(), oldTimestamp, false, storeId);
    }

    protected AdvertiserConfiguration createConfig(JSONObject configJson, long configurationTimestamp) throws Exception {
        return new AdvertiserConfiguration(getContext(), configJson, configurationTimestamp);
    }

    @Override
    public String getAdvertisingId() {
        return super.getAdvertisingId();
    }

    /**
     * Attempts to claim reward via inter-app broadcast and opening publisher app.
     */
    public void postClaimReward(final int points, final AdvertiserConfiguration.Publisher publisher,
                                final AbstractConfiguration.RewardStrategy rewardStrategy, final TaskFeedback<Void> feedback) {
        final HandlerTaskFeedbackWrapper<Void> feedbackWrapper = new HandlerTaskFeedbackWrapper<>(feedback);
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Claiming reward in publisher {0} with points {1}...", publisher.getId(), points);
                feedbackWrapper.onStart();
                try {
                    // onFinish is reached only when claimReward returns normally; any exception,
                    // including ActivityNotFoundException, goes to onError.
                    claimReward(points, publisher, rewardStrategy);
                } catch (Exception e) {
                    Logger.error(TAG, e, "Error claiming reward");
                    feedbackWrapper.onError(e);
                    return;
                }
                Logger.debug(TAG, "Claimed reward");
                feedbackWrapper.onFinish(null);
            }
        });
    }

    protected void claimReward(int points, AdvertiserConfiguration.Publisher publisher,
                               AbstractConfiguration.RewardStrategy rewardStrategy) throws ActivityNotFoundException {
        ClaimData claimData = prepareClaimData(points, publisher.getId());
        String claimDataS = claimData.toJson().toString();
        String claimDataE = Utils.encodeToBase64(claimDataS);
        String urlParameters = "?bee7claimdata=" + claimDataE;
        String url = (publisher.getStartUri() == null) ?
                publisher.getId() + "://publisher" + urlParameters
                : publisher.getStartUri() + urlParameters;

        // The URL is built for every strategy, but only the two LOCAL_ strategies use it;
        // SERVER_ASYNC and LOCAL_REWARDING_CLICK only log.
        switch (rewardStrategy) {
            case LOCAL_ASYNC:
            case LOCAL_SYNC: {
                Logger.debug(TAG, "Prepared publisher broadcast URL: {0}", url);
                // String.compareTo compares lexicographically: "1.2" is greater than "1.1.6" and
                // gets the broadcast, while "1.1.10" compares lower because '1' < '6', so it gets
                // none.
                if (publisher.getLv().compareTo("1.1.6") > 0)
                    Utils.sendRewardBroadcast(getContext(), url, publisher.getId());
                // When the publisher has a start URI, a failure to open it is only logged.
                // Otherwise openApp is called outside any try, so its exceptions reach
                // postClaimReward's catch.
                if (publisher.getStartUri() != null) {
                    try {
                        Utils.openUrl(getContext(), url);
                    } catch (Exception e) {
                        Logger.error(TAG, e, "Failed to open url.");
                    }
                } else {
                    Utils.openApp(getContext(), publisher.getId(), "");
                }
                break;
            }
            case SERVER_ASYNC: {
                Logger.debug(TAG, "Claiming local reward with server async configuration");
                break;
            }
            case LOCAL_REWARDING_CLICK: {
                Logger.debug(TAG, "Claiming with local rewarding click");
                break;
            }
        }
    }

    protected ClaimData prepareClaimData(int points, String publisherId) {
        // The claim is labeled with this app's own package name as the app id.
        String appId = getContext().getPackageName();
        return new ClaimData(appId, publisherId, points);
    }

    public void postRewardEarnFailEvent(final Reward reward, final String reason, final long campaignId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                // Added on the executor, so the event is queued in order with saves and loads
                // posted earlier.
                trackingEventHelper.addAdvertiserRewardEarnFail(reward, reason, campaignId);
            }
        });
    }

    public void postRewardEarnEvent(final Reward reward, final long campaignId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addAdvertiserRewardEarn(reward, campaignId);
            }
        });
    }

    public void postAppSessionEvent(final String pubAppId, final long startTime, final long endTime) {
        // A start time of 0 means the session start was never recorded. This check runs on the
        // caller's thread and nothing is posted.
        if (startTime == 0) {
            Logger.error(TAG, "Failed to fire app session event because start was not marked.");
            return;
        }

        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addAdvertiserAppSession(pubAppId, startTime, endTime);
            }
        });
    }

    /**
     * Returns true if advertiser app was rejected by the backend
     */
    public boolean isRejected() {
        // False until postLoadState has loaded the stored status; it later changes only through
        // another postLoadState.
        return rejected;
    }

    @Override
    public String getUserAgent() {
        // Appends the advertiser tag and the SDK version to the base user agent.
        return USER_AGENT + " Bee7Advertiser/" + AbstractBackendCommunication.SDK_VERSION;
    }

    /**
     * Runs on the calling thread and makes its own network call. The timestamp is saved only after
     * a successful send, so a failed or offline attempt is tried again on the next call.
     */
    protected void reportGMSFailure(int errorCode) {
        SharedPreferences preferences = getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE);

        long lastEventTs = preferences.getLong("LAST_EVENT_TS", 0);
        //retry every 5 days
        final long retryInterval = 5 * DateUtils.DAY_IN_MILLIS;
        // A stored value of 0 means no event has been sent yet, so the interval check is skipped.
        // If the last send was 3 days ago, 3 days is less than 5 days and the method returns.
        if (lastEventTs > 0) {
            if (System.currentTimeMillis() - lastEventTs < retryInterval)
                return;
        }

        // A fixed "unknown" is sent instead of getAdvertisingId().
        String advertisingId = "unknown";
        String appVersionName = "";
        try {
            // If the package lookup fails, the version name stays empty and the event is still
            // sent.
            appVersionName = (getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0)).versionName;
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to get app version" + e.getMessage());
        }

        String pkg = getContext().getPackageName();
        // When offline nothing is sent and the timestamp is not touched.
        if (Utils.isOnline(getContext())) {
            // Network type 2 means broadband, and 1 is used for any other online connection.
            int networkTypeId = Utils.isBroadbandNetwork(getContext()) ? 2 : 1;
            TrackingEvent te = new TrackingEvent(networkTypeId, Utils.isRooted(),
                    System.currentTimeMillis(), AbstractConfiguration.EventsGroup.GMS.toString(),
                    TrackingEventHelper.EventType.CLIENT_GMS_FAILED.toString(),
                    Utils.getPlatform(), advertisingId, "", pkg, "", "", "", pkg, appVersionName,
                    AbstractBackendCommunication.SDK_VERSION, Build.VERSION.RELEASE, Build.MODEL, String.valueOf(errorCode), "", 0L, 0L, "", "", 0L, -1, -1, -1, -1, ""
            );
            // The current time is used as the sequence number, since this event does not go
            // through the tracking helper.
            te.setSequenceNumber(System.currentTimeMillis());

            ArrayList<TrackingEvent> tes =
                    new ArrayList<>(1);
            tes.add(te);
            // A separate instance with opt-out false is used, and proxy, platform and test vendor
            // id are not set on it.
            AdvertiserBackendCommunication abc = new AdvertiserBackendCommunication(getContext(), getApiKey(), getUserAgent(), false);
            try {
                abc.sendTrackingEvents(tes, advertisingId, TrackingEventHelper.AppType.ADVERTISER.toString(), false, Utils.getStoreId(getContext()));
                // commit writes synchronously, so the timestamp is stored before the method
                // returns.
                getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).edit()
                        .putLong("LAST_EVENT_TS", System.currentTimeMillis())
                        .commit();
            } catch (Exception e) {
                Logger.error(TAG, e, "Failed to send gms failed event");
            }
        }
    }
}
