package com.ixtenix.talkingtomcamp;

import android.content.Context;
import android.os.Bundle;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.ixtenix.funnetworks.util.Logger;

import java.util.List;

/**
 * The activity that hosts the game: the Marmalade loader activity with the game view, and the
 * overlay that holds the banner, the soft views (news) and the grid button. NativeLib reaches
 * every Java service of the app through it.
 */
public abstract class MainActivity extends LoaderActivity implements PurchaseManager {
    private static final String TAG = "MainActivity";

    private static MainActivity instance;
    private static boolean visible;

    private boolean libO7Inited;
    private String page;

    public static MainActivity getInstance() {
        return instance;
    }

    public static boolean isVisible() {
        return visible;
    }

    public boolean isLibO7Inited() {
        return libO7Inited;
    }

    public void setLibO7Inited() {
        libO7Inited = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_overlay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    // ---- Start-up and analytics ----

    public void initO7(boolean hasPlayerBoughtAnything, boolean arePushNotificationsEnabled, String appsFlyerDevKey, String appsFlyerAppId) {
        setLibO7Inited();
    }

    public void initAppsFlyer(String devKey, String appId, boolean sanGate) {
    }

    public void debug(String message) {
        Logger.debug(TAG, message);
    }

    public void setPage(String page) {
        this.page = page;
    }

    public int bqSetPid(String pid) {
        return 0;
    }

    public void sendBQEvent(String eventId, String groupId, String[] keyValues, boolean addMCV, boolean anonymizable) {
    }

    public void sendAppsFlyerEvent(String eventId, String[] keyValues) {
    }

    public void sendAppsFlyerPurchaseEvent(String publicKey, String signature, String purchaseData, String price, String currency, String[] keyValues) {
    }

    public void reportPuchase(float price, String currency) {
    }

    public void updateO7Data() {
    }

    public String getCustomPostJSON() {
        return "{}";
    }

    public String getBaseUrl() {
        return "";
    }

    public boolean isProxyFallbackActive() {
        return false;
    }

    // ---- Ads ----

    public void showInterstitial() {
    }

    public void showInterstitialWithTransitions(String from, String to) {
    }

    public void showBanner(String location, int a, int b) {
    }

    public void hideBanner() {
    }

    public int getBannerAdWidth() {
        return 0;
    }

    public int getBannerAdHeight() {
        return 0;
    }

    public boolean isInterstitialPending() {
        return false;
    }

    public int haveClip() {
        return 0;
    }

    public void showClip() {
    }

    public void loadClip() {
    }

    public boolean setInterestBasedAdsDisabled(boolean disable) {
        return false;
    }

    public boolean areInterestBasedAdsDisabled() {
        return false;
    }

    public void setDidUserBuyAnything(boolean buy) {
    }

    // ---- Grid, news and special offers ----

    public void showNews() {
    }

    public boolean isNewsPending() {
        return false;
    }

    public void manualNewsButtonShown() {
    }

    public void addGridButton(int x, int y) {
    }

    public void removeGridButton() {
    }

    public void showGrid() {
    }

    public void forceGridRefresh() {
    }

    public void AddGridRequestBodyParameter(String name, String value) {
    }

    public void AddGridRequestQueryParameter(String name, String value) {
    }

    public void updateSpecialOffers() {
    }

    // ---- Age gate, consent and privacy ----

    public void ageSelected(int birthYear) {
    }

    public void genderSelected(int gender) {
    }

    public int mustShowAgeGate() {
        return 0;
    }

    public boolean mustShowGenderGate() {
        return false;
    }

    public boolean didUserPassAgeGate() {
        return false;
    }

    public int getUserBirthYear() {
        return 0;
    }

    public int getUserGender() {
        return 0;
    }

    public int mustShowGdprConsent() {
        return 0;
    }

    public boolean isGdprConsentRequired() {
        return false;
    }

    public String getGdprConsentProviders(int type) {
        return "[]";
    }

    public void setGdprConsentProviders(String providersJson) {
    }

    public boolean haveConsentForProvider(String id) {
        return false;
    }

    public int setCountryCodeOverride(String countryCode) {
        return 0;
    }

    public int isCountryCodeOverrideEnabled() {
        return 0;
    }

    public int updateCountryCodeOverride() {
        return 0;
    }

    public String getPrivacyURL(boolean forceDefault) {
        return "";
    }

    public boolean isEprivacyEnabled() {
        return false;
    }

    public boolean isChildSafeEnabled() {
        return false;
    }

    // ---- User services ----

    public void userLogin() {
    }

    public void userLogout() {
    }

    public int isUserLoggedIn() {
        return 0;
    }

    public void gameAuth() {
    }

    public void gameSave(String gameId, String gameData) {
    }

    public void gameLoad(String gameId) {
    }

    public void sendUserLoggedInStatusToApp(int status, String playerId) {
        NativeLib.native_libO7_UserServices_SendUserLoggedInStatusToApp(status, playerId);
    }

    public void sendAuthDataToApp(String playerId, String serverAuthCode, String username) {
        NativeLib.native_libO7_UserServices_SendAuthDataToApp(playerId, serverAuthCode,
                String.valueOf(System.currentTimeMillis() / 1000), "", getPackageName(), "", username);
    }

    // ---- Push and local notifications ----

    public void createNotification(String id, String message, long whenMillis) {
    }

    public void eraseNotifications() {
    }

    public void registerPush() {
    }

    public void enablePushNotifications(boolean enable) {
    }

    public boolean isSubscribedToPushNotifications(Context context) {
        return false;
    }

    public boolean areNotificationsEnabled() {
        return false;
    }

    // ---- UI ----

    public void showKeyboard(String initial) {
    }

    public void hideKeyboard() {
    }

    public boolean isKeyboardShown() {
        return false;
    }

    public void OnDeviceUnpause() {
    }

    public void showDialog(String title, String message, String button1, String button2) {
    }

    public void showConfirmDialog(String title, String message, String yes, String no) {
    }

    public void showRate() {
    }

    public void sendInvite(String data, String title) {
    }

    public void sendSupportEmail(String to, String cc, String subject, String body, String zipFilePath) {
    }

    // ---- Billing: the PurchaseManager calls that Main leaves to its base ----

    @Override
    public boolean isBillingAvailable() {
        return true;
    }

    @Override
    public boolean buy(String json, String extraParamJson) {
        return buy(json);
    }

    /** The China IAP has no connect step of its own: report the state the way isConnected does. */
    @Override
    public void connect() {
        isConnected();
    }

    @Override
    public void checkBillingSupported(List<String> skus) {
    }
}
