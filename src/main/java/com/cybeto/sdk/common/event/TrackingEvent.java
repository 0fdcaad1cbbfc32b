/*
 * Builds the JSON body of one tracking event from positional constructor arguments. KEYS and the
 * values array in the constructor are parallel, and value i is stored under KEYS[i]. Null values
 * are stored as JSONObject.NULL so that every key appears. setSequenceNumber adds "seq"
 * afterwards, and toJson hands out the live object, so a reference taken earlier also shows later
 * changes.
 */
package com.cybeto.sdk.common.event;

import org.json.JSONException;
import org.json.JSONObject;

/** One tracking event as it is sent to the backend. */
public class TrackingEvent {

    /**
     * The order must match the values array in the constructor exactly; swapping two entries
     * silently stores values under the wrong keys.
     */
    private static final String[] KEYS = {"connectionType", "rooted", "ts", "group", "type", "platform",
            "advertisingId", "publisherId", "advertiserId", "servingId", "reportingId", "adUnitId", "appId",
            "appVersion", "sdkVersion", "osVersion", "model", "info", "data", "campaignId", "value", "extra",
            "videoButton", "timeOffset", "positionX", "positionY", "layoutType", "unitType", "scores"};

    private final JSONObject json = new JSONObject();

    public TrackingEvent(int connectionType, boolean rooted, long ts, String groupId, String eventType, String platform,
                         String advertisingId, String publisherId, String advertiserId, String servingId,
                         String reportingId, String adUnitId, String appId, String appVersion, String sdkVersion,
                         String osVersion, String model, String info, String data, long campaignId, long value,
                         String extra, String videoButton, long timeOffset, int positionX, int positionY,
                         int layoutType, int unitType, String scores) {
        // Primitive arguments are boxed here, so ints, longs and booleans go into the JSON as
        // numbers and booleans, not as strings.
        Object[] values = {connectionType, rooted, ts, groupId, eventType, platform, advertisingId, publisherId,
                advertiserId, servingId, reportingId, adUnitId, appId, appVersion, sdkVersion, osVersion, model, info,
                data, campaignId, value, extra, videoButton, timeOffset, positionX, positionY, layoutType, unitType,
                scores};
        for (int i = 0; i < KEYS.length; i++) {
            put(KEYS[i], values[i]);
        }
    }

    private void put(String key, Object value) {
        try {
            // org.json removes a key when put with a null value, so null is replaced by
            // JSONObject.NULL to keep the key present with an explicit null.
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // The key is used as the message, so the failing field can be identified.
            throw new IllegalArgumentException(key, e);
        }
    }

    public void setSequenceNumber(long sequenceNumber) {
        put("seq", sequenceNumber);
    }

    public JSONObject toJson() {
        // Returns the internal object itself, not a copy.
        return json;
    }
}
