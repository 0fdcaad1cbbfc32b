// Stand-in for the native game's side of NativeLib (libNativeLib.so): a Robolectric shadow that
// records every native_* callback that Java sends to the game and prints it, one line a call.
package com.ideaworks3d.marmalade;

import com.ixtenix.talkingtomcamp.NativeLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every native callback here only records its name and arguments in calls and prints them, and
 * never reaches native code or the game. The real NativeLib methods are native, so without their
 * library loaded they would throw UnsatisfiedLinkError.
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowNativeLib {
    /** One native callback: its name and arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                if (i > 0) sb.append(", ");
                if (a instanceof byte[]) a = new String((byte[]) a, StandardCharsets.UTF_8);
                sb.append(a instanceof String ? '"' + (String) a + '"' : String.valueOf(a));
            }
            return sb.append(')').toString();
        }
    }

    /** Every callback of the current test (or since the last {@link #calls}.clear()), in order. */
    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    @Resetter
    public static void reset() {
        calls.clear();
    }

    /** The calls of the given native method, in order. */
    public static List<Call> callsOf(String name) {
        List<Call> result = new ArrayList<Call>();
        synchronized (calls) {
            for (Call c : calls) {
                if (c.name.equals(name)) result.add(c);
            }
        }
        return result;
    }

    /** The second arguments of the calls of an (int id, ...) callback with this id, e.g. IAP event 37's data. */
    public static List<Object> events(String name, int id) {
        List<Object> result = new ArrayList<Object>();
        for (Call c : callsOf(name)) {
            if (c.args[0].equals(id)) result.add(c.args.length > 1 ? c.args[1] : null);
        }
        return result;
    }

    private static void record(String name, Object... args) {
        Call call = new Call(name, Arrays.copyOf(args, args.length));
        calls.add(call);
        System.out.println("  native " + call);
    }

    @Implementation
    protected static void native_libO7_SendEventToApp(int event) {
        record("native_libO7_SendEventToApp", event);
    }

    @Implementation
    protected static void native_libO7_SendGridButtonDataToApp(String data, int size) {
        record("native_libO7_SendGridButtonDataToApp", data, size);
    }

    @Implementation
    protected static void native_libO7_SendSpecialOfferToApp(String offer, int count) {
        record("native_libO7_SendSpecialOfferToApp", offer, count);
    }

    @Implementation
    protected static void native_NativeLib_DeepLinking_SendDataToApp(String data) {
        record("native_NativeLib_DeepLinking_SendDataToApp", data);
    }

    @Implementation
    protected static void native_libO7_SendJbToApp(String jb) {
        record("native_libO7_SendJbToApp", jb);
    }

    @Implementation
    protected static void native_libO7_SendIAPDataToApp(String data) {
        record("native_libO7_SendIAPDataToApp", data);
    }

    @Implementation
    protected static void native_libO7_SendPlayerCountryCodeToApp(String countryCode) {
        record("native_libO7_SendPlayerCountryCodeToApp", countryCode);
    }

    @Implementation
    protected static void native_libO7_SendPlayerUdidHashToApp(String udidHash) {
        record("native_libO7_SendPlayerUdidHashToApp", udidHash);
    }

    @Implementation
    protected static void native_libO7_SendPlayerUidToApp(String uid) {
        record("native_libO7_SendPlayerUidToApp", uid);
    }

    @Implementation
    protected static void native_libO7_SendPlayerReportingIdToApp(String reportingId) {
        record("native_libO7_SendPlayerReportingIdToApp", reportingId);
    }

    @Implementation
    protected static void native_libO7_ReportGridDownloadErrorToApp(String reason) {
        record("native_libO7_ReportGridDownloadErrorToApp", reason);
    }

    @Implementation
    protected static void native_NativeLib_SendKeyboardKeyToApp(int keyCode) {
        record("native_NativeLib_SendKeyboardKeyToApp", keyCode);
    }

    @Implementation
    protected static void native_NativeLib_SendKeyboardHeightToApp(int height) {
        record("native_NativeLib_SendKeyboardHeightToApp", height);
    }

    @Implementation
    protected static void native_libO7_SendModelToApp(String model) {
        record("native_libO7_SendModelToApp", model);
    }

    @Implementation
    protected static void native_libO7_SendOsToApp(String os) {
        record("native_libO7_SendOsToApp", os);
    }

    @Implementation
    protected static void native_libO7_SendAppVersionToApp(String version) {
        record("native_libO7_SendAppVersionToApp", version);
    }

    @Implementation
    protected static void native_libO7_SendAppIdToApp(String appid) {
        record("native_libO7_SendAppIdToApp", appid);
    }

    @Implementation
    protected static void native_libO7_SendTimestampToApp(String timestamp) {
        record("native_libO7_SendTimestampToApp", timestamp);
    }

    @Implementation
    protected static void native_libO7_SendPlatformToApp(String platform) {
        record("native_libO7_SendPlatformToApp", platform);
    }

    @Implementation
    protected static void native_libO7_SendLvToApp(String lv) {
        record("native_libO7_SendLvToApp", lv);
    }

    @Implementation
    protected static void native_libO7_SendLcToApp(String lc) {
        record("native_libO7_SendLcToApp", lc);
    }

    @Implementation
    protected static void native_libO7_SendWifiToApp(String wifi) {
        record("native_libO7_SendWifiToApp", wifi);
    }

    @Implementation
    protected static void native_libO7_SendTzoToApp(String tzo) {
        record("native_libO7_SendTzoToApp", tzo);
    }

    @Implementation
    protected static void native_libO7_SendPrivacyBannerAHTToApp(int aht) {
        record("native_libO7_SendPrivacyBannerAHTToApp", aht);
    }

    @Implementation
    protected static void native_libO7_SendPrivacyBannerActionUrlToApp(String actionUrl) {
        record("native_libO7_SendPrivacyBannerActionUrlToApp", actionUrl);
    }

    @Implementation
    protected static void native_libO7_SendPrivacyBannerAdIdToApp(String adId) {
        record("native_libO7_SendPrivacyBannerAdIdToApp", adId);
    }

    @Implementation
    protected static void native_libO7_SendPrivacyBannerExpirationTimeToApp(int expirationTime) {
        record("native_libO7_SendPrivacyBannerExpirationTimeToApp", expirationTime);
    }

    @Implementation
    protected static void native_libO7_SendPrivacyBannerImpCountToApp(int impCount) {
        record("native_libO7_SendPrivacyBannerImpCountToApp", impCount);
    }

    @Implementation
    protected static void native_NativeLib_CountryCodeOverride_SendCountryToApp(String countryCode) {
        record("native_NativeLib_CountryCodeOverride_SendCountryToApp", countryCode);
    }

    @Implementation
    protected static void native_libO7_UserServices_SendUserLoggedInStatusToApp(int status, String accessToken) {
        record("native_libO7_UserServices_SendUserLoggedInStatusToApp", status, accessToken);
    }

    @Implementation
    protected static void native_libO7_UserServices_SendAuthDataToApp(String platformUserID, String accessToken, String timestamp, String platformAudienceID, String gameID, String hash, String userName) {
        record("native_libO7_UserServices_SendAuthDataToApp", platformUserID, accessToken, timestamp, platformAudienceID, gameID, hash, userName);
    }

    @Implementation
    protected static void native_libO7_UserServices_SendSavedGameToApp(String gameId, String gameData, int gameDataLength) {
        record("native_libO7_UserServices_SendSavedGameToApp", gameId, gameData, gameDataLength);
    }

    @Implementation
    protected static void native_libO7_NativeHttpClient_SendResponseToApp(int requestId, int clientCode, int statusCode, String errorMsg, int errorMsgLength, String headers, int headersLength, byte[] body, int bodyLength, int retries, long duration, long timeReceived) {
        record("native_libO7_NativeHttpClient_SendResponseToApp", requestId, clientCode, statusCode, errorMsg, errorMsgLength, headers, headersLength, body, bodyLength, retries, duration, timeReceived);
    }

    @Implementation
    protected static void native_NativeLib_Firebase_SendEventToApp(int requestId, int operation, String data, byte[] byData, int dataLength) {
        record("native_NativeLib_Firebase_SendEventToApp", requestId, operation, data, byData, dataLength);
    }

    @Implementation
    protected static void native_NativeLib_Firebase_LoggedIn(boolean bLoggedIn) {
        record("native_NativeLib_Firebase_LoggedIn", bLoggedIn);
    }

    @Implementation
    protected static void native_libO7_OnVideoRewardedAdShown(boolean successfully, String url) {
        record("native_libO7_OnVideoRewardedAdShown", successfully, url);
    }

    @Implementation
    protected static void native_NativeLib_IAP_SendEventToApp(int requestId, String data) {
        record("native_NativeLib_IAP_SendEventToApp", requestId, data);
    }

    @Implementation
    protected static void native_libO7_RewardedVideoAdReady() {
        record("native_libO7_RewardedVideoAdReady");
    }

    @Implementation
    protected static void native_NativeLib_Bradedex_SendEventToApp(int requestId, String data) {
        record("native_NativeLib_Bradedex_SendEventToApp", requestId, data);
    }
}
