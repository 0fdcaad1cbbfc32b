// Stand-in for HMS's game API (com.huawei.hms.support.api.game.HuaweiGame): without HMS Core no certification is available, so no player is ever reported verified.
package com.huawei.hms.support.api.game;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;

public class HuaweiGame {
    public static final Api GAME_API = new Api("HuaweiGame.API");

    public static class HuaweiGameApi {
        public static PendingResult<CertificateIntentResult> getPlayerCertificationIntent(HuaweiApiClient client) {
            return new PendingResult<>(new CertificateIntentResult(new Status(ConnectionResult.SERVICE_MISSING), null));
        }

        public static PendingResult<PlayerCertificationInfo> getPlayerCertificationInfo(HuaweiApiClient client) {
            return new PendingResult<>(new PlayerCertificationInfo(new Status(ConnectionResult.SERVICE_MISSING), -1));
        }
    }
}
