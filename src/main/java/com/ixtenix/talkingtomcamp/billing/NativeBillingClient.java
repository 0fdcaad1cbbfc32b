/*
 * Forwards billing callbacks to the native game side. Each callback builds a JSON string and
 * passes it with an event constant to NativeLib.native_NativeLib_IAP_SendEventToApp. Most methods
 * send only when MainActivity has an instance and isLibO7Inited() is true; onConsumePurchase,
 * onRestoreComplete and ReadOrder send without that check. A successful receipt is also stored in
 * the "CompensationOrders" preferences, so ReadOrder can resend it, IsCompensation can report it
 * and DeleteOrder can clear it. The static ID collections are filled once by initWithGridIAP.
 */
package com.ixtenix.talkingtomcamp.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lcao.validation.LcaoCheckout;
import com.ixtenix.talkingtomcamp.Main;
import com.ixtenix.talkingtomcamp.MainActivity;
import com.ixtenix.talkingtomcamp.NativeLib;
import com.ixtenix.talkingtomcamp.TtcLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeBillingClient {

    /**
     * Keys are native IAP IDs and values are grid IAP IDs. initWithGridIAP maps each ID to itself,
     * and getNativeIAPId looks up keys by value.
     */
    public static Map<String, String> skuMap = new HashMap<String, String>();


    /**
     * initNativeIAP replaces this list outright, so IDs that initWithGridIAP appended earlier are
     * dropped.
     */
    public static List<String> nativeIAP = new ArrayList<String>();
    public static List<String> gridIAP = new ArrayList<String>();

    /**
     * Set to true before parsing starts, so every later initWithGridIAP call is ignored, even if
     * the first call stopped on a JSON error.
     */
    public static boolean isInit = false;


    public static void productInfoAvailable(BillingInfoAvailableData info) {

        try {
            JSONObject productInfoJSON = new JSONObject();

            productInfoJSON.put("productID", info.getProductID());
            productInfoJSON.put("title", info.getTitle());
            productInfoJSON.put("description", info.getDescription());
            productInfoJSON.put("price", info.getPrice());
            productInfoJSON.put("currencyCode", info.getCurrencyCode());
            // priceMicros is optional: a null or empty value leaves the key out of the JSON
            // entirely.
            if(info.priceMicros != null && !info.priceMicros.equals("")){
                productInfoJSON.put("priceMicros", info.priceMicros);
            }

            Log.d("Billing", "productInfoAvailable JAVA" + productInfoJSON.toString());
            // If the activity is missing or the native library is not ready, the product info is
            // dropped, not queued.
            if (MainActivity.getInstance() != null && MainActivity.getInstance().isLibO7Inited()) {
                NativeLib.native_NativeLib_IAP_SendEventToApp(NativeLib.NATIVELIB_EVENT_IAP_ProductInfoAvailable, productInfoJSON.toString());
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Builds a receipt with isRetry 0 and adds purchaseStatus, signature and jSON only when they
     * are non-empty. When the native side is ready, the receipt is stored before it is sent, so
     * ReadOrder can replay it later.
     */
    public static void purchaseSuccessful(BillingReceiptAvailableData data) {
        try {
            Log.d("Billing", "purchaseSuccessful JAVA" + data.getProductId());
            TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful");
            JSONObject productReceiptJSON = new JSONObject();
            productReceiptJSON.put("transactionID", data.getTransactionID());
            productReceiptJSON.put("productId", data.getProductId());
            productReceiptJSON.put("date", data.getDate());
            productReceiptJSON.put("purchaseToken", data.getPurchaseToken());
            productReceiptJSON.put("isRetry", 0);
            if(data.purchaseStatus != null && !data.purchaseStatus.equals("")){
                productReceiptJSON.put("purchaseStatus", data.getPurchaseStatus());
            }
            if (data.signature != null && !data.signature.equals("")) {
                productReceiptJSON.put("signature", data.getSignature());
            }
            //订单
            if (data.jSON != null && !data.jSON.equals("")) {
                productReceiptJSON.put("jSON", data.getjSON());
            }
            TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful  JSONObject: " + productReceiptJSON.toString() );
            if (MainActivity.getInstance() != null &&  MainActivity.getInstance().isLibO7Inited()) {
                TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful  进来了判断");
                // For package names that contain this substring, LcaoCheckout.a() must return true
                // before the receipt is stored and delivered. Otherwise the purchase is reported
                // as BILLING_ERROR_PURCHASE_CANCELED, code 6.
                if (MainActivity.getInstance().getPackageName().contains("m4399")) {
                    TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful 进入了4399的包名判断，这不科学吧");
                    if(LcaoCheckout.a()){
                        SaveOrder(productReceiptJSON.toString());
                        NativeLib.native_NativeLib_IAP_SendEventToApp(NativeLib.NATIVELIB_EVENT_IAP_PurchaseSuccessful, productReceiptJSON.toString());
                    }else{
                        TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful 进入了4399的包名判断，这不科学吧，还签名不一样了");
                        purchaseError(data.getProductId(), BillingError.BILLING_ERROR_PURCHASE_CANCELED);

                    }
                } else {
                    TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful  准备调用游戏接口，进行发放道具");
                    // Storing happens before the native call, so the receipt survives even if
                    // delivery does not finish. Each save overwrites the single "Orders" entry.
                    SaveOrder(productReceiptJSON.toString());
                    TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful  准备调用游戏接口，调用游戏的发放道具接口 : " + productReceiptJSON.toString());
                    NativeLib.native_NativeLib_IAP_SendEventToApp(NativeLib.NATIVELIB_EVENT_IAP_PurchaseSuccessful, productReceiptJSON.toString());
                    TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful  已经调用完游戏的发放道具接口");
                }


            }else{
                TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful  出现了空，或者isLibO7Inited不为ture getInstance = " + MainActivity.getInstance() );
                TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful  出现了空，或者isLibO7Inited不为ture isLibO7Inited = " + (MainActivity.getInstance() != null && MainActivity.getInstance().isLibO7Inited()) );
            }

            Log.d("Billing", "purchaseSuccessful JAVA" + productReceiptJSON.toString());
        } catch (JSONException e) {
            TtcLog.writeLog(" Android: 回调支付成功了 purchaseSuccessful  JSON 数据出现了异常");
            Log.d("Billing", "JSONException JAVA" + e);
        }
    }

    /**
     * Sends the product ID with the enum's integer code, for example
     * {"productId":"x","errorCode":6} for PURCHASE_CANCELED. A JSONException is only logged.
     */
    public static void purchaseError(String productId, BillingError errorCode) {
        try {
            JSONObject productReceiptJSON = new JSONObject();
            productReceiptJSON.put("productId", productId);
            productReceiptJSON.put("errorCode", errorCode.code);

            if (MainActivity.getInstance() != null &&  MainActivity.getInstance().isLibO7Inited()) {
                NativeLib.native_NativeLib_IAP_SendEventToApp(NativeLib.NATIVELIB_EVENT_IAP_PurchaseError, productReceiptJSON.toString());
            }
        } catch (JSONException e) {
            Log.d("Billing", "JSONException JAVA" + e);
        }
    }


    /**
     * true becomes the Connected event with payload "connected", and false becomes the Disconected
     * event with payload "disconnected".
     */
    public static void sendStatus(boolean status) {
        Log.d("Billing", "sendStatus JAVA" + status);
        if (MainActivity.getInstance() != null &&  MainActivity.getInstance().isLibO7Inited()) {
            if (status) {
                NativeLib.native_NativeLib_IAP_SendEventToApp(NativeLib.NATIVELIB_EVENT_IAP_Connected, "connected");
            } else {
                NativeLib.native_NativeLib_IAP_SendEventToApp(NativeLib.NATIVELIB_EVENT_IAP_Disconected, "disconnected");
            }
        }
    }

    /**
     * Takes each element's "id" and registers it in all three collections only if
     * Main.mPurchaseManagerImpl.getName returns non-null for it. A JSONException ends the loop but
     * keeps the IDs already added.
     */
    public static void initWithGridIAP(JSONArray gridIAPSKU) {
        Log.d("Billing", "initWithGridIAP size: " + gridIAPSKU.length() + " " + gridIAPSKU.toString());

        if (!NativeBillingClient.isInit) {
            NativeBillingClient.isInit = true;

            try {
                for (int i = 0; i < gridIAPSKU.length(); i++) {
                    String gridIAP = gridIAPSKU.getJSONObject(i).getString("id");
                    //validating if IAP exists id PurchaseManager
                    if (Main.mPurchaseManagerImpl.getName(gridIAP) != null) {
                        NativeBillingClient.gridIAP.add(gridIAP);
                        NativeBillingClient.skuMap.put(gridIAP, gridIAP);
                        NativeBillingClient.nativeIAP.add(gridIAP);
                        Log.d("Billing", "initWithGridIAP mapping nativeIAPs: " + gridIAP + " gridIAP: " + NativeBillingClient.gridIAP.get(NativeBillingClient.gridIAP.size() - 1));
                    }
                }
            } catch (JSONException e) {
                Log.d("Billing", "NativeLib_IAP_UpdatePrices " + e.getMessage());
            }
        }

    }

    public static void initNativeIAP(List<String> iaps) {
        nativeIAP = iaps;
    }

    /**
     * Scans every entry and keeps the last key whose value matches. Because initWithGridIAP maps
     * IDs to themselves, a registered ID returns itself and an unknown one returns "".
     */
    public static String getNativeIAPId(String o7iapid) {
        String nativeIapID = "";
        for (Map.Entry<String, String> entry : skuMap.entrySet()) {
            if (entry.getValue().equals(o7iapid)) {
                nativeIapID = entry.getKey();
            }
        }
        return nativeIapID;
    }

    /**
     * Sent without the readiness check that the other callbacks use.
     */
    public static void onConsumePurchase(String transactionID) {
        NativeLib.native_NativeLib_IAP_SendEventToApp(NativeLib.NATIVELIB_EVENT_IAP_OnConsumePurchase, transactionID);
    }

    public static void onRestoreComplete() {

        // The restore-complete event carries an empty payload.
        NativeLib.native_NativeLib_IAP_SendEventToApp(NativeLib.NATIVELIB_EVENT_IAP_OnRestoreComplete, "");
    }

    //清除订单信息
    public static void DeleteOrder() {
        // Clearing removes the stored "Orders" receipt, so IsCompensation then returns -100 and
        // ReadOrder sends nothing. commit() writes synchronously.
        SharedPreferences preferences = MainActivity.getInstance().getSharedPreferences("CompensationOrders", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }
    //查找订单信息
    public static int IsCompensation() {
        SharedPreferences preferences = MainActivity.getInstance().getSharedPreferences("CompensationOrders", Context.MODE_PRIVATE);
        String data = preferences.getString("Orders", "");
        // -100 means no receipt is stored; 100 means a receipt is waiting to be replayed.
        if ("".equals(data))
            return -100;
        else
            return 100;
    }
    //补发订单信息
    public static void ReadOrder() {
        try {
            SharedPreferences preferences = MainActivity.getInstance().getSharedPreferences("CompensationOrders", Context.MODE_PRIVATE);
            String data = preferences.getString("Orders", "");
            if ("".equals(data))
                return;
            JSONObject json = new JSONObject(data);
            // isRetry becomes 1, which marks this copy apart from the first send that carried 0.
            json.put("isRetry", 1);
            NativeLib.native_NativeLib_IAP_SendEventToApp(NativeLib.NATIVELIB_EVENT_IAP_PurchaseSuccessful, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //保存订单信息
    private static void SaveOrder(String Data) {
        SharedPreferences preferences = MainActivity.getInstance().getSharedPreferences("CompensationOrders", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Orders", Data);
        editor.commit();
    }

}
