package com.quanorix.listener;

/** Result of the real-name query (messages 313 and 314). */
public interface IsVerificationResultListener {
    void onSuccess(String result);

    void onFail(String result, int code);
}
