/*
 * Builds a POST to the grid URL with the package name and device id as query parameters, merges in
 * the parameters the game has added, and sends it asynchronously through OkHttp. A successful JSON
 * answer is stored as raw text in the default preferences before the parsed object is posted to
 * the listener. Building errors, network errors, non-2xx statuses and unreadable or non-JSON
 * bodies all go through fail, which logs and posts onGridDownloadError. Both parameter maps are
 * guarded by the instance lock.
 */
package com.ixtenix.funnetworks.grid;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the grid, the game's remote JSON configuration, from the backend
 * ({@link FunNetworks#getGridURLPrefix()}), keeps it in the default preferences under
 * {@link #PREF_KEY} and hands it to its listener on the main thread.
 */
public class GridManager {
    private static final String TAG = "GridManager";
    public static final String PREF_KEY = "jsonResponse";
    /**
     * The utf-8 charset makes RequestBody.create encode the body string as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** Told on the main thread how a download ended. */
    public interface GridListener {
        void onGridReceived(JSONObject grid);

        void onGridDownloadError(String reason);
    }

    private final Context context;
    private final GridListener listener;
    /**
     * One client serves every download of this manager, so OkHttp can reuse its connections and
     * threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Insertion order is kept, so parameters reach the request in the order they were added;
     * adding a name again replaces its value but keeps its first position.
     */
    private final Map<String, String> bodyParameters = new LinkedHashMap<String, String>();
    private final Map<String, String> queryParameters = new LinkedHashMap<String, String>();

    public GridManager(Context context, GridListener listener) {
        // The application context is kept because callbacks can run long after the constructor's
        // caller is gone.
        this.context = context.getApplicationContext();
        this.listener = listener;
        // Runs before any download can read the FunNetworks URL prefix, id and user agent.
        FunNetworks.init(context);
    }

    /** A value the game adds to the JSON body of every following request. */
    public synchronized void addBodyParameter(String name, String value) {
        bodyParameters.put(name, value);
    }

    /** A value the game adds to the URL of every following request. */
    public synchronized void addQueryParameter(String name, String value) {
        queryParameters.put(name, value);
    }

    /** Posts the device data (a JSON object) with the game's parameters and waits for the grid in the background. */
    public void download(String postJson) {
        Request request;
        try {
            // HttpUrl.get throws IllegalArgumentException for a malformed prefix, which is
            // reported through fail; game query parameters are appended after aId and u, so a game
            // parameter named "u" adds a second value instead of replacing it.
            HttpUrl.Builder url = HttpUrl.get(FunNetworks.getGridURLPrefix()).newBuilder()
                    .addQueryParameter("aId", context.getPackageName())
                    .addQueryParameter("u", FunNetworks.getUDID());
            // postJson must be the text of a JSON object, or the JSONException goes to fail; a
            // body parameter with the same key as a postJson field overwrites it.
            JSONObject body = new JSONObject(postJson);
            // Same lock as the two adders, so a parameter added from another thread cannot change
            // a map while it is iterated.
            synchronized (this) {
                for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
                    url.addQueryParameter(parameter.getKey(), parameter.getValue());
                }
                for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
                    body.put(parameter.getKey(), parameter.getValue());
                }
            }
            request = new Request.Builder().url(url.build()).header("User-Agent", FunNetworks.getUserAgent())
                    .post(RequestBody.create(JSON, body.toString())).build();
        } catch (IllegalArgumentException | JSONException e) {
            // fail only posts to the main thread, so even this early error reaches the listener
            // after download has returned.
            fail(e.toString());
            return;
        }
        Logger.debug(TAG, "Downloading the grid from " + request.url());
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, which is why
        // every listener call is posted to the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the body on every path, including the non-success return, frees the
                // connection.
                try (ResponseBody body = response.body()) {
                    // Only codes 200 to 299 pass; a 500, for example, is reported as "HTTP 500".
                    if (!response.isSuccessful()) {
                        fail("HTTP " + response.code());
                        return;
                    }
                    String text = body.string();
                    // Parsing before storing means text that is no JSON object is never saved, and
                    // the previously stored grid stays.
                    final JSONObject grid = new JSONObject(text);
                    // commit writes synchronously on the worker thread, so the grid is stored
                    // before the listener is told.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY, text).commit();
                    Util.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGridReceived(grid);
                        }
                    });
                } catch (IOException | JSONException e) {
                    fail(e.toString());
                }
            }
        });
    }

    /**
     * Callable from any thread, since the listener call is always posted to the main thread.
     */
    private void fail(final String reason) {
        Logger.error(TAG, "Grid download failed: " + reason);
        Util.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onGridDownloadError(reason);
            }
        });
    }
}
