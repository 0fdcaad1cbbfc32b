// Stand-in for Huawei update SDK's upgrade info (the stand-in never offers one).
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
}
