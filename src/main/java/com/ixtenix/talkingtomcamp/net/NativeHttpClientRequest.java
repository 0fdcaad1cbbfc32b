/*
 * Bundles the fields of one HTTP request as public values set by the constructor. options is an
 * array indexed by option number, in the form NativeHttpClientOptions overlays onto the global
 * settings.
 */
package com.ixtenix.talkingtomcamp.net;

/**
 * plain holder for the data of a single HTTP request
 */
public class NativeHttpClientRequest {
    public int operation;
    public String url;
    public String[] headers;
    public int headersLast;
    public byte[] body;
    public int bodyLen;
    public int[] options;

    public NativeHttpClientRequest(int operation, String url, String[] headers, int headersLast, byte[] body,
                                   int bodyLen, int[] options) {
        this.operation = operation;
        this.url = url;
        this.headers = headers;
        this.headersLast = headersLast;
        this.body = body;
        this.bodyLen = bodyLen;
        this.options = options;
    }

}
