package com.cybeto.sdk.common;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings common to the publisher and advertiser configurations, read from the backend's JSON
 * (kept as given, so it can be stored and read back).
 */
public abstract class AbstractConfiguration {

    /** How an advertiser app's reward reaches the publisher app. */
    public enum RewardStrategy {
        LOCAL_SYNC, LOCAL_ASYNC, SERVER_ASYNC, LOCAL_REWARDING_CLICK, LOCAL_REWARDING_CLICK_SVC
    }

    /** Groups of tracking events that the backend can switch on or off. */
    public enum EventsGroup {
        GMS, PUBLISHER, ADVERTISER, VIDEO, REWARD
    }

    /**
     * One hour.
     */
    public static final long DEFAULT_REFRESH_INTERVAL_SECONDS = 3600;

    protected final JSONObject configJ;
    private final long fetchTimestamp;

    protected AbstractConfiguration(JSONObject configJ, long fetchTimestamp) {
        this.configJ = configJ;
        this.fetchTimestamp = fetchTimestamp;
    }

    /** Active event group names; empty means all groups are active. */
    public Set<String> getActiveEventGroups() {
        // A missing "eventGroups" gives an empty set, meaning all groups are active.
        return stringSet(configJ.optJSONArray("eventGroups"));
    }

    public boolean isEventsEnabled() {
        return configJ.optBoolean("eventsEnabled", true);
    }

    public int getEventsIntervalSeconds() {
        // Defaults: 60 s between sends and 20 events per batch.
        return configJ.optInt("eventsInterval", 60);
    }

    public String getReportingId() {
        return configJ.optString("reportingId", "");
    }

    public int getEventsBatchSize() {
        return configJ.optInt("eventsBatchSize", 20);
    }

    /** The backend's timestamp of this configuration (ms); the fetch time when it sent none. */
    public long getConfigurationTimestamp() {
        // Stored configurations are loaded with fetchTimestamp 0, so they report 0 when "ts" is
        // missing.
        return configJ.optLong("ts", fetchTimestamp);
    }

    public long getRefreshIntervalSeconds() {
        return configJ.optLong("refreshInterval", DEFAULT_REFRESH_INTERVAL_SECONDS);
    }

    public JSONObject getConfigJOr() {
        // The backend's JSON itself, not a copy; this is what gets stored and read back.
        return configJ;
    }

    protected static Set<String> stringSet(JSONArray a) {
        Set<String> res = new HashSet<String>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                // Duplicate names collapse into one.
                res.add(a.optString(i));
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [ts=" + getConfigurationTimestamp() + "]";
    }
}
