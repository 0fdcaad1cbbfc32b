package com.ixtenix.promo.news;

import android.graphics.Bitmap;

/**
 * Events of the news video view.
 */
public interface OnNewsVideoController {
    void onStarted();

    void onProgress(int duration);

    void onError(int where);

    void onCompleted(Bitmap frame);

    void onSound(boolean muted);
}
