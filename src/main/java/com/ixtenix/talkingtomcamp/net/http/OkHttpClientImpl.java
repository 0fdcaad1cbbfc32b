/*
 * Holds one shared OkHttpClient that getClient hands out for OkHttpRequest to copy per call, and
 * runs a request by calling that request's own request() method.
 */
package com.ixtenix.talkingtomcamp.net.http;

import com.ixtenix.talkingtomcamp.net.interfaces.HttpClient;
import com.ixtenix.talkingtomcamp.net.interfaces.HttpRequest;

import okhttp3.OkHttpClient;

public class OkHttpClientImpl implements HttpClient {
    OkHttpClient client = new OkHttpClient();

    @Override
    public void request(HttpRequest request) {
        request.request();
    }

    @Override
    public void cancel(HttpRequest request) {

    }

    @Override
    public Object getClient() {
        return client;
    }

}
