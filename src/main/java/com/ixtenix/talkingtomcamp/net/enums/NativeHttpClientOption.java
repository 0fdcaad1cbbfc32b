/*
 * Keys for the numeric request options, each tagged with the number used on the native side.
 * NativeHttpRequest reads the connect and request timeouts through
 * NativeHttpClientOptions.getHttpOption, together with the retry count, retry timeout, backoff,
 * multiplier and content-type-mismatch flag.
 */
package com.ixtenix.talkingtomcamp.net.enums;

public enum NativeHttpClientOption {

    NATIVE_HTTP_CLIENT_OPTION_TIMEOUT                       (0),
    NATIVE_HTTP_CLIENT_OPTION_CONNECTTIMEOUT                (1),
    NATIVE_HTTP_CLIENT_OPTION_VERIFYPEER                    (2),
    NATIVE_HTTP_CLIENT_OPTION_VERIFYHOST                    (3),
    NATIVE_HTTP_CLIENT_OPTION_CLEAR_ACCEPT_ENCODING         (4),
    /**
     * These five drive NativeHttpRequest.needsRetry: a retry limit, a time limit in milliseconds
     * since start, a base delay in milliseconds with its multiplier, and a mismatch flag that
     * retries only when it is 1.
     */
    NATIVE_HTTP_CLIENT_OPTION_RETRY_COUNT                   (5),
    NATIVE_HTTP_CLIENT_OPTION_RETRY_TIMEOUT                 (6),
    NATIVE_HTTP_CLIENT_OPTION_RETRY_BACKOFF                 (7),
    NATIVE_HTTP_CLIENT_OPTION_RETRY_BACKOFF_MUL             (8),
    NATIVE_HTTP_CLIENT_OPTION_RETRY_ON_CONTENT_TYPE_MISMATCH(9),
    NATIVE_HTTP_CLIENT_OPTION_THREAD_SLEEP                  (10),
    NATIVE_HTTP_CLIENT_OPTION_COMPRESS_REQUEST              (11),
    NATIVE_HTTP_CLIENT_OPTION_LAST                          (12);

    private int numVal;

    NativeHttpClientOption(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Returns null for any number outside 0 to 12.
     */
    public static NativeHttpClientOption fromNumValue(int numVal) {
        for (NativeHttpClientOption option : NativeHttpClientOption.values()) {
            if (numVal == option.getNumVal()) return option;
        }
        return null;
    }

}
