package com.quanorix.listener;

/** Whether this is the first run (message 309). */
public interface IsFirstRunListener {
    void onFirstRunNotify(boolean isFirstRun);
}
