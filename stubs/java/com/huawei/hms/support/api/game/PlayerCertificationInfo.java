// Stand-in for HMS's player certification info (com.huawei.hms.support.api.game.PlayerCertificationInfo): hasAdault 1 adult, 0 minor, -1 unknown.
package com.huawei.hms.support.api.game;

import com.huawei.hms.support.api.client.Status;

public class PlayerCertificationInfo {
    private final Status status;
    private final int hasAdault;

    public PlayerCertificationInfo(Status status, int hasAdault) {
        this.status = status;
        this.hasAdault = hasAdault;
    }

    public Status getStatus() {
        return status;
    }

    public int hasAdault() {
        return hasAdault;
    }
}
