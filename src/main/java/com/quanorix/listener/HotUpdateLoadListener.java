package com.quanorix.listener;

/** The hot-update configuration (message 311). */
public interface HotUpdateLoadListener {
    void getHotUpdateConfigCallBack(String result);
}
