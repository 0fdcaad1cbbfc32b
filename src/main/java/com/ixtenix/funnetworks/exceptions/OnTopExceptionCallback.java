package com.ixtenix.funnetworks.exceptions;

/**
 * Called by {@link TopExceptionHandler} after a crash was reported, so the app can close its
 * screens before the process ends.
 */
public interface OnTopExceptionCallback {
    /**
     * Runs on the crashing thread, after the report file step, before the process ends.
     */
    void safelyCloseAndFinish();
}
