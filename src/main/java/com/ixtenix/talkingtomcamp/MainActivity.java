/*
 * Hosts the game inside the loader activity and lays an overlay over it. The public methods are
 * entry points for the native side: each forwards to the ads manager, the grid manager, the news
 * managers, the consent tool, AppsFlyer, push, or shared preferences, and answers back through
 * NativeLib's native calls. onCreate must build the news managers, grid manager and ads manager
 * before any game call, because most methods use them without null checks. initO7 starts the first
 * grid download, and every received grid passes through onGridReceived to ads, billing, consent
 * and news. Several methods read the grid stored in the default shared preferences. Methods that
 * touch views post their work with runOnUiThread, so they can be called from any thread.
 */
package com.ixtenix.talkingtomcamp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.appsflyer.AppsFlyerLib;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.consent.ConsentFromSceneType;
import com.ixtenix.funnetworks.consent.ConsentProvider;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.push.PushService;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsEventReporter;
import com.ixtenix.promo.news.NewsGridDataProxy;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.auto.AutoNewsEventReporter;
import com.ixtenix.promo.news.auto.AutoNewsInteraction;
import com.ixtenix.promo.news.auto.AutoNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;
import com.ixtenix.promo.news.manual.ManualNewsManager;
import com.ixtenix.promo.news.ui.NewsPagerController;
import com.ixtenix.promo.news.ui.PromoGridButtonController;
import com.ixtenix.talkingfriends.ad.AdVersions;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingtomcamp.ads.O7AdsManager;
import com.ixtenix.talkingtomcamp.ads.interstitials.InterstitialManagerConfigPayload;
import com.ixtenix.talkingtomcamp.billing.NativeBillingClient;
import com.ixtenix.talkingtomcamp.localreminder.LocalReminderReceiver;
import com.ixtenix.talkingtomcamp.userservices.NoSignInUserServices;
import com.ixtenix.talkingtomcamp.userservices.TTCUserServices;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity that hosts the game: the Marmalade loader activity with the game view, and the
 * overlay that holds the banner, the soft views (news) and the grid button. NativeLib reaches
 * every Java service of the app through it.
 */
public abstract class MainActivity extends LoaderActivity implements CustomEditText.HideCallback, PurchaseManager {
    private static final String TAG = "MainActivity";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer activity created before the old one is destroyed keeps its reference. The static
     * consent listener reaches the live activity through it.
     */
    private static MainActivity instance;
    /**
     * Static, so isVisible can be asked without an instance. It is true from onResume to onPause.
     */
    private static boolean visible;

    /**
     * Set once by initO7 and never reset.
     */
    private boolean libO7Inited;
    private String page;

    // News: the automatic news, the manual news behind the grid button, and the open news screen.
    private static final String NEWS_SESSION_PREFS = "NewsHelper.Session";
    /**
     * Holds the news session counter, an int that onNewSession raises.
     */
    private static final String NEWS_SESSION_ID_KEY = "NewsHelper.Session.Id";
    /** Back after this long in the background, the player starts a new session. */
    private static final long NEWS_SESSION_TIMEOUT_MS = 30 * 1000;
    private AutoNewsManager autoNewsManager;
    private AutoNewsInteraction autoNewsInteraction;
    private ManualNewsManager manualNewsManager;
    private ManualNewsInteraction manualNewsInteraction;
    private NewsPagerController newsPagerController;
    private PromoGridButtonController gridButtonController;
    /**
     * elapsedRealtime at the last onPause. It stays 0 until the first pause, so the first onResume
     * does not start a second session after the one initNews already began.
     */
    private long pausedAt;

    /** The ads and the grid; made in onCreate, on the main thread. */
    private O7AdsManager o7AdsManager;
    private GridManager gridManager;
    /** A grid went through onGridReceived in this start. */
    private boolean gridHandedOn;
    /**
     * Success goes straight to onGridReceived. Failure is reported to the game, then falls back to
     * the grid stored by an earlier download.
     */
    private final GridManager.GridListener gridListener = new GridManager.GridListener() {
        @Override
        public void onGridReceived(JSONObject grid) {
            MainActivity.this.onGridReceived(grid);
        }

        @Override
        public void onGridDownloadError(String reason) {
            NativeLib.native_libO7_ReportGridDownloadErrorToApp(reason);
            NativeLib.native_libO7_SendEventToApp(NativeLib.NATIVELIB_EVENT_GridDownloadError);
            String stored = storedGrid();
            // The stored grid is used only if no grid was handed on in this start. A failed
            // forceGridRefresh therefore does not replace a grid already received. On a first
            // start with nothing stored, only the error reaches the game.
            if (!gridHandedOn && stored != null) {
                try {
                    MainActivity.this.onGridReceived(new JSONObject(stored));
                } catch (JSONException e) {
                    // An unreadable stored grid leaves the game with the error event alone.
                    Logger.error(TAG, "Cannot read the stored grid", e);
                }
            }
        }
    };

    private static final String SAVED_GAMES_PREFS = "SavedGames";
    /**
     * All user-service calls and activity results are forwarded to this one object.
     */
    private final TTCUserServices userServices = new NoSignInUserServices();
    /** The text field over the game while the keyboard is up; created the first time it is shown. */
    private CustomEditText keyboardInput;
    /**
     * Written on the caller's thread before the view work is posted, and read from any thread by
     * isKeyboardShown, hence volatile.
     */
    private volatile boolean keyboardShown;
    /**
     * Hands what the player types to the game, one character code a key: characters as typed,
     * '\b' for each one deleted.
     */
    private final TextWatcher keyboardWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Deletions are sent first, then the inserted characters. For example, with text "ac",
            // start 1, before 1 and count 1 send '\b' then 'c'.
            for (int i = 0; i < before; i++) {
                NativeLib.native_NativeLib_SendKeyboardKeyToApp('\b');
            }
            for (int i = start; i < start + count; i++) {
                NativeLib.native_NativeLib_SendKeyboardKeyToApp(s.charAt(i));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private static final String COUNTRY_CODE_OVERRIDE_PREFS = "CountryCodeOverride";
    private static final String COUNTRY_CODE_OVERRIDE_KEY = "countryCode";

    private AppsFlyerTracker appsFlyerTracker;
    /** Consent answers were saved (ConsentTool fires -1300): tell AppsFlyer whether it may track. */
    private static final EventListener consentChangedListener = new EventListener() {
        @Override
        public void onEvent(int eventId, Object data) {
            // With no activity or no AppsFlyer tracker yet, the event is ignored. initAppsFlyer
            // sets tracking itself when it starts.
            MainActivity activity = getInstance();
            if (activity != null && activity.appsFlyerTracker != null) {
                activity.appsFlyerTracker.setDeviceTracking();
            }
        }
    };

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
        // Set before super.onCreate so getInstance already returns this activity during the base
        // class's setup.
        instance = this;
        super.onCreate(savedInstanceState);
        // The full-screen overlay over the game view holds the soft view placeholder and the grid
        // button layout used below.
        addContentView(getLayoutInflater().inflate(R.layout.main_overlay, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The news managers exist before the grid manager and its listener, so a grid never
        // arrives at a news manager that is not yet built.
        initNews();
        gridManager = new GridManager(this, gridListener);
        o7AdsManager = new O7AdsManager();
        // The ads manager shares this grid manager and the event tracker.
        o7AdsManager.onCreate(this, EventTracker.getInstance(), gridManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Example: paused at 100000 ms and resumed at 131000 ms gives 31000 ≥ 30000, so a new
        // session starts. Resumed at 120000 ms, the session continues.
        if (pausedAt > 0 && SystemClock.elapsedRealtime() - pausedAt >= NEWS_SESSION_TIMEOUT_MS) {
            onNewSession();
        }
        if (newsPagerController != null) {
            newsPagerController.onResume();
        }
        o7AdsManager.onResume(this);
    }

    @Override
    protected void onPause() {
        // The flag and pause time are recorded before super.onPause.
        visible = false;
        pausedAt = SystemClock.elapsedRealtime();
        if (newsPagerController != null) {
            newsPagerController.onPause();
        }
        o7AdsManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the static reference when no newer activity has replaced it.
        if (instance == this) {
            instance = null;
        }
    }

    // ---- Start-up and analytics ----

    public void initO7(boolean hasPlayerBoughtAnything, boolean arePushNotificationsEnabled, String appsFlyerDevKey, String appsFlyerAppId) {
        // Order: mark initialized, apply the push choice, send the device data to the game, start
        // the grid download with the same data as JSON, then start AppsFlyer only if it is not
        // running yet.
        setLibO7Inited();
        enablePushNotifications(arePushNotificationsEnabled);
        sendDeviceData();
        gridManager.download(getCustomPostJSON());
        if (appsFlyerTracker == null) {
            initAppsFlyer(appsFlyerDevKey, appsFlyerAppId, false);
        }
    }

    /** Tracking is set from the age gate and consent before AppsFlyer starts, and again on each consent change. */
    public void initAppsFlyer(String devKey, String appId, boolean sanGate) {
        if (appsFlyerTracker == null) {
            appsFlyerTracker = new AppsFlyerTracker(this);
            // The tracker is created once, so the consent listener is registered once; EventBus
            // would drop a duplicate anyway.
            EventBus.getInstance().addListener(-1300, consentChangedListener);
        }
        appsFlyerTracker.setDeviceTracking();
        appsFlyerTracker.setupAppsFlyerTracking(devKey);
    }

    /** In release-candidate builds the game's debug call also opens the debug settings screen. */
    public void debug(String message) {
        Logger.debug(TAG, message);
        if (AppConfig.RC) {
            // The debug screen gets the purchase flag. Its result comes back through
            // onActivityResult, which hands it to userServices.
            startActivityForResult(new Intent(this, Preferences.class)
                    .putExtra(Preferences.KEY_PURCHASE, NativeLib.hasPlayerBoughtAnything), Preferences.RC_ACTIVITY);
        }
    }

    public void setPage(String page) {
        this.page = page;
    }

    public int bqSetPid(String pid) {
        EventTracker.getInstance().setPlayerId(pid);
        ((TalkingTomCampApplication) getApplication()).setPid(pid);
        return 0;
    }

    public void sendBQEvent(String eventId, String groupId, String[] keyValues, boolean addMCV, boolean anonymizable) {
        EventTracker.getInstance().addEvent(eventId, groupId, keyValues, anonymizable);
    }

    public void sendAppsFlyerEvent(String eventId, String[] keyValues) {
        // Copied into an Object-valued map because trackEvent takes one;
        // validateAndTrackInAppPurchase below takes the String map as is.
        AppsFlyerLib.getInstance().trackEvent(this, eventId, new HashMap<String, Object>(keyValueMap(keyValues)));
    }

    public void sendAppsFlyerPurchaseEvent(String publicKey, String signature, String purchaseData, String price, String currency, String[] keyValues) {
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(this, publicKey, signature, purchaseData, price, currency, keyValueMap(keyValues));
    }

    public void reportPuchase(float price, String currency) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        // The price is stored as a Float under af_revenue and the currency code under af_currency.
        values.put("af_revenue", price);
        values.put("af_currency", currency);
        AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", values);
    }

    /** Pairs the game's key, value, key, value... list; a key without a value is dropped. */
    private static HashMap<String, String> keyValueMap(String[] keyValues) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Example: ["a","1","b"] stores a→1; at i=2 the test 3 < 3 fails, so "b" is dropped. A
        // repeated key keeps its last value. keyValues must not be null, since its length is read.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The player's id, its hash and country (the override when set, else the device's), then the device data. */
    public void updateO7Data() {
        NativeLib.native_libO7_SendPlayerUidToApp(FunNetworks.getUDID());
        // Same UDID as above, hashed with SHA1.
        NativeLib.native_libO7_SendPlayerUdidHashToApp(Util.SHA1(FunNetworks.getUDID()));
        String country = countryCodeOverride();
        // With no override, the device locale's country is sent, which may itself be empty.
        NativeLib.native_libO7_SendPlayerCountryCodeToApp(country.isEmpty() ? Locale.getDefault().getCountry() : country);
        sendDeviceData();
    }

    /**
     * These keys pair by index with deviceData's array. sendDeviceData also uses fixed indices, so
     * a change here needs all three kept in step.
     */
    private static final String[] DEVICE_DATA_KEYS = {"model", "os", "appVersion", "appId", "timestamp", "platform", "lv", "lc", "wifi", "tzo"};

    /** The device data, in the order of DEVICE_DATA_KEYS; the timestamp and time-zone offset are in seconds. */
    private String[] deviceData() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, wifi is reported as "0".
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        boolean wifi = network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
        // The timestamp is whole seconds, for example 1700000000123 ms gives "1700000000". The
        // offset is the zone's raw offset without daylight saving, for example +1 h gives "3600".
        return new String[]{Build.MODEL, Build.VERSION.RELEASE,
                Util.getVersionName(this), getPackageName(),
                String.valueOf(System.currentTimeMillis() / 1000), "android",
                AdVersions.LIBRARY_VERSION,
                Util.getO7LanguageCodeParam(), wifi ? "1" : "0",
                String.valueOf(java.util.TimeZone.getDefault().getRawOffset() / 1000)};
    }

    private void sendDeviceData() {
        String[] data = deviceData();
        // Each index matches DEVICE_DATA_KEYS: 0 model through 9 time-zone offset.
        NativeLib.native_libO7_SendModelToApp(data[0]);
        NativeLib.native_libO7_SendOsToApp(data[1]);
        NativeLib.native_libO7_SendAppVersionToApp(data[2]);
        NativeLib.native_libO7_SendAppIdToApp(data[3]);
        NativeLib.native_libO7_SendTimestampToApp(data[4]);
        NativeLib.native_libO7_SendPlatformToApp(data[5]);
        NativeLib.native_libO7_SendLvToApp(data[6]);
        NativeLib.native_libO7_SendLcToApp(data[7]);
        NativeLib.native_libO7_SendWifiToApp(data[8]);
        NativeLib.native_libO7_SendTzoToApp(data[9]);
    }

    /** The device data as a JSON object; the grid request posts it too. */
    public String getCustomPostJSON() {
        String[] data = deviceData();
        JSONObject json = new JSONObject();
        try {
            // On a JSON error the object built so far is returned.
            for (int i = 0; i < data.length; i++) {
                json.put(DEVICE_DATA_KEYS[i], data[i]);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot write the device data", e);
        }
        return json.toString();
    }

    public String getBaseUrl() {
        return FunNetworks.getBaseUrl();
    }

    /**
     * Always false.
     */
    public boolean isProxyFallbackActive() {
        return false;
    }

    // ---- Ads ----

    public void showInterstitial() {
        // Runs on the caller's thread; the transitions variant below posts to the UI thread.
        o7AdsManager.showInterstitial(this);
    }

    public void showInterstitialWithTransitions(final String from, final String to) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                o7AdsManager.showInterstitialWithTransitions(from, to);
            }
        });
    }

    public void showBanner(final String location, final int bannerPositionX, final int bannerPositionY) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The position is in the game's coordinates and is passed as given.
                o7AdsManager.showBannerOnScreen(location, MainActivity.this, bannerPositionX, bannerPositionY);
            }
        });
    }

    public void hideBanner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                o7AdsManager.hideBanners();
            }
        });
    }

    public int getBannerAdWidth() {
        return o7AdsManager.getBannerContainerWidth();
    }

    public int getBannerAdHeight() {
        return o7AdsManager.getBannerContainerHeight();
    }

    public boolean isInterstitialPending() {
        return o7AdsManager.haveInterstitial();
    }

    public int haveClip() {
        // 1 or 0, because the native side takes an int.
        return o7AdsManager.haveRewarded() ? 1 : 0;
    }

    public void showClip() {
        o7AdsManager.showRewarded(this);
    }

    public void loadClip() {
        o7AdsManager.fetchRewarded(this);
    }

    /** Kept where O7AdsManager reads it on each resume. */
    public boolean setInterestBasedAdsDisabled(boolean disable) {
        // Stored under "adTrackingDisabled" in the age gate's preferences, and sent inverted to
        // the ads manager: disable true means enabled false. Always returns true.
        getSharedPreferences(AgeGateInfo.SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit().putBoolean("adTrackingDisabled", disable).apply();
        o7AdsManager.setInterestBasedAdsEnabledToAdManager(!disable);
        return true;
    }

    public boolean areInterestBasedAdsDisabled() {
        // False when never set.
        return getSharedPreferences(AgeGateInfo.SHARED_PREFERENCES_NAME, MODE_PRIVATE).getBoolean("adTrackingDisabled", false);
    }

    public void setDidUserBuyAnything(boolean buy) {
        o7AdsManager.setPurchased(buy);
    }

    // ---- Grid, news and special offers ----

    private void initNews() {
        // The news managers report when news was last shown. The time goes into the grid request
        // body in epoch milliseconds, so later downloads carry it.
        NewsGridDataProxy gridDataProxy = new NewsGridDataProxy() {
            @Override
            public void updateNewsTimestamp(Date lastNewsShownTime) {
                AddGridRequestBodyParameter("lastNewsShownTime", String.valueOf(lastNewsShownTime.getTime()));
            }
        };
        autoNewsManager = new AutoNewsManager();
        autoNewsManager.configure(this, new AutoNewsEventReporter(), gridDataProxy);
        autoNewsManager.init();
        autoNewsInteraction = new AutoNewsInteraction(autoNewsManager);
        // After the base class records the ready news, the grid button is refreshed so it can
        // appear.
        manualNewsManager = new ManualNewsManager() {
            @Override
            protected void onNewsReady(NewsContext newsContext, String appStateDescription) {
                super.onNewsReady(newsContext, appStateDescription);
                updateGridButton();
            }
        };
        manualNewsManager.configure(this, new NewsEventReporter(), gridDataProxy);
        manualNewsManager.init();
        // The click is recorded by the base class first, then the manual news opens if it is
        // ready.
        manualNewsInteraction = new ManualNewsInteraction(manualNewsManager) {
            @Override
            public void buttonClicked(ManualNewsButtonHandler buttonHandler) {
                super.buttonClicked(buttonHandler);
                showGrid();
            }
        };
        // Every activity creation counts as a new news session.
        onNewSession();
    }

    /** A new session: the news session counter goes up (the first session is 0), and news kept back may become ready. */
    public void onNewSession() {
        SharedPreferences prefs = getSharedPreferences(NEWS_SESSION_PREFS, MODE_PRIVATE);
        // Example: no stored key gives 0, and a stored 4 gives 5. commit writes synchronously
        // before the auto news manager is told.
        int sessionId = prefs.contains(NEWS_SESSION_ID_KEY) ? prefs.getInt(NEWS_SESSION_ID_KEY, 0) + 1 : 0;
        prefs.edit().putInt(NEWS_SESSION_ID_KEY, sessionId).commit();
        autoNewsManager.onNewSession();
    }

    /**
     * Closing clears newsPagerController so openNews may open again, and sends RestoreApp to match
     * the PauseApp sent in openNews.
     */
    private final OnNewsController newsController = new OnNewsController() {
        @Override
        public void onNewsClosed(boolean isManual) {
            newsPagerController = null;
            NativeLib.native_libO7_SendEventToApp(NativeLib.NATIVELIB_EVENT_RestoreApp);
            updateGridButton();
        }

        @Override
        public void onNewsCreativeClicked(NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler creativeHandler) {
            String url = creativeHandler.getCreativeData().getClickUrl();
            // A creative without a click URL does nothing; if no app can open the URL, it is only
            // logged.
            if (url != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Logger.warning(TAG, "No app opens " + url, e);
                }
            }
        }
    };

    /** Opens the news screen in the soft view placeholder; one at a time. */
    private void openNews(NewsInteraction newsInteraction) {
        // Only one news screen at a time; later calls are ignored while one is open.
        if (newsPagerController != null) {
            return;
        }
        ViewGroup placeholder = findViewById(R.id.softViewPlaceholder);
        // Inflated against the placeholder for its layout params but not attached, then added
        // explicitly.
        View layout = getLayoutInflater().inflate(R.layout.news_view_pager, placeholder, false);
        placeholder.addView(layout);
        // The game is paused before the controller takes over the screen.
        NativeLib.native_libO7_SendEventToApp(NativeLib.NATIVELIB_EVENT_PauseApp);
        newsPagerController = new NewsPagerController(this, newsController, layout, newsInteraction);
    }

    private void updateGridButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The controller stays null until addGridButton, so updates before then are
                // skipped.
                if (gridButtonController != null) {
                    gridButtonController.update();
                }
            }
        });
    }

    public void showNews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread when the post runs, not at call time.
                if (isNewsPending()) {
                    openNews(autoNewsInteraction);
                }
            }
        });
    }

    /** Automatic news that is ready and not yet shown. */
    public boolean isNewsPending() {
        // False before the manager exists; otherwise it needs pending news that is also ready.
        return autoNewsManager != null && autoNewsManager.isNewsPending() && autoNewsManager.isNewsReady();
    }

    public void manualNewsButtonShown() {
        NewsContext newsContext = manualNewsManager.getCurrentNewsContext();
        // buttonShown is reported only when there is a news context and it recommends a button
        // handler.
        ManualNewsButtonHandler buttonHandler = newsContext == null ? null : manualNewsInteraction.getRecommendedUpcomingButtonHandler(newsContext);
        if (buttonHandler != null) {
            manualNewsInteraction.buttonShown(buttonHandler);
        }
    }

    /** Places the grid button with its top left corner at x, y (pixels); it shows when there is manual news. */
    public void addGridButton(final int x, final int y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layout = findViewById(R.id.grid_button_layout);
                // The margins are set on every call, so calling again moves the button.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                params.leftMargin = x;
                params.topMargin = y;
                layout.setLayoutParams(params);
                // The controller and click handler are built once and reused until
                // removeGridButton.
                if (gridButtonController == null) {
                    final ImageView button = findViewById(R.id.grid_button);
                    gridButtonController = new PromoGridButtonController(MainActivity.this, button,
                            findViewById(R.id.grid_button_placeholder), manualNewsInteraction);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gridButtonController.clicked();
                        }
                    });
                }
                // The controller decides whether the button shows.
                gridButtonController.update();
            }
        });
    }

    public void removeGridButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gridButtonController != null) {
                    // Cleared and nulled, so the next addGridButton builds a fresh controller.
                    gridButtonController.clear();
                    gridButtonController = null;
                }
            }
        });
    }

    /** Opens the manual news, when there is some. */
    public void showGrid() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing opens when the manual news is not ready.
                if (manualNewsManager.isNewsReady()) {
                    openNews(manualNewsInteraction);
                }
            }
        });
    }

    public void forceGridRefresh() {
        // Each refresh posts freshly read device data.
        gridManager.download(getCustomPostJSON());
    }

    public void AddGridRequestBodyParameter(String name, String value) {
        // Used by the news timestamp proxy above as well as by the game.
        gridManager.addBodyParameter(name, value);
    }

    public void AddGridRequestQueryParameter(String name, String value) {
        gridManager.addQueryParameter(name, value);
    }

    /** Clears the game's offers, then sends each offer of the stored grid ("specialOffers") with their count. */
    public void updateSpecialOffers() {
        // Example: three offers send Clear, then three offer-and-Add pairs, each with count 3.
        // With no stored grid or no "specialOffers", only Clear is sent. On a JSON error, offers
        // already sent stay.
        NativeLib.native_libO7_SendEventToApp(NativeLib.NATIVELIB_EVENT_SpecialOffersClear);
        String grid = storedGrid();
        try {
            JSONArray offers = grid == null ? null : new JSONObject(grid).optJSONArray("specialOffers");
            for (int i = 0; offers != null && i < offers.length(); i++) {
                NativeLib.native_libO7_SendSpecialOfferToApp(offers.get(i).toString(), offers.length());
                NativeLib.native_libO7_SendEventToApp(NativeLib.NATIVELIB_EVENT_SpecialOffersAdd);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot read the special offers", e);
        }
    }

    /** The one place a grid (downloaded, or stored by an earlier start when a download fails; stored as "jsonResponse") is handed on to what reads it. */
    private void onGridReceived(JSONObject grid) {
        // The flag is set first, so a later failed download will not hand on the stored grid
        // again. Order: ads, billing from "iap" when present, consent from its main tag, privacy
        // banners, then both news managers.
        gridHandedOn = true;
        o7AdsManager.setIsLegacyAdsProviderForced();
        o7AdsManager.initializeInterstitialManager(this);
        JSONArray iap = grid.optJSONArray("iap");
        if (iap != null) {
            NativeBillingClient.initWithGridIAP(iap);
        }
        ConsentTool consentTool = ConsentTool.getInstance(this);
        // The consent tool is updated only when the grid has its section.
        if (grid.optJSONObject(consentTool.getMainTag()) != null) {
            consentTool.onReceiveNewGrid(grid.optJSONObject(consentTool.getMainTag()));
        }
        sendPrivacyBanners();
        autoNewsManager.updateNewsData(grid);
        manualNewsManager.updateNewsData(grid);
    }

    /** The privacy banners of the grid's ad part ("updateBanner"), each field to the game. */
    private void sendPrivacyBanners() {
        InterstitialManagerConfigPayload payload;
        try {
            // Reads the stored grid from preferences, not the object passed to onGridReceived.
            payload = Util.JSONToObj(this, GridManager.PREF_KEY, InterstitialManagerConfigPayload.class);
        } catch (java.io.IOException e) {
            Logger.error(TAG, "Cannot read the grid's privacy banners", e);
            return;
        }
        // If any level is missing, nothing is sent.
        if (payload == null || payload.ad == null || payload.ad.updateBanner == null) {
            return;
        }
        for (InterstitialManagerConfigPayload.UpdateBanner banner : payload.ad.updateBanner) {
            NativeLib.native_libO7_SendPrivacyBannerAdIdToApp(banner.adId);
            NativeLib.native_libO7_SendPrivacyBannerActionUrlToApp(banner.actionUrl);
            NativeLib.native_libO7_SendPrivacyBannerAHTToApp(banner.aHT);
            // expirationTime is narrowed to int for the native call.
            NativeLib.native_libO7_SendPrivacyBannerExpirationTimeToApp((int) banner.expirationTime);
            NativeLib.native_libO7_SendPrivacyBannerImpCountToApp(banner.impCount);
        }
    }

    // ---- Age gate, consent and privacy ----

    /** The age gate decides whether consent may be asked and AppsFlyer may track. */
    public void ageSelected(int birthYear) {
        // The birth year is stored first, so the tracker re-evaluates tracking with it.
        AgeGateInfo.storeBirthYear(this, birthYear);
        if (appsFlyerTracker != null) {
            appsFlyerTracker.setDeviceTracking();
        }
    }

    public void genderSelected(int gender) {
        AgeGateInfo.storeGender(this, gender);
    }

    /** 1 while the grid asks for the age gate ("ageGate") and the user has not answered it, else 0. */
    public int mustShowAgeGate() {
        // Example: with no stored grid the flag is false, so 0 is returned even if the gate was
        // never answered.
        return !AgeGateInfo.isAgeGateAnswered(this) && isGridFlagSet("ageGate") ? 1 : 0;
    }

    public boolean mustShowGenderGate() {
        return !AgeGateInfo.isGenderAnswered(this) && isGridFlagSet("genderGate");
    }

    public boolean didUserPassAgeGate() {
        return AgeGateInfo.getStoredAgeGatePassed(this);
    }

    public int getUserBirthYear() {
        return AgeGateInfo.getStoredBirthYear(this);
    }

    public int getUserGender() {
        return AgeGateInfo.getStoredGender(this);
    }

    /** 0 = don't show, 1 = show for the first time, 2 = show again. */
    public int mustShowGdprConsent() {
        return ConsentTool.getInstance(this).mustShowConsentTool().getValue();
    }

    public boolean isGdprConsentRequired() {
        return ConsentTool.getInstance(this).isConsentRequired();
    }

    /** The providers to ask about, as a JSON array; type 1 is the settings scene, anything else the main one. */
    public String getGdprConsentProviders(int type) {
        // The int is mapped by ConsentFromSceneType.fromInt.
        List<ConsentProvider> providers = ConsentTool.getInstance(this).getProviderListForConsent(ConsentFromSceneType.fromInt(type));
        try {
            return ConsentTool.mapper.writeValueAsString(providers);
        } catch (java.io.IOException e) {
            Logger.error(TAG, "Cannot write consent providers", e);
            // An empty array is returned when writing fails, so the game always gets JSON.
            return "[]";
        }
    }

    /** Saves the user's answers, a JSON array of providers with their ids; a malformed string is refused and changes nothing. */
    public void setGdprConsentProviders(String providersJson) {
        List<ConsentProvider> providers;
        try {
            // Any parse failure, including a literal "null", leaves providers null and so refused.
            providers = ConsentTool.mapper.readValue(providersJson, new TypeReference<List<ConsentProvider>>() {
            });
        } catch (Exception e) {
            providers = null;
        }
        boolean valid = providers != null;
        // Example: [{"id":"a"},null] is refused at its second element, while [] is valid and saves
        // an empty list.
        for (int i = 0; valid && i < providers.size(); i++) {
            valid = providers.get(i) != null && providers.get(i).getId() != null;
        }
        if (!valid) {
            Logger.error(TAG, "Refused malformed consent providers: " + providersJson);
            return;
        }
        ConsentTool.getInstance(this).setConsentProviders(providers);
    }

    public boolean haveConsentForProvider(String id) {
        return ConsentTool.getInstance(this).haveConsentForProvider(id);
    }

    /** A debug override of the player's country; an empty code turns it off. Returns 1. */
    public int setCountryCodeOverride(String countryCode) {
        // An empty code turns the override off. A null code removes the key, with the same effect.
        // apply writes in the background.
        getSharedPreferences(COUNTRY_CODE_OVERRIDE_PREFS, MODE_PRIVATE).edit().putString(COUNTRY_CODE_OVERRIDE_KEY, countryCode).apply();
        return 1;
    }

    /** The override country, or "" when none is set. */
    private String countryCodeOverride() {
        // Read fresh on each call, so a new override is used by the next updateO7Data.
        return getSharedPreferences(COUNTRY_CODE_OVERRIDE_PREFS, MODE_PRIVATE).getString(COUNTRY_CODE_OVERRIDE_KEY, "");
    }

    public int isCountryCodeOverrideEnabled() {
        return countryCodeOverride().isEmpty() ? 0 : 1;
    }

    /** Sends the override country to the game; 0 when no override is set. */
    public int updateCountryCodeOverride() {
        // Nothing is sent to the game when no override is set.
        if (isCountryCodeOverrideEnabled() == 0) {
            return 0;
        }
        NativeLib.native_NativeLib_CountryCodeOverride_SendCountryToApp(countryCodeOverride());
        return 1;
    }

    /** The grid stored by the last download ("jsonResponse"), or null. */
    private String storedGrid() {
        // Null until some download has stored a grid.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(GridManager.PREF_KEY, null);
    }

    /** A boolean flag at the top of the stored grid ("jsonResponse"); false without a grid. */
    private boolean isGridFlagSet(String name) {
        String grid = storedGrid();
        try {
            // A missing flag gives false, and so does malformed JSON through the catch.
            return grid != null && new JSONObject(grid).optBoolean(name);
        } catch (JSONException e) {
            return false;
        }
    }

    private static final String DEFAULT_PRIVACY_URL = "https://static.vendor.example/privacy.html";

    /** The grid's privacy policy ("privacyUrl"), or the default one when forced or when the grid has none. */
    public String getPrivacyURL(boolean forceDefault) {
        String grid = storedGrid();
        String url = null;
        try {
            // optString with a null fallback gives null when "privacyUrl" is absent.
            url = forceDefault || grid == null ? null : new JSONObject(grid).optString("privacyUrl", null);
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot read the grid's privacy URL", e);
        }
        // An empty URL in the grid also falls back to the default.
        return url == null || url.isEmpty() ? DEFAULT_PRIVACY_URL : url;
    }

    public boolean isEprivacyEnabled() {
        return isGridFlagSet("ePrivacy");
    }

    public boolean isChildSafeEnabled() {
        return isGridFlagSet("childSafe");
    }

    // ---- User services ----

    public void userLogin() {
        userServices.userLogin();
    }

    public void userLogout() {
        userServices.userLogout();
    }

    public int isUserLoggedIn() {
        return userServices.isUserLoggedIn();
    }

    public void gameAuth() {
        userServices.gameAuth();
    }

    /** Saved games stay on the device, one a game id. */
    public void gameSave(String gameId, String gameData) {
        // A save with the same id replaces the earlier one.
        getSharedPreferences(SAVED_GAMES_PREFS, MODE_PRIVATE).edit().putString(gameId, gameData).apply();
    }

    public void gameLoad(String gameId) {
        // An unknown id sends "" with length 0.
        String data = getSharedPreferences(SAVED_GAMES_PREFS, MODE_PRIVATE).getString(gameId, "");
        // The length is the UTF-8 byte count, not the character count; "é" counts as 2.
        NativeLib.native_libO7_UserServices_SendSavedGameToApp(gameId, data, data.getBytes(StandardCharsets.UTF_8).length);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the base class has handled the result.
        userServices.onActivityResult(requestCode, resultCode, data);
    }

    public void sendUserLoggedInStatusToApp(int status, String playerId) {
        NativeLib.native_libO7_UserServices_SendUserLoggedInStatusToApp(status, playerId);
    }

    public void sendAuthDataToApp(String playerId, String serverAuthCode, String username) {
        // The time is in seconds, and the fields these services do not fill are sent as empty
        // strings.
        NativeLib.native_libO7_UserServices_SendAuthDataToApp(playerId, serverAuthCode,
                String.valueOf(System.currentTimeMillis() / 1000), "", getPackageName(), "", username);
    }

    // ---- Push and local notifications ----

    public void createNotification(String id, String message, long whenMillis) {
        LocalReminderReceiver.setReminder(this, id, message, whenMillis);
    }

    public void eraseNotifications() {
        LocalReminderReceiver.clearReminders(this);
    }

    public void registerPush() {
        PushService.register(this);
    }

    public void enablePushNotifications(boolean enable) {
        PushService.setSubscribed(this, enable);
    }

    public boolean isSubscribedToPushNotifications(Context context) {
        return PushService.isSubscribed(context);
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    // ---- UI ----

    public void showKeyboard(final String initial) {
        // Set on the caller's thread, so isKeyboardShown is true before the posted view work runs.
        keyboardShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created once, added along the top at full width, and reused by later calls.
                if (keyboardInput == null) {
                    keyboardInput = new CustomEditText(MainActivity.this);
                    keyboardInput.setHideCallback(MainActivity.this);
                    keyboardInput.setSingleLine(true);
                    keyboardInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    keyboardInput.setBackgroundColor(Color.WHITE);
                    keyboardInput.setTextColor(Color.BLACK);
                    keyboardInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Done sends '\n' to the game, hides the keyboard, and consumes the
                            // action.
                            NativeLib.native_NativeLib_SendKeyboardKeyToApp('\n');
                            hideKeyboard();
                            return true;
                        }
                    });
                    addContentView(keyboardInput, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                }
                // The watcher is off while the initial text is set, so the game is not sent that
                // text as typed keys; the cursor then goes to the end.
                keyboardInput.removeTextChangedListener(keyboardWatcher);
                keyboardInput.setText(initial);
                keyboardInput.setSelection(keyboardInput.length());
                keyboardInput.addTextChangedListener(keyboardWatcher);
                keyboardInput.setVisibility(View.VISIBLE);
                keyboardInput.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(keyboardInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void hideKeyboard() {
        keyboardShown = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing to hide before the first showKeyboard.
                if (keyboardInput != null) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
                    keyboardInput.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    /** Back closed the keyboard. */
    @Override
    public void hideUI() {
        hideKeyboard();
    }

    public void OnDeviceUnpause() {
    }

    /** The first button sends NATIVELIB_EVENT_DialogBtn1 to the game, the second (if any) DialogBtn2. */
    public void showDialog(final String title, final String message, final String button1, final String button2) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled, so the game always gets a button event. Without
                // a second label, only DialogBtn1 exists.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title).setMessage(message).setCancelable(false)
                        .setPositiveButton(button1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NativeLib.native_libO7_SendEventToApp(NativeLib.NATIVELIB_EVENT_DialogBtn1);
                            }
                        });
                if (button2 != null && !button2.isEmpty()) {
                    builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NativeLib.native_libO7_SendEventToApp(NativeLib.NATIVELIB_EVENT_DialogBtn2);
                        }
                    });
                }
                builder.show();
            }
        });
    }

    public void showConfirmDialog(String title, String message, String yes, String no) {
        // A confirm dialog is the two-button dialog.
        showDialog(title, message, yes, no);
    }

    /** Opens the app's page in the store. */
    public void showRate() {
        try {
            // Uses the market scheme; with no app to handle it, the request is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            Logger.warning(TAG, "No store app to rate in", e);
        }
    }

    public void sendInvite(String data, String title) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, data);
        startActivity(Intent.createChooser(send, title));
    }

    /** A mail to support, with the game's zip of logs attached through the app's file provider. */
    public void sendSupportEmail(String to, String cc, String subject, String body, String zipFilePath) {
        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{to}).putExtra(Intent.EXTRA_CC, new String[]{cc})
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body);
        // The zip is attached only when the path names an existing file. The ".logs" authority
        // must match the app's FileProvider, and the grant lets the mail app read it.
        if (zipFilePath != null && new File(zipFilePath).isFile()) {
            mail.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".logs", new File(zipFilePath)))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(mail, subject));
    }

    // ---- Billing: the PurchaseManager calls that Main leaves to its base ----

    @Override
    public boolean isBillingAvailable() {
        // Always true.
        return true;
    }

    @Override
    public boolean buy(String json, String extraParamJson) {
        // extraParamJson is not passed on; only the one-argument buy receives the product JSON.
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
