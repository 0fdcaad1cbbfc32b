// Stand-in for Huawei JOS's apps client.
package com.huawei.hms.jos;

public interface JosAppsClient {
    void init();
}
