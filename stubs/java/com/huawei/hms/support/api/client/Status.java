// Stand-in for HMS's call status (com.huawei.hms.support.api.client.Status): a status code; HMS is absent, so no screen resolves it.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public PendingIntent getResolution() {
        return null;
    }

    public boolean hasResolution() {
        // Always false, unlike HMS, which reports whether a resolution exists.
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
