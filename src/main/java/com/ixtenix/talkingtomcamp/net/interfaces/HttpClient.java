package com.ixtenix.talkingtomcamp.net.interfaces;

/**
 * Abstraction over the HTTP library, so request classes can use it without depending on a specific
 * one.
 */
public interface HttpClient {

    /**
     * Launch a request.
     *
     * @param request
     * The Request that we want to launch.
     */
    void request(HttpRequest request);

    /**
     * Cancel certain request.
     *
     * @param request
     * The Request that we want to cancel.
     */
    void cancel(HttpRequest request);

    /**
     * Returns the underlying library client; callers must cast it to the concrete type.
     */
    Object getClient();
}
