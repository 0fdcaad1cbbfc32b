package com.quanorix;

/** Result of the third-party login (message 305). */
public interface ThirdLoginListener {
    /**
     * Like the order and signing results: a code plus a message.
     */
    void onSuccess(int code, String message);

    void onFail(int code, String message);
}
