// Stand-in for a signed-in Huawei ID (the app reads nothing from it).
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
}
