// Stand-in for Huawei IAP's product info result (the app reads nothing from it).
package com.huawei.hms.iap.entity;

public class ProductInfoResult {
}
