/*
 * Starts the plugin and reports how it went: startLoading posts one task to the main looper, and
 * that task calls LoadClass.getObject, then tells the loader listener of success or, on any
 * exception, of failure.
 */
package com.quanorix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Starts the plugin: LoadClass.getObject runs on the main thread after the caller's start-up, and
 * its outcome goes to the loader listener.
 */
public class PluginManager {
    private static PluginManager sInstance;
    private final Context mContext;
    /**
     * This is read only when the posted task runs, so a listener set after startLoading but before
     * the task runs still hears the outcome; with no listener set, a failure is only logged.
     */
    private LoaderListener mLoaderListener;

    private PluginManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PluginManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginManager(context);
        }
        return sInstance;
    }

    public void setLoaderListener(LoaderListener listener) {
        mLoaderListener = listener;
    }

    public void startLoading() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadClass.getObject(mContext);
                } catch (Exception e) {
                    Log.i("LogUtils", "load plugin error : " + e);
                    if (mLoaderListener != null) {
                        mLoaderListener.onLoadFail();
                    }
                    // Without this return, a failed load would also report success.
                    return;
                }
                if (mLoaderListener != null) {
                    mLoaderListener.onLoadSuccess();
                }
            }
        });
    }
}
