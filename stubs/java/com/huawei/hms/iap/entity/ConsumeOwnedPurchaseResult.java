// Stand-in for Huawei IAP's consume result (the app reads nothing from it).
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
