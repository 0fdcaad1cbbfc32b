package com.quanorix;

/** The device location (message 303). */
public interface LocationListener {
    /**
     * The location arrives as one string, not as separate coordinates.
     */
    void onLocation(String message);
}
