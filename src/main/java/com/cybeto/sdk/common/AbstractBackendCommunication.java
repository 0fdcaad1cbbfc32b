/*
 * Sends every backend call of one side ("advertiser" or another given name). post adds the common
 * fields to the caller's body and resolves the base URL once from a system property. It sends the
 * body through one shared OkHttp client, with or without the default proxy, and maps the status:
 * 204 or 304 give null, other non-2xx statuses throw HttpStatusException, and anything else gives
 * the parsed JSON. The test vendor id, platform and proxy setters are read on each post.
 * forceRefresheUrls clears the cached URL.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.os.Build;

import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP to the offer-wall backend. Each call POSTs a JSON body to
 * {@code <base URL>/<side>/<call>}; the base URL is the system property {@value #PROPERTY_BASE_URL}.
 */
public abstract class AbstractBackendCommunication {

    public static final String PROPERTY_BASE_URL = "cybeto.backend.url";
    public static final String SDK_VERSION = "2.11.8";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client shared by all instances: 15 s to connect and 30 s to read.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    /** A backend answer with an HTTP error status. */
    public static class HttpStatusException extends IOException {
        /**
         * Kept so that callers can branch on the status; the advertiser side turns 403 into a
         * rejection.
         */
        public final int code;

        public HttpStatusException(int code, String message) {
            super("HTTP " + code + " " + message);
            this.code = code;
        }
    }

    protected final Context context;
    private final String side;
    protected final String apiKey;
    /**
     * Default id, used only when the body carries no "advertisingId" of its own; the advertiser
     * side passes "".
     */
    protected final String advertisingId;
    protected final String userAgent;
    protected final boolean optOut;
    private String testVendorId;
    private String platform;
    private boolean proxyEnabled;
    /**
     * Cached after the first call until forceRefresheUrls clears it.
     */
    private String baseUrl;

    protected AbstractBackendCommunication(Context context, String side, String apiKey, String advertisingId,
                                           String userAgent, boolean optOut) {
        this.context = context;
        this.side = side;
        this.apiKey = apiKey;
        this.advertisingId = advertisingId;
        this.userAgent = userAgent;
        this.optOut = optOut;
    }

    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    /** Makes the next call read the base URL setting again. */
    public void forceRefresheUrls() {
        baseUrl = null;
    }

    private String getBaseUrl() throws IOException {
        if (baseUrl == null) {
            String url = System.getProperty(PROPERTY_BASE_URL);
            if (!Utils.hasText(url)) {
                throw new IOException("No backend URL set (system property " + PROPERTY_BASE_URL + ")");
            }
            // A trailing slash is cut so that the join adds exactly one: "base/" becomes "base",
            // then "base/advertiser/config".
            baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
        return baseUrl;
    }

    /**
     * Sends the body with the common fields added. Returns the answer's JSON, or null when the
     * backend answers 204 or 304 (nothing new); any other status fails with HttpStatusException.
     */
    protected JSONObject post(String call, JSONObject body, boolean debug, String storeId) throws IOException {
        try {
            // The caller's body is changed in place. An id already in the body wins over the
            // default. org.json removes a key put with a null value, so a null platform, storeId
            // or apiKey leaves that field out.
            body.put("apiKey", apiKey).put("advertisingId", body.optString("advertisingId", advertisingId))
                    .put("optOut", optOut).put("platform", platform).put("sdkVersion", SDK_VERSION)
                    .put("osVersion", Build.VERSION.RELEASE).put("package", context.getPackageName())
                    .put("storeId", storeId).put("debug", debug);
            if (testVendorId != null) {
                body.put("testVendorId", testVendorId);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Request request = new Request.Builder().url(getBaseUrl() + "/" + side + "/" + call)
                .header("User-Agent", userAgent == null ? "" : userAgent)
                .post(RequestBody.create(JSON, body.toString())).build();
        // With the proxy on, the shared client and the system proxy are used. With it off, a
        // derived client set to NO_PROXY is used, keeping the same timeouts.
        OkHttpClient client = proxyEnabled ? HTTP : HTTP.newBuilder().proxy(Proxy.NO_PROXY).build();
        try (Response response = client.newCall(request).execute()) {
            // Checked before the body is read, since these answers mean "nothing new".
            if (response.code() == HttpURLConnection.HTTP_NO_CONTENT || response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return null;
            }
            // Read before the success check so that an error's text ends up in the exception
            // message.
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code(), text);
            }
            // An empty or blank body gives an empty object; null is reserved for 204 and 304.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Bad answer from " + call, e);
        }
    }

    public void sendTrackingEvents(List<TrackingEvent> events, String advertisingId, String appType, boolean debug,
                                   String storeId) throws IOException {
        JSONArray a = new JSONArray();
        for (TrackingEvent e : events) {
            // Each event is sent in its own JSON form, in list order.
            a.put(e.toJson());
        }
        try {
            // All the given events go in one request; the advertisingId argument overrides the
            // default.
            post("events", new JSONObject().put("advertisingId", advertisingId).put("appType", appType).put("events", a),
                    debug, storeId);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
