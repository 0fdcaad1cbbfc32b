// Stand-in for HMS's utility (com.huawei.hms.api.HuaweiMobileServicesUtil): keeps the application it is given.
package com.huawei.hms.api;

import android.app.Application;

public class HuaweiMobileServicesUtil {
    private static Application sApplication;

    public static void setApplication(Application application) {
        sApplication = application;
    }
}
