/*
 * Wraps the O7Ads SDK for one activity and connects its interstitial, rewarded and banner
 * controllers to the game's native code and banner layout. onCreate must run first: it sets the
 * library flag from a stored preference, registers adapters, initializes O7Ads, stores the three
 * controllers and registers this object as their callback. Banner calls place the shared container
 * so it is centred on the requested X with its bottom edge at the requested Y. Interstitial
 * display is gated by elapsed-time checks and a load flag set in onAdLoadSuccess. Rewarded fetches
 * are limited to one every seven minutes, and their load and close results are forwarded to
 * NativeLib.
 */
package com.ixtenix.talkingtomcamp.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.ads.models.GridLegacyCheckPayload;
import com.ixtenix.ads.utils.Util;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.LimitUtils;
import com.ixtenix.talkingtomcamp.MainActivity;
import com.ixtenix.talkingtomcamp.NativeLib;
import com.ixtenix.talkingtomcamp.R;
import com.ixtenix.talkingtomcamp.ads.interstitials.InterstitialManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

/**
 * Receives the SDK callbacks for all three ad kinds. The fields below are the state those
 * callbacks share with the show and fetch methods, and all of it is read and written on whichever
 * thread calls in, without locking.
 */
public class O7AdsManager implements O7AdCallbacks, O7SoftCallbacks {

    private static final String TAG = O7AdsManager.class.getSimpleName();
    /**
     * Flag used to switch between the new O7 Ads SDK library and existing code
     */
    public static boolean USE_O7_ADS_LIBRARY = true;
    private MainActivity main;
    private boolean mIsPurchased;
    private int mDefaultClipPoints;
    /**
     * Found in onCreate from R.id.layout_banner and may be null if the layout lacks that view;
     * only hideBanners and disableBanners check for null.
     */
    private FrameLayout mBannerContainer;

    private static final boolean INTERSTITIAL_MANAGER_ENABLED = true;
    /**
     * Created in onCreate because the constant above is true; showBannerOnScreen asks it whether a
     * given screen gets a banner.
     */
    private InterstitialManager mInterstitialManager= null;

    /**
     * Time of the last refetch attempt made through refetchRewarded or mRunnable. Starting at 0
     * lets the first refetch pass the delay check at once.
     */
    private long lastGetRewardTime;
    /**
     * Set in onCreate; showInterstitialWithTransitions shows nothing until the interval has also
     * passed since this moment.
     */
    private long InitTime = 0;
    /**
     * Set by hideBanners and cleared by showBanners; repositionBanner reads it before it makes the
     * container visible again.
     */
    private boolean isHideBanners = false;
    /**
     * Minimum gap in milliseconds between refetch attempts in refetchRewarded.
     */
    private long delay = 30000;
    /**
     * Time the last interstitial was shown through showInterstitialWithTransitions. At 0, the
     * first show depends only on InitTime and the load flag.
     */
    private long InterstitialTime = 0;
    /**
     * Set true when an interstitial load succeeds and cleared when one is shown, so each show
     * needs a fresh load callback.
     */
    private boolean InterstitialLoadSuccess = false;
    /**
     * Gap in seconds between interstitials; 0 selects the built-in 60-second gap.
     */
    public int InterstitialInterval = 0;


    /**
     * Time a rewarded load was last reported to native code; fetchRewarded waits seven minutes
     * after it.
     */
    private long RewardedTime = 0;

    /**
     * True while a loaded rewarded video waits to be shown. It blocks new fetches and is cleared
     * when the video closes or fails to show.
     */
    private boolean IsShowRewardedAds = false;

    public boolean isRotated() {
        return false;
    }

    public void setupAdProviders(String customAdProvidersPriority, boolean useJsonAdProvidersSettings){
        Logger.debug(TAG, "TTFB interstitials setupAdProviders");

        O7Ads.setupAdProviders(customAdProvidersPriority, useJsonAdProvidersSettings);
    }

    public void setInterestBasedAdsEnabledToAdManager(boolean enabled){
        Logger.debug(TAG, "TTFB AppsFlyer setInterestBasedAdsEnabledToAdManager=" + enabled);
        O7Ads.setAdTrackingEnabledStatus(enabled);
    }

    /**
     * Written by setIsLegacyAdsProviderForced and read in onCreate, so a new grid value only takes
     * effect the next time onCreate runs.
     */
    private static final String KEY_IS_LEGACY_ADS_FORCED = "isLegacyGrid";

    public void onCreate(MainActivity activity, O7EventLogger mEventLogger, GridManager mGridManager) {

        this.main = activity;
        // When the key is missing it reads as false, which keeps the library flag true.
        boolean isLegacyAdProvidersGridForced = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY_IS_LEGACY_ADS_FORCED, false);
        USE_O7_ADS_LIBRARY = !isLegacyAdProvidersGridForced;
        Logger.debug(TAG, "Using new O7 Ads SDK Library: " + USE_O7_ADS_LIBRARY);
        InitTime = System.currentTimeMillis();

        // Adapters are registered before O7Ads.init, and the controllers are taken from O7Ads only
        // after init has run.
        registerAdProviders(activity);

        Logger.debug(TAG, "TTFB O7Ads.init main= + " + this.main + " eventLogger.getBQTracker()= " + mEventLogger.getBQTracker() + " mGridManager=" + mGridManager);
        O7Ads.init(activity, mEventLogger, mGridManager);

        mInterstitialAds = O7Ads.getInterstitials();
        mRewardedAds = O7Ads.getRewardedVideos();
        mBannerAds = O7Ads.getBanners();

        mInterstitialAds.setCallback(this);
        mRewardedAds.setCallback(this);
        mBannerAds.setCallback(this);

        // Only the full-page controllers get soft callbacks, so softPause and softResume never
        // arrive for banners.
        mInterstitialAds.setSoftCallback(this);
        mRewardedAds.setSoftCallback(this);

        mBannerContainer = activity.findViewById(R.id.layout_banner);

        if (mBannerContainer != null) {
            // 获取屏幕的宽度
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();

            int screenWidth = dm.widthPixels;
            // Displays 1280 px wide or narrower get a fixed 600 px container. For example, 1280
            // becomes 600, while 1920 keeps the layout's own width.
            if (screenWidth <= 1280) {
                mBannerContainer.getLayoutParams().width = 600;
            }
            Log.e("LCAO","-----获取屏幕宽度为: " + screenWidth);


            // The listener is never removed, so every layout pass re-places the banner. It only
            // does so once the container has a size, because the placement uses its width and
            // height.
            ViewTreeObserver vto = mBannerContainer.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Logger.debug(TAG, "[TTFB] showBanner onGlobalLayout");
                    if(mBannerContainer.getWidth()> 0 && mBannerContainer.getHeight() > 0) {
                        repositionBanner();
                    }
                }
            });
        }
        if (INTERSTITIAL_MANAGER_ENABLED) {
            mInterstitialManager = new InterstitialManager();
        }
    }

    /**
     * Call after onCreate. Before onCreate the manager is null, and this only logs.
     */
    public void initializeInterstitialManager(Activity activity) {
        if (mInterstitialManager != null) {
            Logger.debug(TAG, "TTFB initialize interstitial manager");
            mInterstitialManager.initialize(activity);
        } else {
            Logger.debug(TAG, "TTFB initialize interstitial manager failed");
        }
    }

    public boolean onBackPressed() {
        return false;
    }

    /******************************** Setters/Getters ************************************/

    boolean isPurchased() {
        return mIsPurchased;
    }

    public void setPurchased(boolean isPurchased) {
    }

    public void setDefaultClipPoints(int points) {
        mDefaultClipPoints = points;
    }

    private O7FullpageAd mInterstitialAds;
    private O7FullpageAd mRewardedAds;
    private O7BannerAd mBannerAds;


    /******************************** Screen state callbacks ************************************/

    public void onPause(Activity activity) {
        O7Ads.onPause(activity);
        Logger.debug(TAG, "[TTFB] Banners hideBanner------onPause");
        if (INTERSTITIAL_MANAGER_ENABLED && mInterstitialManager != null) {
            mInterstitialManager.onPause(activity);
        }
    }

    /**
     * Re-reads the debug waterfall settings and the ad-tracking opt-out on each resume, so changes
     * made while paused apply. It then tries a rewarded fetch, which still passes the seven-minute
     * throttle.
     */
    public void onResume(Activity activity) {
            setDebugPreferences(activity.getApplicationContext());
            O7Ads.onResume(activity);
            // The opt-out is read from the age-gate preferences. A missing value means tracking
            // stays enabled.
            SharedPreferences sharedPreferences = main.getSharedPreferences(AgeGateInfo.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            boolean disabledAdTracking = sharedPreferences.getBoolean("adTrackingDisabled", false);
            Logger.debug(TAG, "[TTFB] setInterestBasedAdsDisabled onResume mAdManager= " + disabledAdTracking);
            O7Ads.setAdTrackingEnabledStatus(!disabledAdTracking);
        if(USE_O7_ADS_LIBRARY && mRewardedAds != null) {
            fetchRewarded(activity);
        }
        if (INTERSTITIAL_MANAGER_ENABLED && mInterstitialManager != null ) {
            mInterstitialManager.onResume(activity);
        }
    }

    /**
     * Requires mInterstitialManager to exist. A screen that gets no banner hides the current one
     * instead of leaving it up.
     */
    public void showBannerOnScreen(final String screen, final Activity activity,final int bannerPositionX, final int bannerPositionY) {
        Logger.debug(TAG, "[TTFB] Banner showBannerOnScreen x:" + bannerPositionX + " Y: " + bannerPositionY);
        if (mInterstitialManager.showBanner(screen)) {
            showBanners(activity, bannerPositionX, bannerPositionY);
        } else {
            Logger.debug(TAG, "[TTFB] Banners hideBanner------showBannerOnScreen");
            hideBanners();
        }
    }

    /**
     * Stores the target point for repositionBanner. It repositions right away only if the
     * container is already laid out; otherwise the global layout listener does it after the next
     * layout.
     */
    public void showBanners(Activity activity, final int bannerPositionX, final int bannerPositionY) {
        Logger.debug(TAG, "[TTFB] Banner showBanner");
        isHideBanners = false;
        mBannerPositionX = bannerPositionX;
        mBannerPositionY = bannerPositionY;

        mBannerContainer.setVisibility(View.VISIBLE);
        mBannerAds.show(activity, mBannerContainer);

        final int height = mBannerContainer.getHeight();
        final int width = mBannerContainer.getWidth();
        if (height > 0 && width > 0) {
            repositionBanner();
        }
    }
    private int mBannerPositionX,mBannerPositionY;
    /**
     * Posting to the container's queue makes the size read happen after pending layout. Example:
     * container 640x100 and target (960, 700) give half width 320, so x = 960 - 320 = 640 and y =
     * 700 - 100 = 600.
     */
    public void repositionBanner() {

        mBannerContainer.post(new Runnable() {
            @Override
            public void run() {
                //更改banner显示位置

                int bannerWidth = (int) (mBannerContainer.getWidth() / 2.0);
                int bannerHeight = mBannerContainer.getHeight();


                Logger.debug(TAG, "[TTFB] showBanner width=" + bannerWidth + " height=" + bannerHeight + ", (" + mBannerContainer.getX() + ", " + mBannerContainer.getY() + ")");

                Logger.debug(TAG, "[TTFB] showBanner mBannerPositionX=" + mBannerPositionX + " mBannerPositionY=" + mBannerPositionY);
                // A container still at the origin has not been placed yet and is hidden. After
                // that, it is made visible again only for one specific package name, and only if
                // hideBanners has not run since the last showBanners.
                if (mBannerContainer.getX() == 0 && mBannerContainer.getY() == 0) {
                    mBannerContainer.setVisibility(View.GONE);
                } else {
                    if(main.getPackageName().equals("com.ixtenix.talkingtomcamp.nearme.gamecenter") ){
                        if(!isHideBanners){
                            mBannerContainer.setVisibility(View.VISIBLE);
                        }

                    }
                }
                int x = mBannerPositionX;

                // A target X of 0 or less is used as given, with no centring.
                if (mBannerPositionX > 0) {
                    x = mBannerPositionX - bannerWidth;
                }

                int y = mBannerPositionY - bannerHeight;
                // A target Y smaller than the banner height would push it above the top, so it is
                // pinned to 0. For example, Y 50 with height 100 gives 0.
                if (y < 0) {
                    y = 0;
                }

                Logger.debug(TAG, "[TTFB] showBanner newX=" + x + " newY=" + y);

                mBannerContainer.setX(x);
                mBannerContainer.setY(y);
                mBannerContainer.invalidate();
            }
        });
    }

    /**
     * Both checks let this run before onCreate has set the controller or when the layout has no
     * banner view.
     */
    public void hideBanners() {
        Logger.debug(TAG, "[TTFB] Banners hideBanner1111");
        isHideBanners = true;
        if (mBannerAds != null)
            mBannerAds.hide();
        if (mBannerContainer != null)
            mBannerContainer.setVisibility(View.GONE);
    }


    public void disableBanners() {
        Logger.debug(TAG, "[TTFB] Banners hideBanner------disableBanners");
        hideBanners();
        if (mBannerContainer != null)
            mBannerContainer.setVisibility(View.GONE);
    }

    /**
     * ###############################################
     * ################ INTERSTITIALS ################
     * ###############################################
     */

    public void fetchInterstitial(Activity activity, boolean ignoreOnePerSessionRule) {
        Logger.debug(TAG, "[TTFB] Interstitials fetchInterstitial");

            mInterstitialAds.fetch(activity);

    }

    /**
     * The show is posted to the UI thread, and true is returned whatever the outcome, even when
     * nothing is loaded.
     */
    public boolean showInterstitial(final Activity activity) {
        Logger.debug(TAG, "[TTFB] Interstitials showInterstitial");
 
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInterstitialAds.show(activity);
                }
            });
        return true;
    }

        /**
         * Shows an interstitial only when a load has succeeded and more than the gap has passed
         * since both the last show and onCreate. With interval 90, that means over 90 000 ms for
         * each. If nothing is loaded, it fetches and calls showIDCardView; if an ad is loaded but
         * it is too early, nothing happens. It returns false on every path.
         */
        public boolean showInterstitialWithTransitions(String source, String destination) {
            if (InterstitialInterval == 0) {
                if (System.currentTimeMillis() - InterstitialTime > 60L * 1000 && InterstitialLoadSuccess && System.currentTimeMillis() - InitTime > 60L * 1000) {
                    InterstitialTime = System.currentTimeMillis();
                    // Cleared before showing, so a second call cannot show again until
                    // onAdLoadSuccess reports a new load.
                    InterstitialLoadSuccess = false;
                    showInterstitial(main);
                } else {
                    if (!InterstitialLoadSuccess) {
                        mInterstitialAds.fetch(main);
                        showIDCardView();
                    }
                }
                return false;
            } else {
                if (System.currentTimeMillis() - InterstitialTime > InterstitialInterval * 1000 && InterstitialLoadSuccess && System.currentTimeMillis() - InitTime > InterstitialInterval * 1000) {
                    InterstitialTime = System.currentTimeMillis();
                    InterstitialLoadSuccess = false;
                    showInterstitial(main);
                } else {
                    if (!InterstitialLoadSuccess) {
                        mInterstitialAds.fetch(main);
                        showIDCardView();
                    }
                }
                return false;

            }


    }

    /**
     * Opens the LimitUtils view only when its own check allows it.
     */
    public void showIDCardView() {
        Logger.debug(TAG, "[TTFB] showIDCardView:");
        if (LimitUtils.getInstance().showIDCardView_unity()) {
            LimitUtils.getInstance().showIDCardView();
            Logger.debug(TAG, "[TTFB] showIDCardView:  show");

        }

    }


    /**
     * Asks the SDK directly; it does not consult InterstitialLoadSuccess.
     */
    public boolean haveInterstitial() {
        return mInterstitialAds.isLoaded();
    }

    /**
     * ###############################################
     * ################# REWARDED ADS ################
     * ###############################################
     */
    public void fetchRewarded(Activity activity) {
        Logger.debug(TAG, "[TTFB] Rewarded:  fetch fetchRewarded");
        if (System.currentTimeMillis() - RewardedTime > 1 * 60L * 7 * 1000 && !IsShowRewardedAds) {
            Logger.debug(TAG, "[TTFB] Rewarded:  fetch fetchRewarded 视屏加载");
            mRewardedAds.fetch(activity);
        } else {

            if (IsShowRewardedAds) {
                Logger.debug(TAG, "[TTFB] Rewarded: 视屏已经加载完成，不需要重新加载");

            } else {
                Logger.debug(TAG, "[TTFB] Rewarded: 视屏加载时间间隔少于7分钟");

            }


        }

    }

    /**
     * Allows one refetch per delay window. If called too soon, it replaces any pending mRunnable
     * with one timed for the rest of the window. Example: 12 s after the last attempt, with delay
     * 30 s, it posts after 18 000 ms. Both paths still go through fetchRewarded's seven-minute
     * check.
     */
    private void refetchRewarded() {
        final long curTime = System.currentTimeMillis();
        long timeSinceLastRequest = curTime - lastGetRewardTime;
        if(timeSinceLastRequest >= delay) {
            lastGetRewardTime = curTime;
            if(!haveRewarded()) {
                fetchRewarded(main);
            }
        } else {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, delay - timeSinceLastRequest);
        }
    }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * mRunnable runs on that thread.
     */
    Handler mHandler = new Handler();
    /**
     * Runs the deferred refetch from refetchRewarded, updating the attempt time just as the
     * immediate path does.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            lastGetRewardTime = System.currentTimeMillis();
            if (!haveRewarded()) {
                fetchRewarded(main);
            }
        }
    };

    public boolean haveRewarded() {
        return mRewardedAds.isLoaded();
    }

    /**
     * Shows with no load check; onAdShowFail handles a video that cannot be shown.
     */
    public void showRewarded(Activity activity) {
        Logger.debug(TAG, "[TTFB] Rewarded showRewarded");

        mRewardedAds.show(activity);
    }

    private void registerAdProviders(Context context) {
        Set<BaseAdapter> adProviders = O7Ads.getAdapters(context);

        O7Ads.registerProviders(adProviders);
    }

    /**
     * Does nothing until onCreate has set all three controllers. For each ad kind, a stored
     * provider name becomes a one-element manual list, and a missing one clears the manual
     * selection.
     */
    private void setDebugPreferences(Context context) {
            if (mRewardedAds != null && mInterstitialAds != null && mBannerAds != null) {
                String debug = AdsPreferenceUtil.readAdsWaterfallPreference(context, "clipProvidersManualList");
                if (debug != null) {
                    mRewardedAds.setManuallySelectedProviders(Arrays.asList(debug));
                } else {
                    mRewardedAds.setManuallySelectedProviders(null);
                }

                debug = AdsPreferenceUtil.readAdsWaterfallPreference(context, "interstitialProvidersManualList");
                if (debug != null) {
                    mInterstitialAds.setManuallySelectedProviders(Arrays.asList(debug));
                } else {
                    mInterstitialAds.setManuallySelectedProviders(null);
                }

                debug = AdsPreferenceUtil.readAdsWaterfallPreference(context, "bannerProvidersManualList");
                if (debug != null) {
                    mBannerAds.setManuallySelectedProviders(Arrays.asList(debug));
                } else {
                    mBannerAds.setManuallySelectedProviders(null);
                }

                // Debug and test modes are read again on every resume, so toggling the preferences
                // takes effect without a restart.
                O7Ads.setDebugMode(AdsPreferenceUtil.isAdsPreferenceChecked(context, "debugMode"));
                O7Ads.setTestMode(AdsPreferenceUtil.isAdsPreferenceChecked(context, "adsInTestMode"));
            }
    }


    /*********************************** Ad Callback ****************************************/

    @Override
    public void onAdShowSuccess(O7AdInfo o7AdInfo) {
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdShowSuccess=" + o7AdInfo.getAdType());
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdShowSuccess=" + o7AdInfo.getAdapter());
    }

    @Override
    public void onAdShowFail(O7AdType o7AdType) {
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdShowFail=" + o7AdType);
        // Banner and interstitial show failures need no action here; only rewarded ones change
        // state.
        switch (o7AdType) {
            case BANNER:
                break;
            case INTERSTITIAL:
                break;
            case REWARDED:
                // The video that failed to show waits no longer, so the refetch is not skipped.
                IsShowRewardedAds = false;
                refetchRewarded();
                break;
        }
    }

    @Override
    public void onAdLoadSuccess(O7AdInfo o7AdInfo) {
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdLoadSuccess=" + o7AdInfo.getAdType());
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdLoadSuccess=" + o7AdInfo.getAdapter());
        // For rewarded loads, the native notice runs on the UI thread. RewardedTime and
        // IsShowRewardedAds are set only when native code received it, so if the library is not
        // ready the flag stays false and a later fetch is not blocked by it.
        if (o7AdInfo.getAdType() == O7AdType.REWARDED) {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (MainActivity.getInstance() != null && MainActivity.getInstance().isLibO7Inited()) {
                                NativeLib.native_libO7_RewardedVideoAdReady();
                                RewardedTime = System.currentTimeMillis();
                                IsShowRewardedAds = true;
                            } else {
                                Logger.warning("TTFB could not send onAdLoadSuccess!");
                            }
                        } catch (UnsatisfiedLinkError e) {
                            Logger.error(TAG, "Could not send native_libO7_RewardedVideoAdReady()!", e);
                        }
                    }
                });
        } else if (o7AdInfo.getAdType() == O7AdType.INTERSTITIAL) {
                Logger.debug(TAG, "进来插屏加载成功");
                InterstitialLoadSuccess = true;
        }
    }


    @Override
    public void onAdLoadFail(O7AdType o7AdType) {

        // Logs only; nothing here retries a failed load.
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdLoadFail=" + o7AdType);

    }

    @Override
    public void onAdClosed(O7AdInfo o7AdInfo, boolean rewarded) {
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdClosed=" + o7AdInfo.getAdType());
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdClosed=" + o7AdInfo.getAdapter());
        // The flag is cleared before the native call, so the next fetch is allowed even if native
        // code is not ready. The native side gets the reward result and the provider's backend
        // identifier.
        if (o7AdInfo.getAdType() == O7AdType.REWARDED) {
                Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdClosed.  o7AdInfo.getAdapter().getAdProviderBEIdentifier() = " + o7AdInfo.getAdapter().getAdProviderBEIdentifier());
                try {
                    IsShowRewardedAds = false;
                    if (MainActivity.getInstance() != null && MainActivity.getInstance().isLibO7Inited()) {
                        NativeLib.native_libO7_OnVideoRewardedAdShown(rewarded,o7AdInfo.getAdapter().getAdProviderBEIdentifier());
                    } else {
                        Logger.warning("TTFB could not send onAdClosed!");
                    }
                }catch (UnsatisfiedLinkError e) {
                    Logger.error(TAG, "Could not send native_libO7_OnVideoRewardedAdShown()!", e);
                }
        }
    }


    @Override
    public void onAdClicked(O7AdInfo o7AdInfo) {
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdClicked=" + o7AdInfo.getAdType());
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY onAdClicked=" + o7AdInfo.getAdapter());
    }

    @Override
    public void softPause(O7AdInfo o7AdInfo) {
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY softPause=" + o7AdInfo.getAdType());
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY softPause=" + o7AdInfo.getAdapter());
    }

    @Override
    public void softResume(O7AdInfo o7AdInfo) {
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY softResume=" + o7AdInfo.getAdType());
        Logger.debug(TAG, "TTFB USE_O7_ADS_LIBRARY softResume=" + o7AdInfo.getAdapter());
    }

    /**
     * Prefers the periodic payload from Util.usePeriodicAdsOverGridAds and falls back to the grid
     * JSON stored under GridManager.PREF_KEY. It returns false when neither exists or reading
     * throws IOException.
     */
    private boolean isLegacyAdProvidersGridForced(Context activity) {
        GridLegacyCheckPayload grid = null;
        try {
            Class<GridLegacyCheckPayload> clazz = GridLegacyCheckPayload.class;
            grid = Util.usePeriodicAdsOverGridAds(activity, clazz);
            if (grid == null) {
                grid = com.ixtenix.funnetworks.util.Util.JSONToObj(activity, GridManager.PREF_KEY, clazz);
            } else {
                Logger.debug(TAG, "Periodic grid is newer than grid. Using its values");
            }
            if (grid != null) {
                return grid.ad.legacyAdProvidersGridForced;
            }
        } catch (IOException e) {
            // unreadable grid, treated as not forced
        }
        return false;
    }

    /**
     * Needs main, so call it after onCreate. commit writes synchronously, but onCreate has already
     * read the key, so the value is used on the next onCreate.
     */
    public void setIsLegacyAdsProviderForced() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.main).edit();
        boolean isLegacyAdProvidersGridForced = isLegacyAdProvidersGridForced(this.main);
        prefs.putBoolean(KEY_IS_LEGACY_ADS_FORCED, isLegacyAdProvidersGridForced).commit();

        Logger.debug(TAG, "Grid is Legacy ADS SDK AdProviders Grid Forced: " + isLegacyAdProvidersGridForced);
    }
    /**
     * Returns 0 rather than the container's measured width; the height getter below does the same.
     */
    public int getBannerContainerWidth() {
        return 0;
    }
    public int getBannerContainerHeight() {
        return 0;
    }
}
