/*
 * Builds the JSON requests for the publisher's backend calls and reads their answers, all through
 * the inherited post, which takes a path, a body, a debug flag and the store id. The configuration
 * fetch, click resolution, server rewards, monitored apps and device clearing are requests. The
 * advertiser, metrics and conversion reports only send data. A null answer becomes an empty map or
 * list, or an AppOfferStartException for a click, while fetchConfig returns the answer unchanged.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.publisher.PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The publisher's calls to the backend. */
public class PublisherBackendCommunication extends AbstractBackendCommunication {

    public PublisherBackendCommunication(Context context, String apiKey, String advertisingId, String userAgent,
                                         boolean optOut) {
        super(context, "publisher", apiKey, advertisingId, userAgent, optOut);
    }

    /** The configuration, or null when the one of configTimestamp is still current. */
    public JSONObject fetchConfig(Set<String> installedAdvertiserIds, long configTimestamp, boolean debug,
                                  Boolean hasPassedAgeGate, String testVariantId, Publisher.AppOffersType offersType,
                                  String storeId) throws IOException, JSONException {
        // A null set is sent as JSON null, which differs from an empty array.
        JSONObject body = new JSONObject().put("configTs", configTimestamp)
                .put("installed", installedAdvertiserIds == null ? JSONObject.NULL : new JSONArray(installedAdvertiserIds));
        // Optional fields are left out entirely when null, rather than sent as null.
        if (hasPassedAgeGate != null) {
            body.put("ageGatePassed", hasPassedAgeGate.booleanValue());
        }
        if (testVariantId != null) {
            body.put("testVariant", testVariantId);
        }
        if (offersType != null) {
            // The enum constant's name is sent, for example CROSS_PROMO.
            body.put("offersType", offersType.toString());
        }
        return post("config", body, debug, storeId);
    }

    /**
     * The URL to open for an offer click. With resolving on, the backend follows the click URL's
     * redirects and answers the final URL; otherwise the click URL itself is opened.
     */
    public String resolveClickUrl(URL clickUrl, int origin, boolean allowApkMarketUri, Boolean isVideoOffered,
                                  Pair<Integer, Integer> position, GameWallConfiguration.LayoutType layoutType,
                                  GameWallConfiguration.UnitType unitType, boolean clickResolveEnabled, boolean retry,
                                  String storeId, String zoneId) throws AppOfferStartException, IOException {
        if (clickUrl == null) {
            throw new AppOfferStartException("No click URL");
        }
        // With resolving off no request is made, and the click URL is returned as given.
        if (!clickResolveEnabled) {
            return clickUrl.toString();
        }
        JSONObject answer;
        try {
            // JSONObject.put with a null value removes the key, so a null zoneId leaves zoneId out
            // of the body.
            JSONObject body = new JSONObject().put("clickUrl", clickUrl.toString()).put("origin", origin)
                    .put("allowApkMarketUri", allowApkMarketUri).put("retry", retry).put("zoneId", zoneId)
                    .put("videoOffered", isVideoOffered == null ? JSONObject.NULL : isVideoOffered)
                    .put("layoutType", layoutType == null ? JSONObject.NULL : layoutType.toString())
                    .put("unitType", unitType == null ? JSONObject.NULL : unitType.toString());
            if (position != null) {
                // Position goes out as two numbers: positionX from first and positionY from
                // second.
                body.put("positionX", position.first).put("positionY", position.second);
            }
            // Sent with debug false whatever the caller uses elsewhere, since this method takes no
            // debug argument.
            answer = post("click", body, false, storeId);
        } catch (HttpStatusException e) {
            // An HTTP error status becomes an AppOfferStartException that carries the status code
            // and the click URL for the click-fail event.
            throw new AppOfferStartException("Click URL not resolved", e.code, clickUrl.toString());
        } catch (JSONException e) {
            // An error while building the JSON is reported as an IOException, the same as a
            // network failure.
            throw new IOException(e);
        }
        // A null answer, or a missing or empty url field, leads to the exception below with error
        // code 0.
        String url = answer == null ? "" : answer.optString("url", "");
        if (url.isEmpty()) {
            throw new AppOfferStartException("Click URL resolved to nothing", 0, clickUrl.toString());
        }
        return url;
    }

    /** Rewards the backend holds for this device: app id to points. */
    public Map<String, Integer> fetchServerRewards(boolean debug, String storeId) throws IOException {
        Map<String, Integer> res = new HashMap<String, Integer>();
        JSONObject answer = post("rewards", new JSONObject(), debug, storeId);
        JSONObject rewards = answer == null ? null : answer.optJSONObject("rewards");
        if (rewards != null) {
            for (Iterator<String> it = rewards.keys(); it.hasNext(); ) {
                String appId = it.next();
                // optInt gives 0 for a value that is not a number, so such an app still appears,
                // with 0 points.
                res.put(appId, rewards.optInt(appId));
            }
        }
        return res;
    }

    public void clearDeviceState(String vendorKey, String vendorId, boolean debug, String storeId) throws IOException {
        try {
            // The answer is ignored; only a thrown IOException signals failure.
            post("device/clear", new JSONObject().put("vendorKey", vendorKey).put("vendorId", vendorId), debug, storeId);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void sendQueriedAdvertisers(Map<String, Map<QueryAdvertiserFields, String>> data, long configTimestamp,
                                       boolean debug, String storeId) throws IOException, JSONException {
        JSONObject advertisers = new JSONObject();
        for (Map.Entry<String, Map<QueryAdvertiserFields, String>> e : data.entrySet()) {
            JSONObject fields = new JSONObject();
            for (Map.Entry<QueryAdvertiserFields, String> f : e.getValue().entrySet()) {
                // Field names are the toString values of the enum constants.
                fields.put(f.getKey().toString(), f.getValue());
            }
            advertisers.put(e.getKey(), fields);
        }
        // configTs is sent next to the advertiser map.
        post("advertisers", new JSONObject().put("configTs", configTimestamp).put("advertisers", advertisers), debug, storeId);
    }

    /** The apps whose installs the backend wants reported. */
    public List<String> fetchMonitoredApps(boolean debug, String storeId) throws IOException {
        JSONObject answer = post("metrics/apps", new JSONObject(), debug, storeId);
        JSONArray a = answer == null ? null : answer.optJSONArray("apps");
        List<String> res = new java.util.ArrayList<String>();
        // A missing array gives an empty list, and optString turns a non-string entry into its
        // text form.
        for (int i = 0; a != null && i < a.length(); i++) {
            res.add(a.optString(i));
        }
        return res;
    }

    public void sendAppMetricsResults(Map<String, AppMetricsHelper.Result> data, boolean debug, String storeId)
            throws IOException, JSONException {
        JSONObject apps = new JSONObject();
        for (Map.Entry<String, AppMetricsHelper.Result> e : data.entrySet()) {
            // Each app maps to the installed and lastUpdateTime object built by Result.toJson.
            apps.put(e.getKey(), e.getValue().toJson());
        }
        post("metrics", new JSONObject().put("apps", apps), debug, storeId);
    }

    public void sendConversionsInfo(Set<String> appIds, String referrer, boolean debug, String storeId)
            throws IOException, JSONException {
        // A null referrer removes the key, so the body then holds only apps.
        post("conversions", new JSONObject().put("apps", new JSONArray(appIds)).put("referrer", referrer), debug, storeId);
    }
}
