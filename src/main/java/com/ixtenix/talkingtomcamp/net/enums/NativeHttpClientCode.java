/*
 * Result codes sent to native code with each response. The explicit number from getNumVal is what
 * gets passed, and fromNumValue maps it back.
 */
package com.ixtenix.talkingtomcamp.net.enums;

/**
 * Possible error codes of the native HTTP client.
 */
public enum NativeHttpClientCode {
    NATIVE_HTTP_CLIENT_CODE_OK          (0),
    NATIVE_HTTP_CLIENT_CODE_ERR_FAILED  (1),
    NATIVE_HTTP_CLIENT_CODE_ERR_ABORTED (2);

    private int numVal;

    NativeHttpClientCode(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Any number without a matching constant yields null.
     */
    public static NativeHttpClientCode fromNumValue(int numVal) {
        for (NativeHttpClientCode code : NativeHttpClientCode.values()) {
            if (numVal == code.getNumVal()) return code;
        }
        return null;
    }
}
