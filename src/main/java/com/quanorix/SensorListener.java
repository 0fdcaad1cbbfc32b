package com.quanorix;

/** Gravity and gyroscope readings (messages 301 and 302). */
public interface SensorListener {
    /**
     * Readings arrive as strings, not as numeric values.
     */
    void onGravity(String message);

    void onGyroscope(String message);
}
