/*
 * Static bridge between an Android activity and native code. It keeps an activity, app id and open
 * id in static fields, so all instances and static methods share one copy. Through that state it
 * fires an exit event on the UI thread, opens a web page activity chosen by key, and signs strings
 * with HMAC-SHA1 as Base64. It also posts form data described by a JSON request and forwards each
 * entry of the reply's data array to native code. Init must run before onExit or showWbeView,
 * because both dereference the stored activity.
 */
package com.bradedex.demand;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingtomcamp.NativeLib;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class BradedexRealize implements BradedexInterface {

    /**
     * Static, so a value set through AppId on any instance replaces it for every instance.
     */
    private static String mAppId = "YOUR_APP_ID";
    private static String mOpenId = "";
    private static Activity mActivity = null;

    /**
     * Must be called before onExit and showWbeView, which use this activity without a null check.
     */
    public static void Init(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void AppId(String AppId) {
        mAppId = AppId;
    }


    @Override
    public void OpenId(String OpenId) {
        Log.e("jdev", "----反射openid ： " + OpenId);
        mOpenId = OpenId;
    }

    @Override
    public void InitComplete(boolean isOk) {

    }

    @Override
    public void PhoneBang(String BangData) {

    }

    /**
     * Posts to the UI thread so the exit event is fired there whichever thread calls this;
     * listeners registered with EventBus receive code -10.
     */
    public static void onExit() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("jdev", "------------退出调用 ");
                // exit game event
                EventBus.getInstance().fireEvent(-10);
            }
        });
    }
    /**
     * Only "eula" and "privacy_policy" select a URL; any other key leaves url null, and that null
     * is what goes into the WebViewUrl extra.
     */
    public static void showWbeView(String pageKey) {
        String url = null;

        if ("eula".equals(pageKey)) {
            url = "https://static.vendor.example/eula.html";
        } else if ("privacy_policy".equals(pageKey)) {
            url = "https://static.vendor.example/privacy.html";
        }
        Intent in = new Intent(mActivity,TheLawWebview.class);
        in.putExtra("WebViewUrl", url);
        mActivity.startActivity(in);
    }
    /**
     * Signs the given string with the fixed key below and returns Base64 text, or null when the
     * algorithm or key is rejected.
     */
    public static String ActivitySignature(String date) {
        return genHMAC(date, "YOUR_HMAC_KEY");
    }
    /**
     * Key and data are both turned into bytes with getBytes() in the platform default charset, so
     * a signature matches one computed elsewhere only if both sides encode the same way.
     */
    private static String genHMAC(String data, String key) {
        byte[] result = null;
        try {

            //construct the secret key from the byte array
            javax.crypto.spec.SecretKeySpec signinKey = new javax.crypto.spec.SecretKeySpec(key.getBytes(), "HmacSHA1");

            //get a hmac_sha1 key from the factory
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            //initialize the mac object with the key generated
            mac.init(signinKey);

            //compute the hmac on the input data bytes data.getBytes()
            byte[] rawHmac = mac.doFinal(data.getBytes());
            result = org.apache.commons.codec.binary.Base64.encodeBase64(rawHmac);

        } catch (java.security.NoSuchAlgorithmException e) {
            System.err.println(e.getMessage());
        } catch (java.security.InvalidKeyException e) {
            System.err.println(e.getMessage());
        }

        // result stays null only when one of the two caught exceptions was thrown before the
        // Base64 step.
        if (result != null) {
            return new String(result);
        } else {
            return null;
        }
    }

    /**
     * Data is JSON with "url" and "data", where data is form text containing "&sign="; only the
     * part after "&sign=" is URL-encoded in UTF-8 and the rest is sent as given, so
     * "a=1&sign=x+y/z" is posted as "a=1&sign=x%2By%2Fz".
     */
    public static String NoticeHttp(String Data) {
        String responseStr = "";
        HttpURLConnection connection = null;
        try {
            JSONObject jsonObject = new JSONObject(Data);

            URL url = new URL(jsonObject.getString("url"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.connect();
            //POST请求
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            String[] split = jsonObject.getString("data").split("&sign=");
            String formData = split[0] + "&sign=" + URLEncoder.encode(split[1], "utf-8");
            out.writeBytes(formData);
            out.flush();
            out.close();
            // Only an HTTP 200 reply is read; the raw body is returned whatever its JSON code, and
            // "" is returned when no body was read.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String lines = "";
                while ((lines = reader.readLine()) != null) {
                    sb.append(lines);
                }
                responseStr = sb.toString();
                JSONObject data = new JSONObject(responseStr);
                // The code is compared as a string, and the inner "data" is itself a JSON array
                // held as a string, parsed separately; each element goes to native code as notice
                // content.
                if ("200".equals(data.getString("code"))) {
                    JSONArray DataArray = new JSONArray(data.getString("data"));
                    for (int i = 0; i < DataArray.length(); i++) {
                        String nativeData = DataArray.getString(i);
                        NativeLib.native_NativeLib_Bradedex_SendEventToApp(NativeLib.NATIVELIB_EVENT_Bradedex_Notice_Content, nativeData);
                    }
                }
                reader.close();

            } else {
                //网络连接未成功，打印一下异常信息
                Log.e("JdevHttpUrl", "---JdevHttpUrl 返回 非 200");
            }

        } catch (Exception e) {

            // Any failure (bad JSON, a missing key, no "&sign=" in data, network errors) is
            // printed, and the method returns whatever responseStr held by then, possibly the body
            // read before a parse failure.
            e.printStackTrace();
        } finally {
            // Running in finally releases the connection on success and failure alike.
            if (connection != null) {
                connection.disconnect(); //断开连接
            }
        }

        return responseStr;
    }


}
