/*
 * Connects a native game layer to the Android app. The instance methods mostly forward to the
 * MainActivity singleton and report results as ints, with booleans mapped to 1 or 0, while the
 * static native methods carry data the other way. Every delegating call assumes
 * MainActivity.getInstance() already returns a live activity. The methods with a buffer parameter
 * are stubs returning 0, and each has a String counterpart that returns the real value. The only
 * mutable state is the static hasPlayerBoughtAnything flag, which libO7_Init and
 * libO7_SetDidUserBuyAnything write. NativeLib_BradedexCall and NativeLib_BradedexGetString
 * dispatch on command strings, and the two share a GameCache entry in SharedPreferences.
 */
package com.ixtenix.talkingtomcamp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.bradedex.demand.BradedexRealize;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingtomcamp.billing.NativeBillingClient;
import com.ixtenix.talkingtomcamp.firebase.FirebaseCredentials;
import com.ixtenix.talkingtomcamp.firebase.FirebaseQuery;
import com.ixtenix.talkingtomcamp.net.NativeHttp;
import com.ixtenix.talkingtomcamp.net.NativeHttpClientRequest;

/**
 * Holds no per-instance fields, so every instance shares the same static purchase flag and the
 * same logger tag.
 */
public class NativeLib {

    /** IDs of the native events */
    public static final int NATIVELIB_EVENT_GridButtonLoaded               = 1;
    public static final int NATIVELIB_EVENT_ShowGridView                   = 2;
    public static final int NATIVELIB_EVENT_PauseApp                       = 3;
    public static final int NATIVELIB_EVENT_RestoreApp                     = 4;
    public static final int NATIVELIB_EVENT_DialogBtn1                     = 5;
    public static final int NATIVELIB_EVENT_DialogBtn2                     = 6;
    public static final int NATIVELIB_EVENT_SpecialOffersClear             = 7;
    public static final int NATIVELIB_EVENT_SpecialOffersAdd               = 8;
    public static final int NATIVELIB_EVENT_PushNotificationsEnabled       = 9;
    public static final int NATIVELIB_EVENT_PushNotificationsReceived      = 10;
    public static final int NATIVELIB_EVENT_ShowNews                       = 11;
    public static final int NATIVELIB_EVENT_PlayerCountryCode              = 12;
    public static final int NATIVELIB_EVENT_PlayerUid                      = 13;
    public static final int NATIVELIB_EVENT_ReportingId                    = 14;
    public static final int NATIVELIB_EVENT_GridDownloadError              = 15;
    public static final int NATIVELIB_EVENT_KeyboardKey                    = 16;
    public static final int NATIVELIB_EVENT_SendIAPDataToApp               = 17;
    public static final int NATIVELIB_EVENT_SendModelToApp                 = 18;
    public static final int NATIVELIB_EVENT_SendOsToApp                    = 19;
    public static final int NATIVELIB_EVENT_SendAppVersionToApp            = 20;
    public static final int NATIVELIB_EVENT_SendAppIdToApp                 = 21;
    public static final int NATIVELIB_EVENT_SendTimestampToApp             = 22;
    public static final int NATIVELIB_EVENT_SendPlatformToApp              = 23;
    public static final int NATIVELIB_EVENT_SendLvToApp                    = 24;
    /**
     * ID 25 has no constant, so the IDs in this block are not contiguous.
     */
    public static final int NATIVELIB_EVENT_SendLcToApp                    = 26;
    public static final int NATIVELIB_EVENT_SendWifiToApp                  = 27;
    public static final int NATIVELIB_EVENT_SendTzoToApp                   = 28;
    public static final int NATIVELIB_EVENT_SendUserLoggedInStatusToApp    = 29;
    public static final int NATIVELIB_EVENT_GiveVideoAdReward              = 30;
    public static final int NATIVELIB_EVENT_CancelVideoAdReward            = 31;
    public static final int NATIVELIB_EVENT_RewardedVideoAdReady           = 32;

    public static final int NATIVELIB_EVENT_Chat_ChildAdded                = 33;
    public static final int NATIVELIB_EVENT_Chat_ChildChanged              = 34;
    public static final int NATIVELIB_EVENT_Chat_ChildRemoved              = 35;

    public static final int NATIVELIB_EVENT_IAP_Connected                  = 36;
    public static final int NATIVELIB_EVENT_IAP_ProductInfoAvailable       = 37;
    //call back when purchase successfully
    public static final int NATIVELIB_EVENT_IAP_PurchaseSuccessful         = 38;
    //purchase fail
    public static final int NATIVELIB_EVENT_IAP_PurchaseError              = 39;
    /**
     * After 40 the numbering jumps to 50, so 41 through 49 have no constant here.
     */
    public static final int NATIVELIB_EVENT_IAP_Disconected                = 40;

    //consume product
    public static final int NATIVELIB_EVENT_IAP_OnConsumePurchase          = 50;
    public static final int NATIVELIB_EVENT_IAP_OnRestoreComplete          = 51;

    /**
     * Sits at 1000, well apart from the 1 to 51 range used by the other events.
     */
    public static final int NATIVELIB_EVENT_Bradedex_Notice_Content           = 1000;


    /**
     * Used directly by the Log calls and copied into Logger.tag by the constructor.
     */
    private static final String TAG = "NativeLib";


    /**
     * Creating any instance overwrites the static Logger.tag, which changes the tag for every
     * later Logger call that relies on it, not only calls made from this class.
     */
    public NativeLib() {
        Logger.tag = TAG;
    }

    /** Did the player buy anything? */
    public static boolean hasPlayerBoughtAnything = false;

    /** Init native methods */
    public int NativeLib_SimulatorInit(String assetsRamFolder) {return 0;}
    /**
     * Always returns 0 and never reads a clock.
     */
    public long NativeLib_HiResTimer(){return 0;}
    /**
     * Simulator entry point that does nothing and reports 0.
     */
    public int libO7_SimulatorInit(String uid, String rid, String utcTime, String udid) {return 0;}
    public int libO7_Init(boolean hasPlayerBoughtAnything, boolean arePushNotificationsEnabled, int isUpgrade, String appsFlyerDevKey, String appsFlyerAppId) {
        // The parameter shadows the static field of the same name, so the this. prefix is what
        // writes the flag shared by all instances.
        this.hasPlayerBoughtAnything = hasPlayerBoughtAnything;
        Log.d(TAG, "[TTFB] libO7_Init");
        // Forwards the push and attribution settings to the activity; isUpgrade is not passed on.
        MainActivity.getInstance().initO7(hasPlayerBoughtAnything, arePushNotificationsEnabled, appsFlyerDevKey, appsFlyerAppId);
        return 0;
    }
    /**
     * Runs attribution setup apart from libO7_Init, with the san_gate flag passed straight
     * through.
     */
    public int libO7_InitAppsFlyer(String appsFlyerDevKey, String appsFlyerAppId, boolean san_gate){
        MainActivity.getInstance().initAppsFlyer(appsFlyerDevKey,appsFlyerAppId,san_gate);
        return 0;
    }

    /** Debug method */
    public int libO7_Debug(String message) {
        Logger.debug("[TTFB] DEBUG: " + message);

        // The message goes to the debug logger and also to the activity's own debug handler.
        MainActivity.getInstance().debug(message);
        return 0;
    }

    /** Tells the device what page the user is on */
    public int libO7_SetPage(String page) {
        MainActivity.getInstance().setPage(page);
        return 0;
    }

    /** Called when the manual news button is shown */
    public int libO7_ManualNewsButtonShown() {
        MainActivity.getInstance().manualNewsButtonShown();
        return 0;
    }

    /** Show/hide loader, no-op here */
    public int libO7_ShowLoader(boolean bShow) {
        return 0;
    }

    /** Show grid view */
    public int libO7_ShowGridView() {
        MainActivity.getInstance().showGrid();
        return 0;
    }

    /** Show ad view */
    public int libO7_ShowAd() {
        MainActivity.getInstance().showInterstitial();
        return 0;
    }

    /** Show ad view with transitions */
    public int libO7_ShowAdWithTransitions(String from, String to) {
        MainActivity.getInstance().showInterstitialWithTransitions(from, to);
        return 0;
    }

    /** Show banner at the requested location */
    public int libO7_ShowBanner(String location, int bannerPositionX, int bannerPositionY) {
        MainActivity.getInstance().showBanner(location, bannerPositionX, bannerPositionY);
        return 0;
    }

    /** Hide banner */
    public int libO7_HideBanner() {
        MainActivity.getInstance().hideBanner();
        return 0;
    }

    public int libO7_GetBannerAdWidth() {
        // Returns the activity's banner width as is, with no unit conversion.
        return MainActivity.getInstance().getBannerAdWidth();
    }

    public int libO7_GetBannerAdHeight() {
        // Returns the activity's banner height as is, like the width getter above.
        return MainActivity.getInstance().getBannerAdHeight();
    }

    /** Show news */
    public int libO7_ShowNews(boolean userInitiated) {
        // userInitiated is ignored, and libO7_ShowNews_Real below makes exactly the same call.
        MainActivity.getInstance().showNews();
        return 0;
    }

    /** Show news */
    public int libO7_ShowNews_Real(boolean userInitiated) {
        MainActivity.getInstance().showNews();
        return 0;
    }

    /** Is ad ready */
    public int libO7_isAdReady() {
        // Turns the activity's boolean into 1 or 0, the same convention the other is/are queries
        // in this class use.
        return (MainActivity.getInstance().isInterstitialPending() ? 1 : 0);
    }

    /** Is news ready */
    public int libO7_isNewsReady() {
        return (MainActivity.getInstance().isNewsPending() ? 1 : 0);
    }

    /** Is device online */
    public int libO7_isOnline() {
        // The connectivity check gets the application context of the activity singleton.
        return Util.isOnline(MainActivity.getInstance().getApplicationContext()) ? 1 : 0;
    }

    /** Add grid button */
    public int libO7_AddGridButton(int xPos, int yPos) {
        MainActivity.getInstance().addGridButton(xPos, yPos);
        return 0;
    }


    /**
     * keys is a pipe-separated list that convertParams splits before forwarding, so "level|5"
     * reaches sendBQEvent as ["level","5"].
     */
    public int libO7_BQEvent(String eID, String gID, String keys, boolean addMCV, boolean anonymizable) {
        Logger.debug(TAG, "BQ eID: " + eID + "BQ gID: " + gID + ", keys: " + keys);
        String[] parms = convertParams(keys);
        MainActivity.getInstance().sendBQEvent(eID, gID, parms, addMCV, anonymizable);
        return 0;
    }

    /** Set BQ pid */
    public int libO7_BQSetPid(String pid) {
        Logger.debug(TAG, "BQ pid: " + pid);
        // Unlike most forwarders here, this returns the activity's own result code instead of 0.
        return MainActivity.getInstance().bqSetPid(pid);
    }

    /** Send AppsFlyer event */
    public int libO7_AppsFlyerEvent(String eID, String params) {
        Logger.debug(TAG, "[TTFB] AppsFlyer eID: " + eID + ", keys: " + params);
        String[] parms = convertParams(params);
        MainActivity.getInstance().sendAppsFlyerEvent(eID, parms);
        return 0;
    }
    

    /** Send AppsFlyer purchaseAF event */
    public int libO7_AppsFlyerPurchaseEvent(String pk, String sig, String data, String price, String currency, String params) {
        // Logs the signature, purchase data, price and currency in full at debug level before
        // forwarding.
        Logger.debug(TAG, "[TTFB] AppsFlyer purchase signature: " + sig + ", purchaseData: " + data + ", price: " + price + ", currency: " + currency + ", keys: " + params);
        String[] parms = convertParams(params);
        MainActivity.getInstance().sendAppsFlyerPurchaseEvent(pk, sig, data, price, currency, parms);
        return 0;
    }

    /**
     * Static and public, so any caller can reuse it. A null input gives an empty array. The pipe
     * is escaped because split takes a regex, where a bare | means an empty alternative and would
     * split between every character. String.split drops trailing empty pieces, so "a||b|" gives
     * ["a","","b"].
     */
    public static String[] convertParams(String params) {
        String[] parms = new String[0];
        if (params != null) {
            parms = params.split("\\|");
        }
        return parms;
    }

    /** Adjust event, only logged */
    @Deprecated
    public int libO7_AdjustEvent(String eventToken) {
        // Only logs the token and forwards nothing.
        Logger.debug(TAG, "Adjust " + eventToken);
        return 0;
    }

    public int libO7_AgeSelected(int birthYear) {
        MainActivity.getInstance().ageSelected(birthYear);
        return 0;
    }

    public int libO7_GenderSelected(int gender) {
        MainActivity.getInstance().genderSelected(gender);
        return 0;
    }

    public int libO7_isMustShowAgeGateSet() {
        // Passes the activity's int through unchanged, whereas the gender gate query converts a
        // boolean.
        return MainActivity.getInstance().mustShowAgeGate();
    }

    public int libO7_isMustShowGenderGateSet() {
        return MainActivity.getInstance().mustShowGenderGate() ? 1 : 0;
    }

    public int libO7_didUserPassAgeGate() {
        return MainActivity.getInstance().didUserPassAgeGate() ? 1 : 0;
    }

    public int libO7_GetUserBirthYear() {
        return MainActivity.getInstance().getUserBirthYear();
    }

    public int libO7_GetUserGender() {
        return MainActivity.getInstance().getUserGender();
    }

    public int libO7_MustShowGdprConsent() {
        return MainActivity.getInstance().mustShowGdprConsent();
    }

    public int libO7_IsGdprConsentRequired() {
        return MainActivity.getInstance().isGdprConsentRequired() ? 1 : 0;
    }

    /**
     * Stub for the buffer form; libO7_GetGdprConsentProvidersString returns the real text.
     */
    public int libO7_GetGdprConsentProviders(int type, String buffer, int bufferSize) {return 0;}

    public String libO7_GetGdprConsentProvidersString(int type) {
        return MainActivity.getInstance().getGdprConsentProviders(type);
    }

    public int libO7_SetGdprConsentProviders(String providers) {
        MainActivity.getInstance().setGdprConsentProviders(providers);
        // Returns 1 regardless of what the activity does with the providers string.
        return 1;
    }

    public int libO7_HaveConsentForProvider(String provider) {
        return MainActivity.getInstance().haveConsentForProvider(provider) ? 1 : 0;
    }

    public int libO7_SetCountryCodeOverride(String countryCode) {
        // Returns whatever status code the activity produces for the override.
        return MainActivity.getInstance().setCountryCodeOverride(countryCode);
    }


    public int libO7_IsCountryCodeOverrideEnabled() {
        // Passes the activity's int through unchanged, with no boolean mapping.
        return MainActivity.getInstance().isCountryCodeOverrideEnabled();
    }

    public int libO7_UpdateCountryCodeOverride() {
        // Returns the activity's status code unchanged.
        return MainActivity.getInstance().updateCountryCodeOverride();
    }

    /** Adds a request body parameter */
    public int libO7_AddGridRequestBodyParameter(String name, String value) {
        MainActivity.getInstance().AddGridRequestBodyParameter(name, value);
        return 0;
    }

    /** Simulator init */
    public int libO7_UserServices_SimulatorInit(String baseUrl, String authDataPrefix) {return 0;}

    /** Start login process */
    public int libO7_UserServices_UserLogin() {
        MainActivity.getInstance().userLogin();
        return 0;
    }

    /** Logout */
    public int libO7_UserServices_UserLogout() {
        MainActivity.getInstance().userLogout();
        return 0;
    }

    /** Is user logged in */
    public int libO7_UserServices_isUserLoggedIn() {
        // The activity already returns an int here, so no 1 or 0 mapping is applied.
        return MainActivity.getInstance().isUserLoggedIn();
    }

    /** Saves the game state */
    public int libO7_UserServices_GameSave(String gameId, String gameData, int gameDataLength) {
        // gameDataLength is not forwarded; only the id and the string data reach the activity.
        MainActivity.getInstance().gameSave(gameId, gameData);
        return 0;
    }

    /** Loads the game state */
    public int libO7_UserServices_GameLoad(String gameId) {
        MainActivity.getInstance().gameLoad(gameId);
        return 0;
    }

    /** Gets user's auth data */
    public int libO7_UserServices_GetAuthData() {
        MainActivity.getInstance().gameAuth();
        return 0;
    }

    /** Adds a request query parameter */
    public int libO7_UserServices_AddGridRequestQueryParameter(String name, String value) {
        MainActivity.getInstance().AddGridRequestQueryParameter(name, value);
        return 0;
    }

    /** Init nativeHttpClient */
    public int libO7_NativeHttpClient_Init() {
        Logger.debug(TAG, "[TTFB] libO7_NativeHttpClient_Init");
        // Every NativeHttpClient method here goes through the NativeHttp singleton obtained with
        // the application context, and this one returns its init status.
        return NativeHttp.getInstance(MainActivity.getInstance().getApplicationContext()).init();
    }

    /** Set nativeHttpClient option */
    //not used in android
    public int libO7_NativeHttpClient_SetOption(int option, int value) {return 0;}

    /** Get nativeHttpClient option */
    //not used in android
    public int libO7_NativeHttpClient_GetOption(int option) {
        return 0;
    }

    /** Get queue size */
    //not used in android
    public int libO7_NativeHttpClient_GetQueueSize() {return 0;}

    /** Cancel request */
    public int libO7_NativeHttpClient_RequestCancel(int requestID) {
        Logger.info(TAG, "NHC cancel request " + requestID);

        // Returns NativeHttp's cancel result for the given request ID.
        return NativeHttp.getInstance(MainActivity.getInstance().getApplicationContext()).requestCancel(requestID);
    }

    /** Start request */
    public int libO7_NativeHttpClient_RequestSubmit(final NativeHttpClientRequest request) {
        // Logs the operation, URL, headers, body and options of every request at info level. A
        // null request throws here before anything is submitted.
        Logger.info(TAG, "NHC REQ got request operation: " + request.operation + " url: " + request.url + " headers: " + request.headers + " body: " + request.body + " bodyLen: " + request.bodyLen + " options: " + request.options);
        return NativeHttp.getInstance(MainActivity.getInstance().getApplicationContext()).requestSubmit(request);
    }

    /** Free response */
    public int libO7_NativeHttpClient_FreeResponse(long response) {
        // Only logs the handle and returns 0; nothing is released on the Java side.
        Logger.info(TAG, "[TTFB] libO7_NativeHttpClient_FreeResponse response: " + response);
        return 0;
    }

    /** Cleanup nativeHttpClient */
    public int libO7_NativeHttpClient_Cleanup() {NativeHttp.getInstance(MainActivity.getInstance().getApplicationContext()).cleanup(); return 0;}

    /**
     * Like the other Firebase methods in this block, this ignores its arguments and returns 0 with
     * no side effects.
     */
    public int NativeLib_Firebase_Init(FirebaseCredentials creds) { return 0; }

    public int NativeLib_Firebase_Login(String token) { return 0; }

    public int NativeLib_Firebase_Logout() { return 0; }

    public int NativeLib_Firebase_AddListener(int listenerId, int userListenerId, String userListenerType, FirebaseQuery userQuery) { return 0; }

    public int NativeLib_Firebase_RemoveListener(int listenerId) { return 0; }

    public int NativeLib_Firebase_AddEntry(int listenerId, String jsonEntry) { return 0; }

    public int NativeLib_Firebase_FreeEventValue(long eventValuePtr) { return 0; }
    /**
     * Also a stub returning 0, even though it belongs to in-app purchases rather than Firebase.
     */
    public int NativeLib_IAP_FreeEventValue(long eventValuePtr){return 0;}

    public int NativeLib_Firebase_DeleteEntry(int listenerId, String entryId) { return 0; }

    public int NativeLib_Firebase_Disconnect() { return 0; }

    /** Remove grid button */
    public int libO7_RemoveGridButton() {
        MainActivity.getInstance().removeGridButton();
        return 0;
    }

    /** App activated */
    public int libO7_Activated() {return 0;}

    /** App deactivated */
    public int libO7_Deactivated() {return 0;}

    /** Show rate this app */
    public int libO7_RateThisApp() {
        MainActivity.getInstance().showRate();
        return 0;
    }

    public int libO7_ShowDialog(String title, String message, String b1, String b2) {
        MainActivity.getInstance().showDialog(title, message, b1, b2);
        return 0;
    }
    public int libO7_UpdatePlayerData() {
        MainActivity.getInstance().updateO7Data();
        return 0;
    }

    public int libO7_ForceGridRefresh() {
        MainActivity.getInstance().forceGridRefresh();
        return 0;
    }

    public int libO7_isProxyFallbackActive() {
        return (MainActivity.getInstance().isProxyFallbackActive() ? 1 : 0);
    }

    /**
     * Buffer form is a stub returning 0; libO7_getBaseUrlString gives the actual URL.
     */
    public int libO7_getBaseUrl(String buffer, int bufferSize)
    {return 0;}
    public String libO7_getBaseUrlString() {
        return MainActivity.getInstance().getBaseUrl();
    }

    /**
     * Stub for the buffer form; the String variant below forwards forceDefault to the activity.
     */
    public int libO7_GetPrivacyURL(boolean forceDefault, String buffer, int bufferSize) {return 0;}
    public String libO7_GetPrivacyURLString(boolean forceDefault) {
        return MainActivity.getInstance().getPrivacyURL(forceDefault);
    }

    /**
     * Buffer form is a stub returning 0, with the String variant on the same pattern as the URL
     * getters.
     */
    public int libO7_GetCustomPostJSON(String buffer, int bufferSize) {return 0;}
    public String libO7_GetCustomPostJSONString() {return MainActivity.getInstance().getCustomPostJSON();}

    public int libO7_PushNotificationToken(String token) {
        MainActivity.getInstance().registerPush();
        return 0;
    }

    public int libO7_EnablePushNotifications(boolean enable) {
        MainActivity.getInstance().enablePushNotifications(enable);
        return 0;
    }

    public int libO7_isSubscribedToPushNotifications() {
        // The activity instance itself is passed as the argument to its own subscription check.
        return MainActivity.getInstance().isSubscribedToPushNotifications(MainActivity.getInstance()) ? 1 : 0;
    }

    public  int libO7_areNotificationsEnabled(){
        return MainActivity.getInstance().areNotificationsEnabled()?1:0;
    }

    public int libO7_UpdateSpecialOffers() {
        MainActivity.getInstance().updateSpecialOffers();
        return 0;
    }

    public int libO7_SetDidUserBuyAnything(boolean buy) {
        // The static flag is updated before the activity, so both hold the same value once this
        // returns.
        hasPlayerBoughtAnything = buy;
        MainActivity.getInstance().setDidUserBuyAnything(buy);
        return 0;
    }

    public int libO7_ReportPurchase(int price, String currency) {
        // price arrives in thousandths of the currency unit, so 4990 becomes 4.99f. Casting to
        // float before dividing keeps the fraction, where int division would give 4.
        float fPrice = (float)price/1000;
        MainActivity.getInstance().reportPuchase(fPrice, currency);
        return 0;
    }

    public int libO7_CreateNotification(String tttc_id, String message, int time) {
        // time is a delay in seconds from now. Multiplying by 1000L promotes the product to long,
        // so large delays don't overflow int; a time of 3600 schedules now plus 3,600,000 ms.
        long timeInMiliseconds = System.currentTimeMillis()+(time*1000L);
        MainActivity.getInstance().createNotification(tttc_id, message, timeInMiliseconds);
        return 0;
    }

    public int libO7_EraseAllNotifications() {
        MainActivity.getInstance().eraseNotifications();
        return 0;
    }

    public int libO7_GetTimeSinceBoot() {
        // elapsedRealtime counts milliseconds since boot, deep sleep included, and dividing by a
        // minute truncates to whole minutes, so 150,000 ms gives 2.
        long milis =  SystemClock.elapsedRealtime()/ DateUtils.MINUTE_IN_MILLIS;
        return (int)milis;
    }

    public int libO7_CrashReporting_SendStackTrace(String stackTrace)
    {
        // The cast requires the application object to be a TalkingTomCampApplication; any other
        // Application class throws ClassCastException here.
        TalkingTomCampApplication app = (TalkingTomCampApplication) MainActivity.getInstance().getApplicationContext();
        app.getExceptionHandler().writeStackTraceToFileAndSendIt(stackTrace);
        // Returns 1 on the path shown, unlike most methods here, which return 0.
        return 1;
    }

    public int libO7_isEprivacyEnabled() {
        return MainActivity.getInstance().isEprivacyEnabled() ? 1 : 0;
    }

    public int libO7_isChildSafeEnabled() {
        return MainActivity.getInstance().isChildSafeEnabled() ? 1 : 0;
    }

    /** Keyboard methods */
    public int NativeLib_ShowKeyboard(String initial) {
        MainActivity.getInstance().showKeyboard(initial);
        return 0;
    }

    public int NativeLib_HideKeyboard() {
        MainActivity.getInstance().hideKeyboard();
        return 0;
    }

    public int NativeLib_isKeyboardShown() {
        return MainActivity.getInstance().isKeyboardShown() ? 1 : 0;
    }

    public int NativeLib_OnDeviceUnpause(){
        MainActivity.getInstance().OnDeviceUnpause();
        return 0;
    }
    /** Show confirm dialog */
    public int NativeLib_ShowConfirmDialog(String title, String message, String yesButtonTitle, String noButtonTitle) {
        MainActivity.getInstance().showConfirmDialog(title, message, yesButtonTitle, noButtonTitle);
        return 0;
    }

    public int libO7_isVideoRewardedAdReady() {
        // The activity's int is returned directly as the readiness value.
        return MainActivity.getInstance().haveClip();
    }

    public int libO7_ShowVideoRewardedAd() {
        MainActivity.getInstance().showClip();
        return 0;
    }

    /** Load rewarded video */
    public int libO7_LoadVideoRewardedAd() {
        MainActivity.getInstance().loadClip();
        return 0;
    }

    public int libO7_SetInterestBasedAdsDisabled(boolean disable) {
        // Reports 1 or 0 from the activity's result for the requested setting.
        return MainActivity.getInstance().setInterestBasedAdsDisabled(disable) ? 1 : 0;
    }

    public int libO7_AreInterestBasedAdsDisabled() {
        return MainActivity.getInstance().areInterestBasedAdsDisabled() ? 1 : 0;
    }

    /** Team invite */
    public int NativeLib_Team_Invite(String data, String title) {
        MainActivity.getInstance().sendInvite(data, title);
        return 0;
    }

    /** Init native callbacks: DO NOT CHANGE THIS METHOD NAME */
    public static native void native_libO7_SendEventToApp(int event);
    /**
     * These static native methods are bound by JNI through the package, class and method names, so
     * renaming or moving any of them breaks the binding with UnsatisfiedLinkError at call time.
     */
    public static native void native_libO7_SendGridButtonDataToApp(String data, int size);
    public static native void native_libO7_SendSpecialOfferToApp(String offer, int count);
    public static native void native_NativeLib_DeepLinking_SendDataToApp(String data);
    public static native void native_libO7_SendJbToApp(String jb);
    public static native void native_libO7_SendIAPDataToApp(String data);
    public static native void native_libO7_SendPlayerCountryCodeToApp(String countryCode);
    public static native void native_libO7_SendPlayerUdidHashToApp(String udidHash);
    public static native void native_libO7_SendPlayerUidToApp(String uid);
    public static native void native_libO7_SendPlayerReportingIdToApp(String reportingId);
    public static native void native_libO7_ReportGridDownloadErrorToApp(String reason);
    public static native void native_NativeLib_SendKeyboardKeyToApp(int keyCode);
    public static native void native_NativeLib_SendKeyboardHeightToApp(int height);
    public static native void native_libO7_SendModelToApp(String model);
    public static native void native_libO7_SendOsToApp(String os);
    public static native void native_libO7_SendAppVersionToApp(String version);
    public static native void native_libO7_SendAppIdToApp(String appid);
    public static native void native_libO7_SendTimestampToApp(String timestamp);
    public static native void native_libO7_SendPlatformToApp(String platform);
    public static native void native_libO7_SendLvToApp(String lv);
    public static native void native_libO7_SendLcToApp(String lc);
    public static native void native_libO7_SendWifiToApp(String wifi);
    public static native void native_libO7_SendTzoToApp(String tzo);
    public static native void native_libO7_SendPrivacyBannerAHTToApp(int aht);
    public static native void native_libO7_SendPrivacyBannerActionUrlToApp(String actionUrl);
    public static native void native_libO7_SendPrivacyBannerAdIdToApp(String adId);
    public static native void native_libO7_SendPrivacyBannerExpirationTimeToApp(int expirationTime);
    public static native void native_libO7_SendPrivacyBannerImpCountToApp(int impCount);
    public static native void native_NativeLib_CountryCodeOverride_SendCountryToApp(String countryCode);
    public static native void native_libO7_UserServices_SendUserLoggedInStatusToApp(int status, String accessToken);
    public static native void native_libO7_UserServices_SendAuthDataToApp(String platformUserID, String accessToken, String timestamp, String platformAudienceID, String gameID, String hash, String userName);
    public static native void native_libO7_UserServices_SendSavedGameToApp(String gameId, String gameData, int gameDataLength);
    /**
     * Parameter order and types form the JNI signature, so they must match the native
     * implementation exactly.
     */
    public static native void native_libO7_NativeHttpClient_SendResponseToApp(int requestId, int clientCode, int statusCode, String errorMsg,
                                                                              int errorMsgLength, String headers, int headersLength, byte[] body,
                                                                              int bodyLength, int retries, long duration, long timeReceived);
    public static native void native_NativeLib_Firebase_SendEventToApp(int requestId, int operation, String data, byte[] byData, int dataLength);
    public static native void native_NativeLib_Firebase_LoggedIn(boolean bLoggedIn);
    public static native void native_libO7_OnVideoRewardedAdShown(boolean successfully, String url);
    public static native void native_NativeLib_IAP_SendEventToApp(int requestId, String data);
    public static native void native_libO7_RewardedVideoAdReady();

    /**
     * 聚合SDK基类信息回调
     */
    public static native void native_NativeLib_Bradedex_SendEventToApp(int requestId, String data);

    /**
     * An inner, non-static listener whose onClick does nothing; AlertDialog buttons still dismiss
     * the dialog after the listener runs.
     */
    class s3eDialogListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    public int TestEDK(String title, String message) {
        s3eDialogListener l =new s3eDialogListener();
        // The dialog is built on the activity that LoaderAPI returns rather than on MainActivity.
        AlertDialog.Builder builder=new AlertDialog.Builder(LoaderAPI.getActivity());
        // Not cancelable, so back presses and outside taps don't close it; only OK does.
        builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("OK",l);
        builder.create();
        builder.show();
        return 0;
    }

    public int NativeLib_BradedexCall(String title, String message) {
        // Stays 0 for every command except IsCompensation, and IsDebug when AppConfig.RC is set.
        int nRet=0;
        // Most commands require title and message to both equal the command name. Log, LogCache,
        // showUrlView and GameCache check only the title and use message as the payload.
        if("onExit".equals(title) && "onExit".equals(message)){
            BradedexRealize.onExit();
        }else if("Compensation".equals(title) && "Compensation".equals(message)) {
                // Main.isFirstCompensation is a one-shot guard. Compensation runs only on the first call until
                // something sets the flag back to true.
                if(Main.isFirstCompensation){
                    Main.isFirstCompensation=false;
                    TtcLog.writeLog(" Android: Unity拉起华为补单接口 ");
                    Main.mPurchaseManagerImpl.Compensation();
                }
        }else if("IsCompensation".equals(title) && "IsCompensation".equals(message)) {
            // The billing client's answer becomes this method's return value.
            nRet = NativeBillingClient.IsCompensation();
        }else if("CompensationOrders".equals(title) && "CompensationOrders".equals(message)) {
            // Reads stored orders and returns 0, like most commands here.
            NativeBillingClient.ReadOrder();
        }else if("DeleteOrder".equals(title) && "DeleteOrder".equals(message)) {
            NativeBillingClient.DeleteOrder();
        }else if("Log".equals(title)) {
            // Log requests are ignored
        }else if("LogCache".equals(title)) {
            // message is appended to the log file with a fixed prefix.
            TtcLog.writeLog(" Unity: " + message);
        }else if("showUrlView".equals(title)) {
            // message is handed on as the address to show in the view.
            BradedexRealize.showWbeView(message);
        }else if("GameCache".equals(title)) {
            // Newlines are stripped before the cache is stored, so NativeLib_BradedexGetString
            // returns the value as a single line.
            String strMessage = message.replace("\n", "");
            // The file name and key "GameCache" must match those read in
            // NativeLib_BradedexGetString. A null message would already have thrown at the replace
            // call above.
            SharedPreferences sharedPreferences= MainActivity.getInstance().getSharedPreferences("GameCache", Context.MODE_PRIVATE); //私有数据
            SharedPreferences.Editor editor=sharedPreferences.edit();//获取编辑器
            editor.putString("GameCache",strMessage);
            // commit writes synchronously on the calling thread, and its boolean result is
            // ignored.
            editor.commit();
        }else if("IsDebug".equals(title) && AppConfig.RC) {
            nRet=1;
        }
        return nRet;
    }

    /**
     * This is the string counterpart of NativeLib_BradedexCall, dispatching on title only. Unknown
     * titles return the empty string.
     */
    public String NativeLib_BradedexGetString(final String title,final String message) {
        String retMsg = "";
        if("sign".equals(title)){
            // Runs synchronously, and the signature string is returned to the caller.
            retMsg=BradedexRealize.ActivitySignature(message);
        }else if("notice".equals(title)){
            // The notice request runs on a new thread, and this method returns "" at once without
            // waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BradedexRealize.NoticeHttp(message);
                }
            }).start();
        }else if("GameCache".equals(title)){
            SharedPreferences sharedPreferences= MainActivity.getInstance().getSharedPreferences("GameCache", Context.MODE_PRIVATE); //私有数据
            // When nothing has been stored yet, the default JSON text {"a":"b"} is returned.
            retMsg=sharedPreferences.getString("GameCache","{\"a\":\"b\"}");
            // Returns the same value the final return would give, so the early exit doesn't change
            // the result.
            return retMsg;
        }
        return retMsg;
    }


    /** IAP */
    public int NativeLib_IAP_Buy(String product) {
        // Forwards the product identifier unchanged and always reports 0.
        MainActivity.getInstance().buy(product);
        return 0;
    }

    public int NativeLib_IAP_UpdatePrices(String products) {
        // The products argument is ignored; prices are refreshed from NativeBillingClient.gridIAP,
        // and only when that collection is non-empty.
        if(NativeBillingClient.gridIAP.size()>0){
            MainActivity.getInstance().updatePrices(NativeBillingClient.gridIAP);
        }else{
            Log.e(TAG,"Error NativeLib_IAP_UpdatePrices but NativeBillingClient.gridIAP.size() < 1 " );
        }


        return 0;
    }

    public int NativeLib_IAP_Connect() {
        // Starts the billing connection and returns 0 without waiting for it.
        MainActivity.getInstance().connect();
        return 0;
    }

    public int NativeLib_IAP_IsConnected() {
        // Reports 1 or 0 from the activity's connection state.
        return MainActivity.getInstance().isConnected() ? 1 : 0;
    }

    public int NativeLib_IAP_RestoreTransactions() {
        Log.d(TAG,"NativeLib_IAP_RestoreTransactions");
        MainActivity.getInstance().restoreTransactions();
        return 0;
    }
    public int NativeLib_IAP_ConsumeProduct(String data){
        Log.d(TAG,"NativeLib_IAP_ConsumeProduct");
        // data is passed to the activity as received.
        MainActivity.getInstance().consume(data);
        return 0;
    }

    /** Support */
    public int NativeLib_Support_SendEmail(String to, String cc, String subject, String body, String zipFilePath) {
        // All five strings, including the zip path, go to the activity unchanged.
        MainActivity.getInstance().sendSupportEmail(to, cc, subject, body, zipFilePath);
        return 0;
    }



}
