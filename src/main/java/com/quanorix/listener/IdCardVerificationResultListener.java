package com.quanorix.listener;

/** Result of the ID-card check (message 316). */
public interface IdCardVerificationResultListener {
    void onSuccess(String result);

    void onFail(String result, int code);
}
