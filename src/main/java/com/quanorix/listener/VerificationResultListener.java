package com.quanorix.listener;

/** Result of the real-name verification screen (message 312). */
public interface VerificationResultListener {
    void onSuccess(String result);

    void onFail(String result, int code);
}
