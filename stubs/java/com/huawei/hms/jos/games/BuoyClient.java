// Stand-in for Huawei game service's floating buoy.
package com.huawei.hms.jos.games;

public interface BuoyClient {
    void showFloatWindow();

    void hideFloatWindow();
}
