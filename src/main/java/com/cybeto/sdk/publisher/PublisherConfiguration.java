/*
 * Parses the publisher configuration JSON into ad units, advertiser lists and typed settings. The
 * constructor walks the "adUnits", "installedAdvertisers" and "expiredAdvertisers" parts once and
 * keeps the resulting objects. Every other getter reads the kept JSON again on each call, so it
 * may return a new object each time. Advertiser, VideoAdUnitConfig and AppMetricsConfig replace a
 * null JSON object with an empty one, so their getters fall back to their defaults. The static
 * helpers turn a missing array or object into an empty list or map rather than null.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.net.Uri;

import com.cybeto.sdk.common.AbstractConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The publisher configuration that the backend sends: ad units with their offers, rewarding rules and tracking. */
public class PublisherConfiguration extends AbstractConfiguration {

    /**
     * A LinkedHashMap keeps the units in the order that keys() yields them, so callers that
     * iterate over getAdUnitsConfig() see that order.
     */
    private final Map<String, AdUnitHolder> adUnits = new LinkedHashMap<String, AdUnitHolder>();
    private final List<Advertiser> installedAdvertisers;
    private final List<Advertiser> expiredAdvertisers;

    public PublisherConfiguration(Context context, JSONObject configJ, long fetchTimestamp) {
        super(configJ, fetchTimestamp);
        JSONObject units = configJ.optJSONObject("adUnits");
        if (units != null) {
            for (Iterator<String> it = units.keys(); it.hasNext(); ) {
                String id = it.next();
                // Each unit id maps to a holder that parses the unit's offers and its settings at
                // once, inside this constructor.
                adUnits.put(id, new AdUnitHolder(units.optJSONObject(id)));
            }
        }
        // Both lists are built once here, and their getters return these same lists, so a change
        // made by a caller shows up in later calls.
        installedAdvertisers = advertisers(configJ.optJSONArray("installedAdvertisers"));
        expiredAdvertisers = advertisers(configJ.optJSONArray("expiredAdvertisers"));
    }

    /**
     * A null array gives an empty list. An element that is not an object becomes an Advertiser
     * with empty JSON, so [{"id":"a"}, 5] gives two advertisers and the second one has the id "".
     */
    static List<Advertiser> advertisers(JSONArray a) {
        List<Advertiser> res = new ArrayList<Advertiser>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                res.add(new Advertiser(a.optJSONObject(i)));
            }
        }
        return res;
    }

    /**
     * A null object gives an empty map. optString turns non-string values into text, so {"64": 3}
     * maps "64" to "3".
     */
    static Map<String, String> stringMap(JSONObject j) {
        Map<String, String> res = new HashMap<String, String>();
        if (j != null) {
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                res.put(k, j.optString(k));
            }
        }
        return res;
    }

    public boolean isEnabled() {
        return configJ.optBoolean("enabled", false);
    }

    public Map<String, AdUnitHolder> getAdUnitsConfig() {
        return adUnits;
    }

    public List<Advertiser> getInstalledAdvertisers() {
        return installedAdvertisers;
    }

    public List<Advertiser> getExpiredAdvertisers() {
        return expiredAdvertisers;
    }

    public Collection<String> getDisabledAdvertisers() {
        // The set is rebuilt from the JSON on each call.
        return stringSet(configJ.optJSONArray("disabledAdvertisers"));
    }

    public boolean isRewardStrategySupported(RewardStrategy strategy) {
        // Matches the strategy's toString() against the configured names, so the names in the JSON
        // must match the enum's constant names exactly.
        return stringSet(configJ.optJSONArray("rewardStrategies")).contains(strategy.toString());
    }

    public boolean isAllowApkMarketUri() {
        return configJ.optBoolean("allowApkMarketUri", false);
    }

    /**
     * Defaults to true when the key is missing, unlike the other flags here, which default to
     * false.
     */
    public boolean isClickResolveEnabled() {
        return configJ.optBoolean("clickResolve", true);
    }

    public int getMaxPointsPerReward() {
        // optInt accepts a numeric string such as "50". It returns 100 when the key is missing or
        // the value is not a number.
        return configJ.optInt("maxPointsPerReward", 100);
    }

    /** Virtual currency per point. */
    public double getExchangeRate() {
        return configJ.optDouble("exchangeRate", 1.0);
    }

    /** Seconds the rewarding service gets to report. */
    public int getRewardingSvcTimeout() {
        return configJ.optInt("rewardingSvcTimeout", 5);
    }

    public AdvertisersQuery getAdvertisersQuery() {
        JSONObject j = configJ.optJSONObject("advertisersQuery");
        // Returns null when the key is missing, unlike the getters below, which always build an
        // object, so callers must check for null.
        return j == null ? null : new AdvertisersQuery(j);
    }

    public AppMetricsConfig getAppMetricsConfig() {
        // Builds a new object on each call and passes null when "appMetrics" is missing; the
        // constructor replaces that null with empty JSON, so the state defaults to DISABLED.
        return new AppMetricsConfig(configJ.optJSONObject("appMetrics"));
    }

    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        // Builds a new object on each call and passes null when "videoPrequal" is missing.
        return new GameWallConfiguration.VideoPrequalGlobalConfig(configJ.optJSONObject("videoPrequal"));
    }

    public FrequencyCappingConfiguration getFrequencyCappingConfiguration() {
        // Builds a new object on each call and passes null when "frequencyCapping" is missing.
        return new FrequencyCappingConfiguration(configJ.optJSONObject("frequencyCapping"));
    }

    /** An ad unit: its offers and its settings (a GameWallConfiguration for "GAMEWALL" units, else a VideoAdUnitConfig). */
    public static class AdUnitHolder {
        private final List<Advertiser> offers;
        /**
         * Typed as Object because it holds one of two unrelated classes, so callers must check its
         * type before casting.
         */
        private final Object config;

        AdUnitHolder(JSONObject j) {
            offers = advertisers(j.optJSONArray("offers"));
            // The comparison is exact and case-sensitive: a missing type or "gamewall" both give a
            // VideoAdUnitConfig.
            config = "GAMEWALL".equals(j.optString("type")) ? new GameWallConfiguration(j.optJSONObject("config"))
                    : new VideoAdUnitConfig(j.optJSONObject("config"));
        }

        public List<Advertiser> getOffers() {
            return offers;
        }

        public Object getConfig() {
            return config;
        }
    }

    /** Settings of a video ad unit. */
    public static class VideoAdUnitConfig {
        private final JSONObject j;

        VideoAdUnitConfig(JSONObject j) {
            // An empty object makes every getter return its default, so a video unit without
            // "config" has no caps and a click percent of 0.
            this.j = j == null ? new JSONObject() : j;
        }

        /** Shows a day over all offers; 0 means no cap. */
        public int getDailyCap() {
            return j.optInt("dailyCap", 0);
        }

        /** Shows a day of one offer; 0 means no cap. */
        public int getOfferCap() {
            return j.optInt("offerCap", 0);
        }

        /** Percent of the video after which a click on it opens the offer. */
        public int getClickEnabledPercent() {
            return j.optInt("clickEnabledPercent", 0);
        }
    }

    /** An advertiser app as it is offered. */
    public static class Advertiser {
        private final JSONObject j;
        private final Assets assets;

        public Advertiser(JSONObject j) {
            this.j = j == null ? new JSONObject() : j;
            // Assets gets this.j after the null check, so it always holds an object and never
            // null.
            assets = new Assets(this.j);
        }

        public String getId() {
            // Without a default argument, optString returns "" when "id" is missing.
            return j.optString("id");
        }

        public String getServingId() {
            return j.optString("servingId", "");
        }

        public long getCampaignId() {
            return j.optLong("campaignId", 0);
        }

        public Uri getStartUri() {
            String s = j.optString("startUri", "");
            // An empty or missing value gives null rather than a Uri for the empty string.
            return s.isEmpty() ? null : Uri.parse(s);
        }

        public String getCustomData() {
            return j.optString("customData", "");
        }

        public URL getClickUrl() {
            try {
                // The has() check means a missing key gives null, and a value that is not a valid
                // URL also gives null through the catch below.
                return j.has("clickUrl") ? new URL(j.optString("clickUrl")) : null;
            } catch (MalformedURLException e) {
                return null;
            }
        }

        /** Lower comes first; a negative priority marks an app of the publisher itself. */
        public int getPriority() {
            return j.optInt("priority", 0);
        }

        public boolean isRewardStrategySupported(RewardStrategy strategy) {
            return stringSet(j.optJSONArray("rewardStrategies")).contains(strategy.toString());
        }

        public boolean isAnyRewardStrategySupported(List<RewardStrategy> strategies) {
            // An empty list gives false; the loop stops at the first strategy that is supported.
            for (RewardStrategy s : strategies) {
                if (isRewardStrategySupported(s)) {
                    return true;
                }
            }
            return false;
        }

        public boolean isPendingInstall() {
            return j.optBoolean("pendingInstall", false);
        }

        public String getName() {
            return j.optString("name", "");
        }

        public String getShortName() {
            return j.optString("shortName", "");
        }

        public String getDescription() {
            return j.optString("description", "");
        }

        public Assets getAssets() {
            return assets;
        }

        public long getClickRewardMinTime() {
            return j.optLong("clickRewardMinTime", 0);
        }

        public long getClickRewardMaxTime() {
            return j.optLong("clickRewardMaxTime", 0);
        }

        public int getClickRewardMinValue() {
            return j.optInt("clickRewardMinValue", 0);
        }

        public int getClickRewardMaxValue() {
            return j.optInt("clickRewardMaxValue", 0);
        }

        public double getScore() {
            return j.optDouble("score", 1.0);
        }

        public boolean isTestMode() {
            return j.optBoolean("testMode", false);
        }

        public FrequencyCappingConfiguration.OfferType getOfferType() {
            // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not
            // a constant; a missing key gives REGULAR.
            return FrequencyCappingConfiguration.OfferType.valueOf(j.optString("offerType", "REGULAR"));
        }

        /** Points for watching the offer's video. */
        public int getVideoReward() {
            return j.optInt("videoReward", 0);
        }

        public String getVideoUrl() {
            return j.optString("videoUrl", "");
        }

        /** Show probability after n impressions, index n; the last one holds beyond the end. */
        public List<Double> getFreqCapProbabilities() {
            List<Double> res = new ArrayList<Double>();
            JSONArray a = j.optJSONArray("freqCapProbabilities");
            // A missing array gives an empty list. An element that is not a number becomes 1.0, so
            // [0.8, "x"] gives [0.8, 1.0].
            for (int i = 0; a != null && i < a.length(); i++) {
                res.add(a.optDouble(i, 1.0));
            }
            return res;
        }

        @Override
        public String toString() {
            return "Advertiser [" + getId() + "]";
        }
    }

    /** Localized texts and icons of an advertiser. */
    public static class Assets {
        private final JSONObject j;

        Assets(JSONObject j) {
            this.j = j;
        }

        public Map<String, String> getL10nNames() {
            // Each getter builds a new map from the JSON on every call.
            return stringMap(j.optJSONObject("l10nNames"));
        }

        public Map<String, String> getL10nShortNames() {
            return stringMap(j.optJSONObject("l10nShortNames"));
        }

        public Map<String, String> getL10nDescriptions() {
            return stringMap(j.optJSONObject("l10nDescriptions"));
        }

        public Map<String, String> getSizeIconUrls() {
            return stringMap(j.optJSONObject("iconUrls"));
        }
    }

    /** Advertisers whose state the backend wants to know. */
    public static class AdvertisersQuery {
        public enum QueryAdvertiserFields {
            STATE
        }

        private final JSONObject j;

        AdvertisersQuery(JSONObject j) {
            this.j = j;
        }

        public boolean isEnabled() {
            return j.optBoolean("enabled", false);
        }

        public List<String> getAdvertisers() {
            return new ArrayList<String>(stringSet(j.optJSONArray("advertisers")));
        }

        public List<QueryAdvertiserFields> getDetails() {
            List<QueryAdvertiserFields> res = new ArrayList<QueryAdvertiserFields>();
            for (String s : stringSet(j.optJSONArray("details"))) {
                // valueOf throws IllegalArgumentException for any detail name other than STATE.
                res.add(QueryAdvertiserFields.valueOf(s));
            }
            return res;
        }
    }

    /** Whether installs of the monitored apps are reported. */
    public static class AppMetricsConfig {
        public enum MonitorState {
            CONTEXT_ENABLED, DISABLED
        }

        private final JSONObject j;

        AppMetricsConfig(JSONObject j) {
            this.j = j == null ? new JSONObject() : j;
        }

        public MonitorState getMonitorState() {
            // A missing state gives DISABLED; any value that is not a constant name throws
            // IllegalArgumentException.
            return MonitorState.valueOf(j.optString("state", MonitorState.DISABLED.toString()));
        }

        /** Package ids of the monitored apps. */
        public List<String> getApps() {
            return new ArrayList<String>(stringSet(j.optJSONArray("apps")));
        }
    }
}
