package com.ixtenix.talkingtomcamp.net.interfaces;

import com.ixtenix.talkingtomcamp.net.enums.NativeHttpClientOperation;

import java.util.Map;

/**
 * A single HTTP exchange. Response getters are only valid after a response arrives; before that
 * the code is 0 and the headers are empty.
 */
public interface HttpRequest {

    /**
     * Generates request from client request to server. For cancel to work this method is needed.
     */
    void create();

    /**
     * Sends request to the server.
     */
    void request();

    /**
     * Body request type - GET, POST, etc.
     *
     * @return A NativeHttpClientOperation enum value.
     */
    NativeHttpClientOperation getRequestType();

    /**
     * Request headers.
     *
     * @return A {@code Map<String, String>} object containing all defined headers. Can be
     * {@code null}
     */
    Map<String, String> getRequestHeaders();

    /**
     * Response headers.
     *
     * @return A {@code Map<String, String>} object containing all defined headers. Can be
     * {@code null}
     */
    Map<String, String> getResponseHeaders();

    /**
     * Response headers string format.
     *
     * @return A string containing all defined headers. Can be
     * {@code null}
     */
    String getResponseHeadersString();

    /**
     * Request Body.
     *
     * @return A byte array containing body.
     */
    byte[] getRequestBody();

    /**
     * @return Returns an unique identifier.
     */
    int getRequestId();

    /**
     * @return Returns HTTP response code for this exact request.
     */
    int getResponseCode();

    /**
     * @return Returns connection timeout.
     */
    int getConnectionTimeout();

    /**
     * @return Returns read timeout.
     */
    int getRequestTimeout();

    /**
     * Cancel request.
     */
    void cancel();

    /**
     * @return Returns request.
     */
    Object getRequest();

    /**
     * Callbacks for the outcome of a request.
     */
    interface HttpRequestResponse {

        /**
         * Call when our request is finished successfully.
         *
         * @param response
         * Raw response of our request (body).
         */
        void onSuccess(byte[] response);

        /**
         * Call when we encounter error.
         *
         * @param errorCode
         * The response code.
         *
         * @param errorMessage
         * The error message.
         */
        void onError(int errorCode, String errorMessage);

        /**
         * Call when our request is canceled.
         */
        void onCancel();
    }
}
