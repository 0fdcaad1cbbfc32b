/*
 * Immutable record of a publisher id, a point count and a start time, turned to and from JSON for
 * the advertiser state store.
 */
package com.cybeto.sdk.advertiser;

import org.json.JSONException;
import org.json.JSONObject;

/** Points the user earned in this advertiser app and not yet claimed in the publisher app. */
public class RewardedSession {

    private final String publisherId;
    private final int points;
    private final long startTime;

    public RewardedSession(String publisherId, int points, long startTime) {
        this.publisherId = publisherId;
        this.points = points;
        this.startTime = startTime;
    }

    /**
     * Copies all three fields.
     */
    public RewardedSession(RewardedSession other) {
        this(other.publisherId, other.points, other.startTime);
    }

    public int getPoints() {
        return points;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("publisherId", publisherId).put("points", points).put("startTime", startTime);
    }

    static RewardedSession fromJson(JSONObject j) {
        // Missing fields read as a null id, 0 points and start time 0, so any session written by
        // toJson reads back with the same values.
        return new RewardedSession(j.optString("publisherId", null), j.optInt("points"), j.optLong("startTime"));
    }

    @Override
    public String toString() {
        return "RewardedSession [publisherId=" + publisherId + ", points=" + points + ", startTime=" + startTime + "]";
    }
}
