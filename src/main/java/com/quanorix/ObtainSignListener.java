package com.quanorix;

/** Result of the order signing (message 307). */
public interface ObtainSignListener {
    /**
     * The signing outcome comes back as a code plus a message.
     */
    void onSuccess(int code, String message);

    void onFail(int code, String message);
}
