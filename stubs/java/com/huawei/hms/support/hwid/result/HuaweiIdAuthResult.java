// Stand-in for Huawei ID's sign-in screen result: read from its JSON {"statusCode": N}; status 0
// means signed in. No screen gives one here, so only a test's own result signs a player in.
package com.huawei.hms.support.hwid.result;

import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiIdAuthResult {
    private Status status;
    private AuthHuaweiId huaweiId;

    public HuaweiIdAuthResult fromJson(String json) throws JSONException {
        HuaweiIdAuthResult result = new HuaweiIdAuthResult();
        result.status = new Status(new JSONObject(json).getInt("statusCode"));
        result.huaweiId = result.status.getStatusCode() == 0 ? new AuthHuaweiId() : null;
        return result;
    }

    public Status getStatus() {
        return status;
    }

    public AuthHuaweiId getHuaweiId() {
        return huaweiId;
    }
}
