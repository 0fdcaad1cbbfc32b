/*
 * Wraps one HTTP request as a Volley Request<byte[]> whose callbacks report to an
 * HttpRequestResponse listener. create() builds that Volley request from the getters and turns
 * caching off. request() does nothing, so the built request is only reachable through
 * getRequest(). When Volley runs it, parseNetworkResponse stores the status code and headers in
 * this object, and deliverResponse then passes the body to onSuccess. Failures go to onError with
 * the HTTP status, or 0 when no response arrived. cancel() needs create() to have run, because it
 * acts on the built request.
 */
package com.ixtenix.talkingtomcamp.net.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingtomcamp.net.NativeHttpRequest;
import com.ixtenix.talkingtomcamp.net.enums.NativeHttpClientOperation;
import com.ixtenix.talkingtomcamp.net.interfaces.HttpRequest;

import java.util.Map;
import java.util.TreeMap;

public class VolleyHttpRequest implements HttpRequest {
    private static final String TAG = VolleyHttpRequest.class.getSimpleName();
    private String mUrl;
    private Request request;
    private Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private String responseHeadersString;
    private int responseCode;
    private HttpRequestResponse listener;

    public VolleyHttpRequest(String url, HttpRequestResponse listener) {
        mUrl = url;
        this.listener = listener;
    }

    @Override
    public void create() {
        Logger.info(TAG, "NHC: getConnectionTimeout(): " + getConnectionTimeout());
        // The Volley method comes from getRequestType() through getOperationMethod, so the default
        // NONE becomes POST.
        request = new Request<byte[]>(getOperationMethod(getRequestType()), mUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Stays 0 when Volley has no network response, as with a timeout or no
                        // connection.
                        int errorCode = 0;
                        if (error.networkResponse != null) {
                            errorCode = error.networkResponse.statusCode;
                        }

                        if (listener == null) {
                            Logger.error(TAG, "HttpRequestListener not defined!");
                            throw new RuntimeException();
                        }

                        listener.onError(errorCode, error.getMessage());
                    }
                }) {
            // Volley delivers neither response nor error for a cancelled request, so this override
            // is what notifies the listener of the cancel.
            @Override
            public void cancel() {
                super.cancel();
                Logger.error(TAG, "NHC Cancel request!");
                listener.onCancel();
            }

            // Runs on a Volley worker thread before deliverResponse, so the code and headers are
            // stored by the time onSuccess fires.
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Store response data.
                responseCode = response.statusCode;
                // putAll keeps the case-insensitive map built in the field initializer, unlike
                // assigning Volley's map directly.
                responseHeaders.putAll(response.headers);
                responseHeadersString = NativeHttpRequest.getHeaders(response.headers);
                Logger.info(TAG, "NHC gpt response body: " + response.data.toString());

                // Return data to caller.
                return Response.success(
                        response.data,
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            // Receives the byte array returned from parseNetworkResponse on Volley's delivery
            // thread.
            @Override
            protected void deliverResponse(byte[] response) {

                // We got response, pass it to callback.
                if (listener == null) {
                    Logger.error(TAG, "HttpRequestListener not defined!");
                    throw new RuntimeException();
                }

                listener.onSuccess(response);
            }

            // A Content-Type entry in the request headers wins; otherwise Volley's default
            // form-encoded type is used.
            @Override
            public String getBodyContentType() {

                // Get content type if present is in HTTP headers.
                if (getRequestHeaders().containsKey("Content-Type")) {
                    return getRequestHeaders().get("Content-Type");
                } else {
                    return super.getBodyContentType();
                }
            }

            @Override
            public byte[] getBody() throws AuthFailureError {

                // Volley sends this body only for methods that carry one, such as POST.
                return getRequestBody();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // The same map also supplies the content type above.
                return getRequestHeaders();
            }
        };

        // We should not cache, so we disable it.
        request.setShouldCache(false);
    }

    @Override
    public void request() {
    }

    @Override
    public NativeHttpClientOperation getRequestType() {
        return NativeHttpClientOperation.NATIVE_HTTP_CLIENT_OPERATION_NONE;
    }

    /**
     * GET maps to GET. POST, NONE and any other value map to POST; for example, the default NONE
     * is sent as POST.
     */
    private static int getOperationMethod(NativeHttpClientOperation operation) {
        switch (operation) {
            case NATIVE_HTTP_CLIENT_OPERATION_GET:
                return Request.Method.GET;

            case NATIVE_HTTP_CLIENT_OPERATION_POST:
                return Request.Method.POST;

            case NATIVE_HTTP_CLIENT_OPERATION_NONE:
                return Request.Method.POST;
        }

        return Request.Method.POST;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return null;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public String getResponseHeadersString() {
        return responseHeadersString;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }

    @Override
    public int getRequestTimeout() {
        return 0;
    }

    @Override
    public byte[] getRequestBody() {
        return new byte[0];
    }

    @Override
    public int getRequestId() {
        return 0;
    }

    @Override
    public void cancel() {
        // request is assigned only in create(), so create() must be called first.
        request.cancel();
    }

    @Override
    public Object getRequest() {
        // Returns the Volley Request built by create(), or null before create() has run.
        return request;
    }

}
