package com.quanorix;

/** Result of a plugin payment (message 304). */
public interface PayListener {
    /**
     * A payment can also end as cancelled or still processing.
     */
    void onSuccess(int code, String message);

    void onFail(int code, String message);

    void onCancel(int code, String message);

    void onProcessing(int code, String message);
}
