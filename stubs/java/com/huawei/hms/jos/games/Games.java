// Stand-in for Huawei game service: the floating buoy is never shown.
package com.huawei.hms.jos.games;

import android.app.Activity;

public class Games {
    public static BuoyClient getBuoyClient(Activity activity) {
        return new BuoyClient() {
            @Override
            public void showFloatWindow() {
            }

            @Override
            public void hideFloatWindow() {
            }
        };
    }
}
