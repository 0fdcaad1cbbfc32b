/*
 * Makes one blocking request over a new HttpURLConnection for each call: it sets the method,
 * caching and headers, writes the body for non-GET requests, and reads the whole answer from the
 * input or error stream as UTF-8. The connection is disconnected in finally, on success and on
 * exceptions alike.
 */
package com.ixtenix.funnetworks.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP calls to the backend that answer JSON.
 */
public class RESTClient {
    public enum RequestType {
        GET, POST
    }

    /**
     * Sends the request and returns the JSON object of the answer (an empty one when the body is
     * no JSON object) with the HTTP status under "responseCode". The raw body is appended to
     * responseBody.
     */
    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent,
            StringBuilder responseBody, boolean useCaches, Map<String, String> headers) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(type.name());
            connection.setUseCaches(useCaches);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A body passed with GET is not sent.
            if (body != null && type != RequestType.GET) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above the answer is on the error stream, since getInputStream
            // would throw; a null error stream leaves the text empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the stream in 4 KB chunks until read returns -1.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            responseBody.append(text);
            // Only text starting with "{" after trimming is parsed, so "[1]" or "" gives
            // {"responseCode":code}; text starting with "{" that is malformed throws
            // JSONException, and a "responseCode" key in the body is overwritten.
            JSONObject json = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            json.put("responseCode", code);
            return json;
        } finally {
            connection.disconnect();
        }
    }
}
