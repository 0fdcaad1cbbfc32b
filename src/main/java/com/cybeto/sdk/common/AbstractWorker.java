/*
 * Common machinery of a worker. init creates a HandlerThread and the Handler executor on which
 * configuration fetches and event sends run. start begins the periodic sending, and
 * postRefreshConfig fetches a configuration, applies its event settings and restarts the send
 * timer. Subclasses supply fetchConfig, createConfig and reportGMSFailure and set the database,
 * state store and backend client. setContext must come before init, and init before start or any
 * post call, because executor is null until init has run. Without a backend client, sends leave
 * the events queued.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Base of the publisher and advertiser workers: a worker thread, the stored state, the backend
 * client, configuration fetches and batched tracking events.
 */
public abstract class AbstractWorker<C extends AbstractConfiguration> {

    /**
     * Named after the concrete worker class.
     */
    protected final String TAG = this.getClass().getName();
    protected static final String USER_AGENT = "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";

    private static final String PREF_ADVERTISING = "bee7Advertising";
    /** Google Play services' "service missing" code: this build has no Play services advertising id. */
    private static final int GMS_SERVICE_MISSING = 1;

    /**
     * Read once when the worker is constructed.
     */
    protected String platform = Utils.getPlatform();
    protected Handler executor;
    protected TrackingEventHelper trackingEventHelper;

    private Context context;
    private String apiKey;
    private AbstractDatabase database;
    private AbstractStateStore stateStore;
    private AbstractBackendCommunication backendCommunication;
    private HandlerThread thread;

    private final Runnable sendEventsRunnable = new Runnable() {
        @Override
        public void run() {
            sendEvents(true);
            // The next run follows after the helper's current interval, at least 1 s: an interval
            // of 0 gives 1,000 ms.
            executor.postDelayed(this, Math.max(1, trackingEventHelper.getEventsIntervalSeconds()) * 1000L);
        }
    };

    public void setContext(Context context) {
        // Only the application context is kept, so the worker does not hold an Activity.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    /** A random id made once per install, since there is no Play services advertising id. */
    public String getAdvertisingId() {
        String id = context.getSharedPreferences(PREF_ADVERTISING, Context.MODE_PRIVATE).getString("id", null);
        // Made on first use and committed synchronously, so every later call returns the same id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            context.getSharedPreferences(PREF_ADVERTISING, Context.MODE_PRIVATE).edit().putString("id", id).commit();
        }
        return id;
    }

    public boolean isAdvertisingOptOut() {
        return false;
    }

    public String getTestVendorId() {
        return null;
    }

    public boolean isProxyEnabled() {
        return false;
    }

    public String getUserAgent() {
        return USER_AGENT;
    }

    protected void setDatabase(AbstractDatabase database) {
        this.database = database;
    }

    protected void setStateStore(AbstractStateStore stateStore) {
        this.stateStore = stateStore;
    }

    protected void setBackendCommunication(AbstractBackendCommunication backendCommunication) {
        this.backendCommunication = backendCommunication;
    }

    /**
     * Needs the context already set, since TrackingEventHelper is built with it.
     */
    protected void init(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        executor = new Handler(thread.getLooper());
        trackingEventHelper = new TrackingEventHelper(context);
    }

    /** Starts the periodic event sending and reports the missing Play services advertising id. */
    public void start() {
        trackingEventHelper.setAdvertisingId(getAdvertisingId());
        // The first send waits the helper's interval unclamped; later runs use at least 1 s.
        executor.postDelayed(sendEventsRunnable, trackingEventHelper.getEventsIntervalSeconds() * 1000L);
        executor.post(new Runnable() {
            @Override
            public void run() {
                // Reported once on the worker thread.
                reportGMSFailure(GMS_SERVICE_MISSING);
            }
        });
    }

    /** Configuration from the backend; the old one when the backend has nothing newer. */
    protected C fetchNewConfig(C oldConfig) throws Exception {
        // Null means the backend had nothing newer. With no old configuration, that is an error.
        JSONObject configJ = fetchConfig(oldConfig);
        if (configJ == null) {
            if (oldConfig == null) {
                throw new java.io.IOException("Backend sent no configuration");
            }
            return oldConfig;
        }
        // The fetch time is now, used as the timestamp when the backend sends no "ts".
        return createConfig(configJ, System.currentTimeMillis());
    }

    protected abstract JSONObject fetchConfig(C oldConfig) throws Exception;

    protected abstract C createConfig(JSONObject configJ, long fetchTimestamp) throws Exception;

    protected abstract void reportGMSFailure(int errorCode);

    /** The stored configuration, or null. */
    protected C loadConfig() throws Exception {
        JSONObject configJ = stateStore.loadConfiguration();
        // A fetch time of 0 is passed, so a stored configuration without "ts" reports timestamp 0.
        return configJ == null ? null : createConfig(configJ, 0);
    }

    /**
     * Fetches the configuration on the worker thread and applies its event settings (the next
     * batch goes out one events interval later); the feedback gets it on the main thread, or is
     * cancelled when there is none (a rejected advertiser).
     */
    public void postRefreshConfig(final C oldConfig, TaskFeedback<C> feedback) {
        final HandlerTaskFeedbackWrapper<C> feedbackWrapper = new HandlerTaskFeedbackWrapper<C>(feedback);
        executor.post(new Runnable() {
            @Override
            public void run() {
                feedbackWrapper.onStart();
                C config;
                try {
                    config = fetchNewConfig(oldConfig);
                    // A null here cancels the refresh without touching the event settings.
                    if (config == null) {
                        feedbackWrapper.onCancel();
                        return;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e, "Failed to fetch configuration");
                    feedbackWrapper.onError(e);
                    return;
                }
                // The settings are applied on the worker thread before the feedback gets the
                // configuration.
                trackingEventHelper.setActiveGroupIds(config.getActiveEventGroups());
                trackingEventHelper.setEventsEnabled(config.isEventsEnabled());
                trackingEventHelper.setEventsIntervalSeconds(config.getEventsIntervalSeconds());
                trackingEventHelper.setReportingId(config.getReportingId());
                trackingEventHelper.setEventsBatchSize(config.getEventsBatchSize());
                // Restarts the timer, so the next batch waits a full interval of the new
                // configuration.
                executor.removeCallbacks(sendEventsRunnable);
                executor.postDelayed(sendEventsRunnable, Math.max(1, config.getEventsIntervalSeconds()) * 1000L);
                feedbackWrapper.onFinish(config);
            }
        });
    }

    /** Sends queued events: all of them when forced, else only full batches. */
    public void postSendEventsToBackEnd(final boolean force) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                sendEvents(force);
            }
        });
    }

    private void sendEvents(boolean force) {
        // With no backend client set, the events stay queued.
        if (backendCommunication == null) {
            return;
        }
        int batch = Math.max(1, trackingEventHelper.getEventsBatchSize());
        // Example: with a batch size of 20 and 45 queued events, an unforced send sends 20 and 20
        // and leaves 5; a forced send also sends the last 5.
        while (trackingEventHelper.size() >= (force ? 1 : batch)) {
            List<TrackingEvent> events = trackingEventHelper.takeEvents(batch);
            try {
                backendCommunication.sendTrackingEvents(events, getAdvertisingId(),
                        trackingEventHelper.getAppType().toString(), false, Utils.getStoreId(context));
            } catch (Exception e) {
                Logger.warn(TAG, "Failed to send {0} events: {1}", events.size(), e.getMessage());
                // A failed batch is put back and the loop stops, so the remaining events wait for
                // the next run instead of retrying at once.
                trackingEventHelper.putBack(events);
                return;
            }
        }
    }
}
