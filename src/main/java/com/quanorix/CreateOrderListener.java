package com.quanorix;

/** Result of the order creation (message 306). */
public interface CreateOrderListener {
    /**
     * Success and failure have the same shape: a numeric code plus a message.
     */
    void onSuccess(int code, String message);

    void onFail(int code, String message);
}
