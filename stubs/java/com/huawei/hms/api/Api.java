// Stand-in for an HMS API a client asks for (com.huawei.hms.api.Api), e.g. HuaweiGame.GAME_API.
package com.huawei.hms.api;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
