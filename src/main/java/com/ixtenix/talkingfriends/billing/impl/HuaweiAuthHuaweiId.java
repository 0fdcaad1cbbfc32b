package com.ixtenix.talkingfriends.billing.impl;

import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiAuthHuaweiId {

    /**
     * Shared by all instances; null until a silent or interactive sign-in succeeds, and buy()
     * treats null as not signed in.
     */
    private static AuthHuaweiId mAuthHuaweiId = null;

    /**
     * Huaweiid Authentication ID
     * @param authHuaweiId signed-in HUAWEI ID
     */
    public static void setAuthHuaweiId(AuthHuaweiId authHuaweiId) {
        mAuthHuaweiId = authHuaweiId;
    }

    /**
     * Huaweiid Authentication ID
     * @return signed-in HUAWEI ID, or null if not signed in
     */
    public static AuthHuaweiId getAuthHuaweiId() {
        return mAuthHuaweiId;
    }
}
