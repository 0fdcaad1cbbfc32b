package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.AbstractConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The advertiser configuration that the backend sends: the publishers that reward this app. */
public class AdvertiserConfiguration extends AbstractConfiguration {

    /**
     * Keeps the backend's order; a later entry with the same id replaces the earlier one but keeps
     * its first position.
     */
    private final Map<String, Publisher> publishers = new LinkedHashMap<String, Publisher>();

    public AdvertiserConfiguration(Context context, JSONObject configJ, long fetchTimestamp) {
        super(configJ, fetchTimestamp);
        JSONArray a = configJ.optJSONArray("publishers");
        // A missing "publishers" array leaves the map empty.
        for (int i = 0; a != null && i < a.length(); i++) {
            Publisher p = new Publisher(a.optJSONObject(i));
            publishers.put(p.getId(), p);
        }
    }

    /** Publishers by app id. */
    public Map<String, Publisher> getPublishers() {
        // The map itself, not a copy: changes to it show in this configuration.
        return publishers;
    }

    /** A publisher app that rewards this advertiser app. */
    public static class Publisher {
        private final JSONObject j;

        public Publisher(JSONObject j) {
            this.j = j;
        }

        public String getId() {
            // A missing id reads as "".
            return j.optString("id");
        }

        /** URI that opens the publisher app; null when it has none. */
        public String getStartUri() {
            // An empty "startUri" is treated the same as a missing one.
            String s = j.optString("startUri", "");
            return s.isEmpty() ? null : s;
        }

        /** Version of the publisher's SDK, "" when unknown. */
        public String getLv() {
            return j.optString("lv", "");
        }
    }
}
