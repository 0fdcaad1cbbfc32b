/*
 * Runs one HTTP request on behalf of native code and reports its outcome back through NativeLib.
 * The constructor combines the client's default options with the request's own and parses its
 * "Name: value" header strings. start() builds an OkHttpRequest whose overridden getters supply
 * the body, method, timeouts and headers, then hands it to the shared HttpClient. The success and
 * error callbacks go through checkRetryOrFinish, which either re-sends the same request on the
 * Handler after a backoff delay or sends status, headers and body to native code and then notifies
 * the listener. cancelRequest marks the request aborted, which blocks retries and makes a later
 * start() respond at once.
 */
package com.ixtenix.talkingtomcamp.net;

import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingtomcamp.NativeLib;
import com.ixtenix.talkingtomcamp.net.enums.NativeHttpClientCode;
import com.ixtenix.talkingtomcamp.net.enums.NativeHttpClientOperation;
import com.ixtenix.talkingtomcamp.net.enums.NativeHttpClientOption;
import com.ixtenix.talkingtomcamp.net.http.OkHttpRequest;
import com.ixtenix.talkingtomcamp.net.interfaces.HttpClient;
import com.ixtenix.talkingtomcamp.net.interfaces.HttpRequest;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class NativeHttpRequest {

    private static final String TAG = NativeHttpRequest.class.getSimpleName();
    private static final String HEADERS_DELIMITER = "\n";

    /**
     * Callback given the request id once the response has been handed to native code; finish()
     * requires one to be set.
     */
    interface NativeHttpResponseListener {
        void onFinished(long requestId);
    }

    private NativeHttpClientRequest nativeHttpClientRequest;
    private int requestId;
    private int responseCode;
    private String errorMessage;
    private long timeRequested;
    private long timeReceived;
    private long duration;
    /**
     * Retries already scheduled: the backoff exponent, the value checked against the retry-count
     * option, and the count reported to native code.
     */
    private int retries = 0;
    private Map<String, String> requestHeaders;
    private boolean mInProgress;
    private HttpRequest mHttpRequest;
    private HttpClient mHttpClient;
    /**
     * Starts as OK; set to ERR_FAILED by a transport error and to ERR_ABORTED by cancelRequest.
     */
    private NativeHttpClientCode clientErrorCode = NativeHttpClientCode.NATIVE_HTTP_CLIENT_CODE_OK;
    private byte responseBody[] = null;
    private NativeHttpClientOptions requestOptions;
    /**
     * Milliseconds, as Handler.postDelayed expects; needsRetry writes it and requestRetry reads
     * it, so needsRetry must run first.
     */
    private long retryDelay;
    /**
     * Kept so cancelRequest can remove a retry that is still waiting on the handler.
     */
    private Runnable retryRunnable;
    private NativeHttpResponseListener listener;
    private Handler mHandler;

    public NativeHttpRequest(int requestId, final Handler handler, HttpClient mHttpClient, NativeHttpClientRequest nativeHttpClientRequest, NativeHttpClientOptions defaultOptions) {
        // Case-insensitive keys let the Content-Type lookup in needsRetry match however the caller
        // spelled the header name.
        requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.mHttpClient = mHttpClient;
        this.requestId = requestId;
        this.nativeHttpClientRequest = nativeHttpClientRequest;
        this.requestOptions = new NativeHttpClientOptions(defaultOptions, nativeHttpClientRequest.options);
        // Headers are parsed here, before any request exists, because getRequestHeaders returns
        // this same map.
        processAndAddRequestHeaders(nativeHttpClientRequest.headers);
        mHandler = handler;
    }

    public HttpRequest getRequest() {
        return mHttpRequest;
    }

    public void start() {
        // Set only here; retries skip start(), so every later duration counts from the first
        // attempt and the retry timeout bounds total elapsed time.
        timeRequested = new Date().getTime();
        // A request cancelled before it started reports ABORTED to native code without touching
        // the network.
        if (clientErrorCode == NativeHttpClientCode.NATIVE_HTTP_CLIENT_CODE_ERR_ABORTED) {
            sendResponseToAppAndFinish();
        } else {
            Logger.info(TAG, "NHC starting request " + requestId + ".");
            mHttpRequest = new OkHttpRequest(nativeHttpClientRequest.url, new HttpRequest.HttpRequestResponse() {

                @Override
                public void onSuccess(byte[] responseBody) {
                    // A success clears the failure of an earlier attempt, unless the request was cancelled.
                    if (clientErrorCode != NativeHttpClientCode.NATIVE_HTTP_CLIENT_CODE_ERR_ABORTED) {
                        clientErrorCode = NativeHttpClientCode.NATIVE_HTTP_CLIENT_CODE_OK;
                        NativeHttpRequest.this.errorMessage = null;
                    }
                    responseCode = mHttpRequest.getResponseCode();
                    NativeHttpRequest.this.responseBody = responseBody;
                    checkRetryOrFinish();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // A positive code is kept as the HTTP status and leaves clientErrorCode
                    // unchanged, so an HTTP error status is retried only through the content-type
                    // check; a non-positive code is a transport failure.
                    if (errorCode > 0) {
                        responseCode = errorCode;
                    } else {
                        clientErrorCode = NativeHttpClientCode.NATIVE_HTTP_CLIENT_CODE_ERR_FAILED;
                    }
                    Logger.error(TAG, "NHC NativeRequest errorCode: " + errorCode + ", errorMessage: " + errorMessage);
                    NativeHttpRequest.this.errorMessage = errorMessage;
                    checkRetryOrFinish();
                }

                @Override
                public void onCancel() {
                    // Cancellation skips the retry check and reports straight away.
                    sendResponseToAppAndFinish();
                }
            }, this.mHttpClient) {

                @Override
                public byte[] getRequestBody() {
                    // A null body falls back to the base class's default body.
                    return nativeHttpClientRequest.body != null ? nativeHttpClientRequest.body : super.getRequestBody();
                }

                @Override
                public NativeHttpClientOperation getRequestType() {
                    // An operation number with no matching constant yields null here.
                    return NativeHttpClientOperation.fromNumValue(nativeHttpClientRequest.operation);
                }

                @Override
                public int getConnectionTimeout() {
                    return requestOptions.getHttpOption(NativeHttpClientOption.NATIVE_HTTP_CLIENT_OPTION_CONNECTTIMEOUT);
                }

                @Override
                public int getRequestTimeout() {
                    return requestOptions.getHttpOption(NativeHttpClientOption.NATIVE_HTTP_CLIENT_OPTION_TIMEOUT);
                }

                @Override
                public Map<String, String> getRequestHeaders() {
                    return requestHeaders;
                }

                @Override
                public int getRequestId() {
                    return requestId;
                }

            };
            // Tells cancelRequest that there is a live request and possibly a pending retry to
            // stop.
            mInProgress = true;
            mHttpRequest.create();
            // Retries later re-send this same object without calling create() again.
            this.mHttpClient.request(getRequest());
        }
    }

    /**
     * Decides whether to retry and, on yes, sets retryDelay and increments retries. A retry needs
     * a reason (transport failure, or differing Content-Type when that option is 1) plus at least
     * one positive limit that is not exceeded: retry count, or retry timeout in milliseconds since
     * start(). Exceeding either positive limit means no retry; with both at zero or below there is
     * never a retry.
     */
    private boolean needsRetry() {
        boolean needRetry = false, retryOnFailure = false, retryOnTimeout = false;
        // Aborted requests are never retried
        if (clientErrorCode == NativeHttpClientCode.NATIVE_HTTP_CLIENT_CODE_ERR_ABORTED) {
            return false;
        }

        // Retry on failed
        if (clientErrorCode == NativeHttpClientCode.NATIVE_HTTP_CLIENT_CODE_ERR_FAILED) {
            Logger.info(TAG, "NHC : NATIVE_HTTP_CLIENT_CODE_ERR_FAILED");
            needRetry = true;
        }
        // Retry on content type mismatch
        else {
            if (requestOptions.getHttpOption(NativeHttpClientOption.NATIVE_HTTP_CLIENT_OPTION_RETRY_ON_CONTENT_TYPE_MISMATCH) == 1) {
                Logger.info(TAG, "NHC : NATIVE_HTTP_CLIENT_OPTION_RETRY_ON_CONTENT_TYPE_MISMATCH");
                // With no response headers there is nothing to compare, so no retry.
                if (mHttpRequest != null && !mHttpRequest.getResponseHeaders().isEmpty()) {
                    String responseContentType = mHttpRequest.getResponseHeaders().get("Content-Type");
                    String requestContentType = requestHeaders.get("Content-Type");
                    Logger.info(TAG, "NHC : responseContentType: " + responseContentType
                            + ", requestContentType: " + requestContentType);
                    //Retry only if both are not null and they are not equal (stored header values end in a space)
                    if (requestContentType != null && responseContentType != null && !requestContentType.trim().equals(responseContentType.trim()))
                        needRetry = true;
                }
            }
        }
        // Retry count
        if (!needRetry) {
            return false;
        }
        int retryCount = requestOptions.getHttpOption(NativeHttpClientOption.NATIVE_HTTP_CLIENT_OPTION_RETRY_COUNT);
        Logger.info(TAG, "NHC : retries " + retries + " of " + retryCount);
        // With a retry count of 3, retries 0, 1 and 2 pass; at retries 3 the request ends.
        if (retryCount > 0) {
            if (retries >= retryCount) {
                return false;
            }
            retryOnFailure = true;
        }

        timeReceived = new Date().getTime();
        duration = timeReceived - timeRequested;
        int retryTimeout = requestOptions.getHttpOption(NativeHttpClientOption.NATIVE_HTTP_CLIENT_OPTION_RETRY_TIMEOUT);
        Logger.info(TAG, "NHC : duration " + duration + " of timeout " + retryTimeout);
        // With a timeout of 10000, a failure 12000 ms after start() is not retried even if the
        // count still allows it.
        if (retryTimeout > 0) {
            if (duration > retryTimeout) {
                return false;
            }
            retryOnTimeout = true;
        }

        if (retryOnFailure || retryOnTimeout) {
            // Exponential delay
            int retryBackoff = requestOptions.getHttpOption(NativeHttpClientOption.NATIVE_HTTP_CLIENT_OPTION_RETRY_BACKOFF);
            int retryBackoffMul = requestOptions.getHttpOption(NativeHttpClientOption.NATIVE_HTTP_CLIENT_OPTION_RETRY_BACKOFF_MUL);
            // Backoff 500 and multiplier 2 give delays of 500, 1000 and 2000 ms for retries 0, 1
            // and 2; the increment comes after, so the first retry waits the plain backoff. The
            // double from Math.pow is truncated.
            retryDelay = (long) (retryBackoff * Math.pow(retryBackoffMul, retries));
            ++retries;
            return true;
        }
        return false;
    }

    private void checkRetryOrFinish() {
        if (needsRetry()) {
            requestRetry();
        } else {
            sendResponseToAppAndFinish();
        }
    }

    private void sendResponseToAppAndFinish() {
        // This duration spans all attempts since start().
        timeReceived = new Date().getTime();
        duration = timeReceived - timeRequested;
        int responseBytesLength = 0;
        if (responseBody != null) {
            responseBytesLength = responseBody.length;
        }
        String responseHeaders = "";
        if (mHttpRequest != null) {
            responseHeaders = mHttpRequest.getResponseHeadersString();
        }
        Logger.info(TAG, "NHC REQ " +
                " responding to app with requestId: " + requestId + " retryCount: " + retries +
                " timeDuration: " + duration + " httpClientErrorCode: " + clientErrorCode.getNumVal() +
                " httpResponseCode: " + responseCode + " responseHeadersString: " + responseHeaders +
                " headersLen: " + (responseHeaders != null? responseHeaders.length() : 0) +
                " responseBody: " + responseBody + " responseLen: " + responseBytesLength + " timeReceived: " + timeReceived);
        // Each string and the body are passed with their length, 0 when null, and the error code
        // goes as its number.
        NativeLib.native_libO7_NativeHttpClient_SendResponseToApp(requestId, clientErrorCode.getNumVal(),
                responseCode, errorMessage, (errorMessage != null ? errorMessage.length() : 0), responseHeaders, (responseHeaders != null ? responseHeaders.length() : 0),
                responseBody, responseBytesLength, retries, duration, timeReceived);
        // The listener is told only after native code has received the response.
        finish();
    }

    /**
     * Marks the request aborted and returns its id. If start() already ran, a pending retry is
     * removed and the live request is cancelled; if not, a later start() responds at once. Once
     * aborted, onSuccess keeps the error and needsRetry refuses.
     */
    public int cancelRequest() {
        clientErrorCode = NativeHttpClientCode.NATIVE_HTTP_CLIENT_CODE_ERR_ABORTED;
        if (mInProgress) {
            if (retryRunnable != null) mHandler.removeCallbacks(retryRunnable);
            Logger.info(TAG, "NHC cancel request in progress " + requestId + ".");
            errorMessage = "Abort! Abort! Abort!";
            mHttpRequest.cancel();
        }
        return requestId;
    }

    /**
     * Re-sends the same HttpRequest on the handler's thread after retryDelay, bypassing start(),
     * so timeRequested and mInProgress are kept.
     */
    private void requestRetry() {
        Logger.info(TAG, "NHC retry request " + requestId + " with delay: " + retryDelay + " lopper: " + Looper.myLooper());
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                mHttpClient.request(getRequest());
            }
        };
        mHandler.postDelayed(retryRunnable, retryDelay);
    }

    /**
     * Each entry is split at the first ": " only, so "Accept: text/html" gives key Accept and
     * value text/html, and a value containing ": " stays whole. An entry without ": " has no
     * second part, and indexing it throws. A repeated name, in any letter case, keeps its last
     * value.
     */
    private void processAndAddRequestHeaders(String[] requestHeaders) {
        String[] headers;
        if (requestHeaders != null && requestHeaders.length > 0) {
            for (int i = 0; i < requestHeaders.length; i++) {
                headers = requestHeaders[i].split(": ", 2);
                this.requestHeaders.put(headers[0], headers[1]);
            }
        }
    }

    /**
     * Joins entries as "Key: value\n" in map iteration order, so {A=1, B=2} gives "A: 1\nB: 2\n";
     * a null or empty map yields "".
     */
    public static String getHeaders(Map<String, String> headersMap) {
        String headers = "";
        if (headersMap != null) {
            for (String key : headersMap.keySet()) {
                String value = headersMap.get(key);
                headers += key + ": " + value + HEADERS_DELIMITER;
            }
        }
        return headers;
    }

    /**
     * setListener must have been called before a response is sent; otherwise this logs and throws
     * RuntimeException.
     */
    public void finish() {
        if (listener == null) {
            Logger.error("NHC Listener not registered!");
            throw new RuntimeException();
        } else {
            listener.onFinished(requestId);
        }
    }

    public void setListener(NativeHttpResponseListener listener) {
        this.listener = listener;
    }

    public int getRequestId() {
        return requestId;
    }
}
