// Stand-in for Huawei IAP (an app-store billing service): no purchase is paid. The client answers
// with no store: the pay screen cannot be opened, a pay-screen result without data is a cancel,
// and the owned (paid, unconsumed) purchases are only those that a test itself adds.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class Iap {
    private static final List<String> ownedData = new ArrayList<String>();
    private static final List<String> ownedSignatures = new ArrayList<String>();

    /** For tests only: a paid purchase that the store keeps until it is consumed. */
    public static synchronized void addOwnedPurchase(String inAppPurchaseData, String signature) {
        ownedData.add(inAppPurchaseData);
        ownedSignatures.add(signature);
    }

    public static IapClient getIapClient(Activity activity) {
        return new Client();
    }

    private static class Client implements IapClient {
        @Override
        public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
            // Ignores the request and gives an empty result; the real client returns the store's
            // details for the products asked for.
            return Task.forResult(new ProductInfoResult());
        }

        @Override
        public Task<PurchaseIntentResult> createPurchaseIntentWithPrice(PurchaseIntentWithPriceReq req) {
            synchronized (Iap.class) {
                if (!ownedData.isEmpty()) {
                    return Task.forException(new IapApiException(60051, "an owned purchase is not consumed"));
                }
            }
            return Task.forException(new IapApiException(60001, "no store in this stand-in"));
        }

        @Override
        public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
            return new PurchaseResultInfo(data.getIntExtra("returnCode", 60000),
                    data.getStringExtra("inAppPurchaseData"), data.getStringExtra("inAppDataSignature"));
        }

        @Override
        public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
            synchronized (Iap.class) {
                // The request is ignored, so every owned purchase comes back in one page; the real
                // client filters by price type and pages with a continuation token.
                return Task.forResult(new OwnedPurchasesResult(new ArrayList<String>(ownedData),
                        new ArrayList<String>(ownedSignatures)));
            }
        }

        @Override
        public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
            synchronized (Iap.class) {
                for (int i = 0; i < ownedData.size(); i++) {
                    try {
                        if (new InAppPurchaseData(ownedData.get(i)).getPurchaseToken().equals(req.getPurchaseToken())) {
                            ownedData.remove(i);
                            ownedSignatures.remove(i);
                            return Task.forResult(new ConsumeOwnedPurchaseResult());
                        }
                    } catch (JSONException e) {
                        // not a purchase of this token
                    }
                }
            }
            return Task.forException(new IapApiException(60050, "no owned purchase with this token"));
        }
    }
}
