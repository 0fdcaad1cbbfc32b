/*
 * Request methods keyed by the operation number native code supplies. NativeHttpRequest converts
 * that number through fromNumValue, and 0 stands for no operation.
 */
package com.ixtenix.talkingtomcamp.net.enums;

/**
 * Possible operations of the native HTTP client.
 */
public enum NativeHttpClientOperation {
    NATIVE_HTTP_CLIENT_OPERATION_NONE (0),
    NATIVE_HTTP_CLIENT_OPERATION_GET  (1),
    NATIVE_HTTP_CLIENT_OPERATION_POST (2);

    private int numVal;

    NativeHttpClientOperation(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Linear search over the constants; an unknown number returns null.
     */
    public static NativeHttpClientOperation fromNumValue(int numVal) {
        for (NativeHttpClientOperation option : NativeHttpClientOperation.values()) {
            if (numVal == option.getNumVal()) return option;
        }
        return null;
    }
}
