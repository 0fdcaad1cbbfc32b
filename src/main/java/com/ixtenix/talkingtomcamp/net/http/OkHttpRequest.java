/*
 * Sends one HTTP request with OkHttp, synchronously on the calling thread, and reports the outcome
 * to an HttpRequestResponse listener. request() builds the OkHttp Request from the getters (type,
 * headers, body, id, timeouts), copies the client exposed by HttpClient.getClient() with those
 * timeouts, and runs the call. It then stores the status code and headers and calls onSuccess.
 * Build and I/O failures reach onError through handleError unless cancel() has set the volatile
 * flag. The getters return fixed defaults (NONE type, null headers, empty body, zero id and
 * timeouts), so other values must come from overriding them.
 */
package com.ixtenix.talkingtomcamp.net.http;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingtomcamp.net.enums.NativeHttpClientOperation;
import com.ixtenix.talkingtomcamp.net.interfaces.HttpClient;
import com.ixtenix.talkingtomcamp.net.interfaces.HttpRequest;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpRequest implements HttpRequest {
    private static final String TAG = OkHttpRequest.class.getSimpleName();
    private String mUrl;
    private Request request;
    private OkHttpClient mOkHttpClient;
    /**
     * The case-insensitive order lets callers look up "content-type" and "Content-Type" as the
     * same entry.
     */
    private Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private String responseHeadersString;
    private int responseCode;
    private HttpRequestResponse listener;
    /**
     * Volatile because cancel() can run on another thread while request() is blocked in execute(),
     * and handleError must see the flag.
     */
    private volatile boolean isCanceled;
    private HttpClient mHttpClient;

    /**
     * httpClient.getClient() must return an OkHttpClient, because request() casts its result.
     */
    public OkHttpRequest(String url, HttpRequestResponse listener, HttpClient httpClient) {
        mUrl = url;
        this.listener = listener;
        mHttpClient = httpClient;
    }

    @Override
    public void create() {

    }

    @Override
    public void request() {
        // A request cancelled before it started is not sent; onCancel has already been delivered.
        if (isCanceled) return;

        // Build the request.
        try {
            // url() throws IllegalArgumentException for a malformed URL; the catch below reports
            // it as error code 0.
            Request.Builder builder = new Request.Builder().url(mUrl);

            // NONE throws a RuntimeException that the IllegalArgumentException handler does not
            // catch, so it propagates to whoever called request().
            switch (getRequestType()) {
                case NATIVE_HTTP_CLIENT_OPERATION_POST:
                    // Get content type if present is in HTTP headers.
                    String contentType = null;
                    if (this.getRequestHeaders().containsKey("Content-Type")) {
                        contentType = this.getRequestHeaders().get("Content-Type");
                    }

                    // A null MediaType gives a body with no content type. The Content-Type header
                    // is still sent as a header by the loop below.
                    RequestBody body = RequestBody.create(
                            contentType == null ? null : MediaType.parse(contentType),
                            getRequestBody());

                    builder.post(body);

                    break;

                // Nothing to set, because Request.Builder defaults to GET.
                case NATIVE_HTTP_CLIENT_OPERATION_GET:

                    break;
                case NATIVE_HTTP_CLIENT_OPERATION_NONE:
                    throw new RuntimeException("Request method not specified!");
            }

            // The request id becomes the OkHttp tag that cancel() matches, so requests sharing an
            // id are cancelled together.
            builder.tag(getRequestId());

            // Add headers to request.
            for (String key: getRequestHeaders().keySet()) {
                // addHeader appends rather than replaces, so each entry of the map becomes its own
                // header line.
                builder.addHeader(key, getRequestHeaders().get(key));
            }

            // Build the request.
            request = builder.build();
        }
        catch (IllegalArgumentException e) {
            handleError(0, e.getMessage());
            return;
        }

        // Create new client for this single request with set connection timeout and request timeout.
        mOkHttpClient = ((OkHttpClient)mHttpClient.getClient()).newBuilder()
                .cache(null)
                .retryOnConnectionFailure(false)
                .connectTimeout(this.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(this.getRequestTimeout(), TimeUnit.MILLISECONDS)
                .build();

        // Synchronously send a request.
        try {
            // execute() blocks this thread. With the default timeouts of 0, OkHttp applies no
            // connect or read timeout. A cancel() from another thread makes execute() throw
            // IOException, which handleError then suppresses.
            Response response = mOkHttpClient.newCall(request).execute();
            // A non-2xx status is only logged. The body still goes to onSuccess, and callers tell
            // the two apart through getResponseCode().
            if (!response.isSuccessful()) {
                Logger.error(TAG, "NHC gpt response not sucessfull!");
            }

            // Prepare for response.
            responseCode = response.code();

            // Each header name maps to its values joined with trailing spaces. For example, two
            // values "a" and "b" become "a b ".
            for (String key : response.headers().toMultimap().keySet()) {
                String values = "";
                for ( String entry : response.headers().toMultimap().get(key)) {
                    values += entry + " ";
                }
                this.responseHeaders.put(key, values);
            }
            this.responseHeadersString =response.headers().toString();

            // bytes() reads the whole body into memory and closes it.
            byte[] responseBody = response.body().bytes();

            // We got response, pass it to callback.
            if (listener == null) {
                Logger.error(TAG, "HttpRequestListener not defined!");
                throw new RuntimeException();
            }
            if (response.body() != null) {
                listener.onSuccess(responseBody);
            } else {
                listener.onSuccess(null);
            }
        }
        catch (IllegalArgumentException e) {
            handleError(0, e.getMessage());
        }
        catch (IOException e) {
            handleError(0, e.getMessage());
        }

    }

    /**
     * The error code from request() is always 0, never an HTTP status. When isCanceled is set,
     * nothing is reported, because cancel() has already delivered onCancel.
     */
    private void handleError(int errorCode, String errorMessage) {

        if (!isCanceled) {
            if (listener == null) {
                Logger.error(TAG, "HttpRequestListener not defined!");
                throw new RuntimeException();
            }

            listener.onError(errorCode, errorMessage);
        }
    }

    @Override
    public NativeHttpClientOperation getRequestType() {
        return NativeHttpClientOperation.NATIVE_HTTP_CLIENT_OPERATION_NONE;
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
        // Read as milliseconds in request().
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
        // Also used as the OkHttp tag that cancel() compares with equals.
        return 0;
    }

    @Override
    public void cancel() {
        // Set before cancelling so that the IOException from the interrupted call does not also
        // produce onError.
        isCanceled = true;
        Logger.info(TAG, "NHC cancel OkHttpRequest");
        // mOkHttpClient exists only after request() has built it; before that there is no call to cancel.
        if (mOkHttpClient != null) {
            // Queued calls are scanned as well as running ones. A synchronous execute() is listed
            // among the dispatcher's running calls.
            for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
                if (call.request().tag().equals(getRequestId())) call.cancel();
            }
            for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
                if (call.request().tag().equals(getRequestId())) call.cancel();
            }
        }
        // Reached even when no matching call was found or request() never ran.
        listener.onCancel();
    }

    @Override
    public Request getRequest() {
        return null;
    }
}
