/*
 * Classifies purchase SKUs by substring and posts purchase receipts to a REST receipts endpoint.
 * statisticReport checks a static disable flag and the required map keys, then builds a signed
 * query string from app, device, platform and time-zone data. It POSTs a JSON receipt with up to
 * three attempts. On a 200 or 400 reply it fires events through the passed EventBus on the UI
 * thread. disableStatistic and enableStatistic toggle the flag that short-circuits every report.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class O7ChinaStatisticUtil {

    private final static String TAG = O7ChinaStatisticUtil.class.getName();

    /**
     * While true, statisticReport returns 200 at once without sending anything, so callers see
     * success.
     */
    private static boolean disableReport = false;

    /**
     * Consumable only if not a subscription and none of the listed words appear; "unlimited"
     * excludes a SKU only when it has no underscore. "coins_unlimited_5" is consumable,
     * "unlimited" and "gold_unlock" are not.
     */
    public static boolean isConsumable(String sku) {
        if (!isSubscription(sku) && !sku.contains("infinite") && !sku.contains("unlock") && !sku.contains("upgrade") && !sku.contains("character") && !sku.contains("double") && !sku.contains("puzzles") && (!sku.contains("unlimited") || sku.contains("_")) && !sku.contains("build") && !sku.contains("removeads")) {
            return true;
        }
        return false;
    }

    public static boolean isSubscription(String sku) {
        return sku.contains("subscription");
    }

    public static void disableStatistic() {
        disableReport = true;
    }

    public static void enableStatistic() {
        disableReport = false;
    }

    /**
     * Only key presence is checked; a key mapped to null still passes.
     */
    public static boolean isDataProcessable(HashMap<String, String> statisticData) {
        if (statisticData.containsKey("itemId") && statisticData.containsKey("userId") && statisticData.containsKey("purchaseToken") && statisticData.containsKey("price") && statisticData.containsKey("currency")) {
            return true;
        }
        return false;
    }

    /**
     * Returns 200 when disabled, -1 when keys are missing or no attempt got a responseCode,
     * otherwise the last responseCode received.
     */
    public static int statisticReport(final Activity activity, final EventBus eventBus, HashMap<String, String> statisticData, PurchaseManager.PurchaseState purchaseState) {
        if (disableReport) {
            return HttpURLConnection.HTTP_OK;
        }
        if (!isDataProcessable(statisticData)) {
            return -1;
        }
        final String itemId = statisticData.get("itemId");
        String userId = statisticData.get("userId");
        String purchaseToken = statisticData.get("purchaseToken");
        String price = statisticData.get("price");
        String currency = statisticData.get("currency");
        String appId = activity.getPackageName();
        long timeStamp = System.currentTimeMillis();
        // The signature is the SHA-1 of userId, the millisecond timeStamp and a fixed salt
        // concatenated; the same timeStamp is sent as t and in the JSON body.
        String s = Util.SHA1(userId + timeStamp + "YOUR_RECEIPT_SIGNATURE_SALT");
        String URL = "https://apps.example/rest/receipts/v2/users";
        if (FunNetworks.getDevBackendMarker().exists()) {
            URL = FunNetworks.devMarkerReplaceUrl(URL);
        }
        String p_param;
        // A package counts if it equals the single named package or starts with any listed prefix.
        // For those, p is the grid prefix's last path segment ("a/b/c" gives "c", no slash gives
        // the whole string).
        String[] tencentFamily = new String[]{"com.ixtenix.talkingtomcandyrun", "com.ixtenix.talkingtomjetski", "com.ixtenix.talkingtomcamp", "com.ixtenix.talkingtom", "com.ixtenix.talkingtom2", "com.ixtenix.talkingangelafree"};
        boolean isTencentPackage = activity.getPackageName().equals("com.tencent.tmgp.talkingangela.tencent0");
        for (String appIdPrefix : tencentFamily) {
            if (activity.getPackageName().startsWith(appIdPrefix)) {
                isTencentPackage = true;
                break;
            }
        }
        if (isTencentPackage) {
            String prefix = FunNetworks.getGridURLPrefix();
            p_param = prefix.substring(prefix.lastIndexOf("/") + 1);
        } else {
            p_param = FunNetworks.getPlatformUrlPath();
        }
        // Only userId and the version name are URL-encoded; the optional accountId, osVersion and
        // deviceModel values are appended as is. tZO is the raw offset in seconds, ignoring
        // daylight saving: UTC+8 gives 28800.
        String parameters = "?aId=" + appId + "&u=" + URLEncoder.encode(userId) + "&s=" + s + "&t=" + timeStamp + "&aV=" + URLEncoder.encode(Util.getVersionName(activity)) + "&lV=" + FunNetworks.LIBRARY_VERSION + "&p=" + p_param + "&tZO=" + (TimeZone.getDefault().getRawOffset() / 1000) + "&lC=" + Util.getO7LanguageCodeParam();
        if (statisticData.containsKey("accountId")) {
            parameters = parameters + "&acId=" + statisticData.get("accountId");
        }
        if (statisticData.containsKey("osVersion")) {
            parameters = parameters + "&oV=" + statisticData.get("osVersion");
        }
        if (statisticData.containsKey("deviceModel")) {
            parameters = parameters + "&dM=" + statisticData.get("deviceModel");
        }
        // replaceApps2Maybe sees only the base URL; the query is appended afterwards.
        URL = FunNetworks.replaceApps2Maybe(URL, activity) + parameters;
        Log.i(TAG, "O7 statistic url: " + URL);
        Map<String, String> headers = new TreeMap();
        headers.put("Content-Type", "application/json");
        // Any PurchaseState other than the three below leaves pS empty.
        String pS = "";
        switch (purchaseState) {
            case PURCHASED:
                pS = "VALID";
                break;
            case ERROR:
                pS = "INVALID";
                break;
            case CANCELED:
                pS = "CANCELED";
                break;
        }
        JSONObject jsonItem = new JSONObject();
        try {
            jsonItem.put("id", purchaseToken);
            jsonItem.put("appId", appId);
            jsonItem.put("productId", itemId);
            jsonItem.put("timestamp", timeStamp);
            jsonItem.put("currency", currency);
            jsonItem.put("price", price);
            jsonItem.put("pS", pS);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        int result = -1;
        int retry = 0;
        // Retry up to three times while there is no response or the service is unavailable
        while ((result == -1 || result == HttpURLConnection.HTTP_UNAVAILABLE) && retry < 3) {
            retry++;
            Log.d(TAG, "statistic report try #" + retry);
            try {
                JSONObject json = RESTClient.getJSONObject(URL, jsonItem.toString(), RESTClient.RequestType.POST, FunNetworks.getUserAgent(), new StringBuilder(), false, headers);
                Log.d(TAG, "O7 statistic report, json data " + json);
                // A thrown request or a missing responseCode leaves result unchanged, so the loop
                // tries again.
                result = json.getInt("responseCode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "statistic report result: " + result);
        // Any code other than 200 or 400, including -1 after three failed attempts, returns
        // without firing events.
        if (result != HttpURLConnection.HTTP_OK && result != HttpURLConnection.HTTP_BAD_REQUEST) {
            return result;
        }
        final int responseCode = result;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Event -203 tells whether the server accepted the receipt; -204, carrying itemId,
                // follows only on 200.
                eventBus.fireEvent(-203, Boolean.valueOf(responseCode == HttpURLConnection.HTTP_OK));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    eventBus.fireEvent(-204, itemId);
                }
            }
        });
        return result;
    }
}
