package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.AbstractBackendCommunication;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** The advertiser's calls to the backend. */
public class AdvertiserBackendCommunication extends AbstractBackendCommunication {

    /** The backend refuses to serve this advertiser app. */
    public static class RejectedException extends Exception {
        public RejectedException(String message) {
            super(message);
        }
    }

    public AdvertiserBackendCommunication(Context context, String apiKey, String userAgent, boolean optOut) {
        // The default advertising id is empty; each call puts its own in the body, and post keeps
        // that value.
        super(context, "advertiser", apiKey, "", userAgent, optOut);
    }

    /** The configuration, or null when the one of oldTimestamp is still current; HTTP 403 is a rejection. */
    public JSONObject fetchConfig(String advertisingId, long oldTimestamp, boolean debug, String storeId)
            throws IOException, JSONException, RejectedException {
        try {
            // configTs lets the backend answer 204 or 304 when oldTimestamp is current, which post
            // turns into null.
            return post("config", new JSONObject().put("advertisingId", advertisingId).put("configTs", oldTimestamp),
                    debug, storeId);
        } catch (HttpStatusException e) {
            // Only 403 becomes a rejection; other error statuses are rethrown unchanged.
            if (e.code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new RejectedException(e.getMessage());
            }
            throw e;
        }
    }
}
