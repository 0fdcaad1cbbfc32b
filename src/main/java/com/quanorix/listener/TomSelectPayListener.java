package com.quanorix.listener;

/** Result of the payment choice (message 310). */
public interface TomSelectPayListener {
    void onSuccess(String result);

    void onFail(String result, int code);
}
