package com.quanorix.listener;

/** Result of the report of a channel-verified age (message 315). */
public interface ThirdVerificationResultListener {
    void onSuccess(String result);

    void onFail(String result, int code);
}
