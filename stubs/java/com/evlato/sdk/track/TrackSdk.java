// Stand-in for the channel SDK plugin's main class (a plugin dex loaded at run time): a local guest login, no real-name service, no payments.
package com.evlato.sdk.track;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class TrackSdk {
    private static final String TAG = "TrackSdk";
    static TrackSdk sInstance;
    private static Context sContext;
    private static Handler sHandler;
    /** Every event and lifecycle call the plugin got, one line each, e.g. "customizeEvent [188]". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;
    private boolean singleGame;

    public static void init(Context context, Handler handler) {
        sContext = context.getApplicationContext();
        sHandler = handler;
        sInstance = new TrackSdk();
    }

    private static void record(String call) {
        Log.i(TAG, call);
        System.out.println("  TrackSdk." + call);
        calls.add(call);
    }

    /** Results go to the facade's handler as a later message whose obj is the Bundle. */
    private static void post(int what, Bundle bundle) {
        sHandler.sendMessage(Message.obtain(sHandler, what, bundle));
    }

    private static Bundle result(String codeKey, int code, String resultKey, String result) {
        Bundle bundle = new Bundle();
        bundle.putInt(codeKey, code);
        bundle.putString(resultKey, result);
        return bundle;
    }

    public void onActivityCreate(Activity activity) {
        this.activity = activity;
        record("onActivityCreate");
    }

    public void onActivityResume() {
        record("onActivityResume");
    }

    public void onActivityRestart() {
        record("onActivityRestart");
    }

    public void onActivityPause() {
        record("onActivityPause");
    }

    public void onActivityStop() {
        record("onActivityStop");
    }

    public void onActivityDestroy() {
        activity = null;
        record("onActivityDestroy");
    }

    public void isSingleGame(boolean singleGame) {
        this.singleGame = singleGame;
    }

    public void onEvent(int event, LinkedList<Object> values) {
        record("onEvent " + event + " " + values);
    }

    public void customizeEvent(LinkedList<Object> values) {
        record("customizeEvent " + values);
    }

    /** A guest login under an id that this device keeps. */
    public static void showLogin(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("evlato_track", Context.MODE_PRIVATE);
        String openId = prefs.getString("open_id", null);
        if (openId == null) {
            openId = UUID.randomUUID().toString();
            prefs.edit().putString("open_id", openId).apply();
        }
        Bundle bundle = new Bundle();
        bundle.putString("mode", "guest");
        bundle.putString("account_name", "guest");
        bundle.putInt("account_type", 0);
        bundle.putString("open_id", openId);
        bundle.putString("access_token", UUID.randomUUID().toString());
        post(200, bundle);
    }

    public void logout() {
        post(400, new Bundle());
    }

    public static String getPhoneNotchInfo() {
        DisplayMetrics metrics = sContext.getResources().getDisplayMetrics();
        Activity activity = sInstance == null ? null : sInstance.activity;
        WindowInsets insets = activity == null ? null : activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        JSONObject info = new JSONObject();
        try {
            info.put("screen_width", metrics.widthPixels);
            info.put("screen_height", metrics.heightPixels);
            info.put("is_notch_screen", cutout != null);
            info.put("notch_width", cutout == null || cutout.getBoundingRects().isEmpty() ? 0 : cutout.getBoundingRects().get(0).width());
            info.put("notch_height", cutout == null ? 0 : cutout.getSafeInsetTop());
        } catch (JSONException e) {
            Log.e(TAG, "notch info", e);
        }
        return info.toString();
    }

    /** There is no real-name server: the player is not verified, and both switches stay on. */
    public void isRealNameVerification() {
        record("isRealNameVerification");
        post(314, result("is_verification_code", 0, "is_verification_result",
                "{\"code\":0,\"verified\":false,\"verification_open\":true,\"limit_open\":true}"));
    }

    /** There is no real-name service to verify with. */
    public void startVerifyActivity() {
        record("startVerifyActivity");
        post(312, result("verification_code", 1, "verification_result", "no real-name service"));
    }

    public void IdCardVerification(String idCard, String name) {
        post(316, result("idcard_verification_code", 1, "idcard_verification_result", "no real-name service"));
    }

    /** Takes note of an age that the store channel verified. */
    public void thirdVerificationInfo(int age) {
        record("thirdVerificationInfo " + age);
        post(315, result("third_verification_code", 0, "third_verification_result", "{\"age\":" + age + "}"));
    }

    /** No payment service: every purchase fails unpaid. */
    private void unpaid() {
        Bundle bundle = new Bundle();
        bundle.putInt("pay_type", 1);
        bundle.putInt("pay_code", 1);
        bundle.putString("pay_message", "no payment service");
        post(304, bundle);
    }

    public void launchPurchase(String json) {
        unpaid();
    }

    public void launchPurchase(String serverId, String serverName, String roleId, int roleLevel, String roleName,
                               int vipLevel, String productId, String productName, int price, int count, int payType,
                               String ext) {
        unpaid();
    }

    public void tomSelectPay(String json) {
        post(310, result("tom_select_pay_code", 1, "tom_select_pay_result", "no payment service"));
    }

    public void commonPayVerify(String json) {
        post(306, result("third_pay_code", 1, "third_pay_message", "no payment service"));
    }
}
