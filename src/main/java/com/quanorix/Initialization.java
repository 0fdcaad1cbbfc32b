/*
 * Acts as a static front between the host app and a loaded plugin. init loads the plugin, installs
 * a loader callback and starts loading, while most public methods forward their arguments straight
 * to LoadClass. Results arrive as Messages sent to mainHandler, which reads a Bundle from msg.obj
 * and routes it by msg.what to the listener stored for that kind of result. Calls can come in
 * before loading ends, so some requests are kept in static flags and fields (activity, float view
 * position, single-game mode) and are replayed once onLoadSuccess fires. Listeners set late
 * receive the cached load outcome or first-run value straight away.
 */
package com.quanorix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quanorix.util.Checker;
import com.quanorix.listener.HotUpdateLoadListener;
import com.quanorix.listener.IdCardVerificationResultListener;
import com.quanorix.listener.IsFirstRunListener;
import com.quanorix.listener.IsVerificationResultListener;
import com.quanorix.listener.ThirdVerificationResultListener;
import com.quanorix.listener.TomSelectPayListener;
import com.quanorix.listener.VerificationResultListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Initialization {

    /**
     * Result code that the third-login, third-pay, sign, photo-album and verification handlers
     * treat as success; any other value goes to onFail. The select-pay handler compares against
     * 200 instead.
     */
    public static final int SUCCESS = 0;
    /**
     * Deferred-action flags. Nothing in this class sets them true. onLoadSuccess clears each one
     * before replaying its action, so a request made before loading finished runs once, and only
     * if an activity is stored at that moment.
     */
    public static boolean isRunOnCreate = false;
    public static boolean isRunOnResume = false;
    public static boolean isShowLogin = false;
    public static boolean isShowPermissions = false;
    /**
     * Bundle keys read by the third-login, third-pay, sign, photo-album and first-run handlers. A
     * sender must use the same strings; for an absent key getInt returns 0 and getString returns
     * null.
     */
    public static final String THIRD_LOGIN_CODE = "third_login_code";
    public static final String THIRD_LOGIN_MESSAGE = "third_login_message";
    public static final String THIRD_PAY_CODE = "third_pay_code";
    public static final String THIRD_PAY_MESSAGE = "third_pay_message";
    public static final String THIRD_SIGN_CODE = "third_sign_code";
    public static final String THIRD_SIGN_MESSAGE = "third_sign_message";
    public static final String PHOTO_ALBUM_CODE = "photo_album_code";
    public static final String PHOTO_ALBUM_MESSAGE = "photo_album_message";
    public static final String IS_FIRST_RUN = "IS_FIRST_RUN";
    /**
     * Holds the application context obtained during init, so this static field keeps no reference
     * to the Activity passed in.
     */
    private static Context sContext;
    private static boolean mIsDebug = false;
    /**
     * mIsLoaded records that loading has ended, whether it succeeded or failed, and mLoadedResult
     * records which. handleLoadListener and the float-view show and hide methods both read the
     * pair.
     */
    private static boolean mIsLoaded = false;
    private static boolean mLoadedResult = false;
    /**
     * Activity stored by onActivityCreate and cleared by onActivityDestroy. onLoadSuccess replays
     * the deferred actions only while this is non-null.
     */
    private static Activity mActivity;

    private static LoaderListener mLoaderListener;
    /**
     * Unlike the other listener slots, login listeners accumulate. Each setLoginListener call
     * appends, including a repeat of the same object, which then gets each event once per
     * registration. Copy-on-write iteration lets a listener be added while the handler is looping
     * without a ConcurrentModificationException.
     */
    private static List<LoginListener> loginListenerList = new CopyOnWriteArrayList<>();
    private static PayListener sPayListener;
    private static SensorListener sSensorListener;
    private static LocationListener sLocationListener;
    private static ThirdLoginListener sThirdLoginListener;
    private static CreateOrderListener sCreateOrderListener;
    private static ObtainSignListener sObtainSignListener;
    private static PhotoAlbumListener sPhotoAlbumListener;
    private static IsFirstRunListener sIsFirstRunListener;
    private static TomSelectPayListener sTomSelectPayListener;
    private static HotUpdateLoadListener sHotUpdateLoadListener;
    private static IsVerificationResultListener sIsVerificationResultListener;
    /**
     * Same listener type as the slot above but a separate slot. This one serves
     * getVerificationInfo replies (what 313); the other is set by setIsVerificationResultListener
     * and serves what 314.
     */
    private static IsVerificationResultListener sVerificationInfoListener;
    private static VerificationResultListener sVerificationResultListener;
    private static ThirdVerificationResultListener sThirdVerificationResultListener;
    private static IdCardVerificationResultListener sIdCardVerificationResultListener;
    /**
     * Last float view position requested, kept so onLoadSuccess can resend it. The XY replay also
     * reuses this field, so a later single-argument call changes the location sent along with the
     * stored offsets.
     */
    private static int sFloatViewLocation = 4;
    public static boolean isSetFloatViewLocation = false;
    private static int sFloatViewLocationX = 0;
    private static int sFloatViewLocationY = -1;
    public static boolean isSetFloatViewLocationXY = false;
    private static boolean isSingleGame;
    /**
     * Boxed so that null can mean no first-run message has arrived yet. After the first what 309
     * message it holds the latest value, which late listeners then receive.
     */
    private static Boolean isFirstRunResult;

    /**
     * Bound to the main looper, so handleMessage and every listener callback it makes run on the
     * main thread, whatever thread sent the message. Codes not listed in the switch fall to
     * default and are dropped.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A non-Bundle obj throws ClassCastException here. A null obj makes the first bundle
            // read throw NullPointerException, though case 400 never reads the bundle. Both
            // exceptions land in the catch below, which logs them and swallows them.
            Bundle bundle = (Bundle) msg.obj;
            try {
                switch (msg.what) {
                    case 200:
                        Log.d("LogUtils", "LOGIN_SUCCESS");
                        if (loginListenerList != null) {
                            for (LoginListener listener : loginListenerList) {
                                // Every registered login listener gets the same five bundle
                                // values. An exception thrown by one listener leaves the loop, so
                                // the listeners after it miss that event.
                                listener.onLoginSuccess(bundle.getString("mode"),
                                        bundle.getString("account_name"),
                                        bundle.getInt("account_type"),
                                        bundle.getString("open_id"),
                                        bundle.getString("access_token"));
                            }
                        }
                        break;
                    case 400:
                        Log.d("LogUtils", "LOGOUT_SUCCESS");
                        if (loginListenerList != null) {
                            for (LoginListener listener : loginListenerList) {
                                listener.onLogoutSuccess();
                            }
                        }
                        break;
                    case 300:
                        Log.d("LogUtils", "ERROR");
                        if (loginListenerList != null) {
                            for (LoginListener listener : loginListenerList) {
                                listener.onError(bundle.getInt("error_code"), bundle.getString("error_message"));
                            }
                        }
                        break;
                    case 301:
                        Log.d("LogUtils", "GRAVITY_SENSOR");
                        // The gravity, gyroscope and location cases all read the same sensor_msg
                        // key and differ only in which callback receives it.
                        if (sSensorListener != null) {
                            sSensorListener.onGravity(bundle.getString("sensor_msg"));
                        }
                        break;
                    case 302:
                        Log.d("LogUtils", "GYROSCOPE_SENSOR");
                        if (sSensorListener != null) {
                            sSensorListener.onGyroscope(bundle.getString("sensor_msg"));
                        }
                        break;
                    case 303:
                        Log.d("LogUtils", "LOCATION_TYPE");
                        if (sLocationListener != null) {
                            sLocationListener.onLocation(bundle.getString("sensor_msg"));
                        }
                        break;
                    case 304:
                        Log.d("LogUtils", "JK_PAY");
                        handlePayListener(bundle);
                        break;
                    case 305:
                        Log.d("LogUtils", "THIRD_LOGIN");
                        handleThirdLogin(bundle);
                        break;
                    case 306:
                        Log.d("LogUtils", "THIRD_PAY");
                        handleThirdPay(bundle);
                        break;
                    case 307:
                        Log.d("LogUtils", "THIRD_SIGN");
                        handleThirdSign(bundle);
                        break;
                    case 308:
                        Log.d("LogUtils", "PHOTO_ALBUM");
                        handlePhotoAlbumCallback(bundle);
                        break;
                    case 309:
                        Log.d("LogUtils", "NOTIFY_IS_FIRST_RUN");
                        handleIsFirstRun(bundle);
                        break;
                    case 310:
                        Log.d("LogUtils", "TOM_SELECT_PAY_MSG");
                        handleTomSelectPay(bundle);
                        break;
                    case 311:
                        Log.d("LogUtils", "HOT_UPDATE_CONFIG_MSG");
                        handleHotUpdateConfig(bundle);
                        break;
                    case 313:
                        Log.d("LogUtils", "VERIFICATION_INFO_MSG");
                        handleGetVerificationInfoResult(bundle);
                        break;
                    case 314:
                        Log.d("LogUtils", "IS_VERIFICATION_MSG");
                        handleIsVerificationResult(bundle);
                        break;
                    case 312:
                        Log.d("LogUtils", "VERIFICATION_MSG");
                        handleVerificationResult(bundle);
                        break;
                    case 315:
                        Log.d("LogUtils", "THIRD_VERIFICATION_MSG");
                        handleThirdVerificationResult(bundle);
                        break;
                    case 316:
                        Log.d("LogUtils", "IDCARD_VERIFICATION_MSG");
                        handleIdCardVerificationResult(bundle);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // getCause is null when the exception was thrown without a cause, so this log line
                // can show null; the stack trace printed next carries the detail.
                Log.i("LogUtils", "mainHandler error : " + e.getCause());
                e.printStackTrace();
            }
        }
    };

    /**
     * @param context 上下文
     *                初始化
     */
    public static void init(Context context) {
        // The plugin loader runs first and Checker then gates the rest. If the check fails, no
        // loader listener is installed and startLoading is not called, so mIsLoaded stays false
        // and the float-view show and hide calls stay no-ops.
        try {
            PluginLoader.getInstance(context).load();
            if (Checker.check(context)) {
                sContext = context.getApplicationContext();
                // The callback is installed before startLoading, so it is in place before loading
                // can report a result.
                PluginManager.getInstance(sContext).setLoaderListener(new LoaderListener() {
                    @Override
                    public void onLoadSuccess() {
                        // Both flags are set before any callback, so code reacting to success,
                        // including the float-view methods and a fresh setLoaderListener call,
                        // already sees the loaded state.
                        mIsLoaded = true;
                        mLoadedResult = true;
                        if (mLoaderListener != null) {
                            mLoaderListener.onLoadSuccess();
                        }
                        // Replay order is create first, then float position, offsets, resume,
                        // login and permissions. Each flag is cleared before its action, so every
                        // request runs once.
                        if (mActivity != null) {
                            if (isRunOnCreate) {
                                isRunOnCreate = false;
                                Log.i("LogUtils", "Initialization init onSuccess onActivityCreate");
                                // This stores the same activity again and forwards it. The debug
                                // value saved by setDebuggable is then reapplied, so it takes
                                // effect even if it was set before loading finished.
                                Initialization.onActivityCreate(mActivity);
                                LoadClass.setDebuggable(mIsDebug);
                            }
                            if (isSetFloatViewLocation) {
                                isSetFloatViewLocation = false;
                                // Both float replays can run in turn when both flags are set. The
                                // XY call comes second, so its values are the last ones sent.
                                setFloatViewLocation(sFloatViewLocation);
                            }
                            if (isSetFloatViewLocationXY) {
                                isSetFloatViewLocationXY = false;
                                setFloatViewLocation(sFloatViewLocation, sFloatViewLocationX, sFloatViewLocationY);
                            }
                            if (isRunOnResume) {
                                isRunOnResume = false;
                                onActivityResume();
                            }
                            if (isShowLogin) {
                                isShowLogin = false;
                                showLogin(mActivity);
                            }
                            if (isShowPermissions) {
                                isShowPermissions = false;
                                showPermissions(mActivity);
                            }
                        }
                        // Runs whether or not an activity is stored, resending the stored
                        // single-game value, which is false until isSingleGame is called.
                        isSingleGame(isSingleGame);
                    }

                    @Override
                    public void onLoadFail() {
                        // A failure also counts as loaded, so handleLoadListener reports
                        // onLoadFail to any listener set later. No deferred flag is cleared or
                        // replayed on this path.
                        mIsLoaded = true;
                        mLoadedResult = false;
                        if (mLoaderListener != null) {
                            mLoaderListener.onLoadFail();
                        }
                    }
                });
                PluginManager.getInstance(context).startLoading();
            }
        } catch (Exception e) {
            Log.i("LogUtils", "init error : " + e.getCause());
        }
    }

    /**
     * Maps pay_type to a PayListener callback: 0 is success, 1 fail, -1 cancel and -2 processing;
     * any other type is ignored. For example pay_type -1 with pay_code 7 calls onCancel(7,
     * message). An absent pay_type reads as 0 and is reported as success.
     */
    private static void handlePayListener(Bundle bundle) {
        int payType = bundle.getInt("pay_type");
        int payCode = bundle.getInt("pay_code");
        String payMessage = bundle.getString("pay_message");
        if (sPayListener == null) {
            Log.d("LogUtils", "payListener is null");
        } else {
            switch (payType) {
                case 0:
                    sPayListener.onSuccess(payCode, payMessage);
                    break;
                case 1:
                    sPayListener.onFail(payCode, payMessage);
                    break;
                case -1:
                    sPayListener.onCancel(payCode, payMessage);
                    break;
                case -2:
                    sPayListener.onProcessing(payCode, payMessage);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards with the exception caught and logged. When the plugin is not loaded yet, the
     * deferred path is isShowPermissions, replayed by onLoadSuccess with the stored activity.
     */
    public static void showPermissions(Activity activity) {
        try {
            LoadClass.showPermissions(activity);
        } catch (Exception e) {
            Log.i("LogUtils", "showPermissions : " + e.getCause());
        }
    }

    /**
     * @param location 悬浮球显示位置
     *                 设置悬浮球显示位置
     */
    public static void setFloatViewLocation(int location) {
        Log.i("LogUtils", "Initialization--setFloatViewLocation");
        // The location is stored before forwarding, so onLoadSuccess can resend it. The value is
        // kept even if the forward call throws, because nothing here catches the exception.
        sFloatViewLocation = location;
        LoadClass.setFloatViewLocation(location);
    }

    /**
     * @param location 悬浮球显示位置
     * @param xDistant 横向移动距离
     * @param yDistant 纵向移动距离
     *                 设置悬浮球显示位置及位移
     */
    public static void setFloatViewLocation(int location, int xDistant, int yDistant) {
        Log.i("LogUtils", "Initialization--setFloatViewLocation");
        // All three values are stored for the XY replay in onLoadSuccess before the forward call.
        sFloatViewLocation = location;
        sFloatViewLocationX = xDistant;
        sFloatViewLocationY = yDistant;
        LoadClass.setFloatViewLocation(location, xDistant, yDistant);
    }

    /**
     * @param activity 当前 Activity
     *                 显示登录界面
     */
    public static void showLogin(Activity activity) {
        try {
            // A null activity is logged and skipped rather than forwarded.
            if (activity == null) {
                Log.i("LogUtils", "activity is null");
            } else {
                LoadClass.showLogin(activity);
            }
        } catch (Exception e) {
            Log.i("LogUtils", "showLogin : " + e.getCause());
        }
    }

    /**
     * @return 手机信息
     */
    public static String getPhoneMessages() {
        // Starts empty, so a failing LoadClass call makes this method return an empty string
        // instead of throwing.
        String phoneInfo = "";
        try {
            phoneInfo = LoadClass.getPhoneMessages();
        } catch (Exception e) {
            Log.i("LogUtils", "getBaseReq : " + e.getCause());
        }
        return phoneInfo;
    }

    public static void logout() {
        try {
            LoadClass.logout();
        } catch (Exception e) {
            Log.i("LogUtils", "logout :" + e.getCause());
        }
    }

    /**
     * @param activity 当前 Activity
     */
    public static void onActivityCreate(Activity activity) {
        try {
            Log.i("LogUtils", "Initialization onActivityCreate");
            // Stored before the forward call, so the activity is kept for deferred replay even if
            // LoadClass throws.
            mActivity = activity;
            LoadClass.onActivityCreate(activity);
        } catch (Exception e) {
            Log.i("LogUtils", "Initialization onActivityCreate error: " + e.getCause());
        }
    }

    public static void onActivityResume() {
        Log.i("LogUtils", "Initialization onActivityResume");
        try {
            LoadClass.onActivityResume();
        } catch (Exception e) {
            Log.i("LogUtils", "Initialization onActivityCreate error: " + e.getCause());
        }
    }

    /**
     * Unlike create and resume, the restart, pause, stop and destroy forwards have no try/catch,
     * so exceptions from LoadClass reach the caller.
     */
    public static void onActivityRestart() {
        LoadClass.onActivityRestart();
    }

    public static void onActivityPause() {
        LoadClass.onActivityPause();
    }

    public static void onActivityStop() {
        LoadClass.onActivityStop();
    }

    public static void onActivityDestroy() {
        // mActivity is cleared only after the forward call returns; if that call throws, the
        // activity stays stored and can still receive a later replay.
        LoadClass.onActivityDestroy();
        mActivity = null;
    }

    /**
     * 配置发生变化时
     *
     * @param newConfig config
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        LoadClass.onConfigurationChanged(newConfig);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoadClass.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LoadClass.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void accountAuthToGameTime() {
        LoadClass.accountAuth();
    }

    /**
     * 手动上报 Page Start
     *
     * @param pageName 页面名称
     */
    public static synchronized void onPageStart(Activity activity, String pageName) {
        // static synchronized locks the class object, so page start and page end calls never run
        // at the same time as each other.
        LoadClass.onPageStart(activity, pageName);
    }

    /**
     * 手动上报 Page Ended
     */
    public static synchronized void onPageEnd() {
        LoadClass.onPageEnd();
    }

    public static void setLoginListener(LoginListener listener) {
        // Appends with no check for duplicates or null. No method in this class removes an entry.
        loginListenerList.add(listener);
    }

    public static void setPayListener(PayListener listener) {
        sPayListener = listener;
    }

    public static void setDebuggable(boolean isDebug) {
        // The value is also stored, so onLoadSuccess can apply it again after replaying
        // onActivityCreate.
        mIsDebug = isDebug;
        LoadClass.setDebuggable(isDebug);
    }

    public static void setSensorListener(SensorListener listener) {
        sSensorListener = listener;
    }

    public static void setLocationListener(LocationListener listener) {
        sLocationListener = listener;
    }

    /**
     * 主动轮询使用重力感应器
     */
    public static void startGravitySensor() {
        LoadClass.startGravitySensor();
    }

    /**
     * 主动轮询使用陀螺仪
     */
    public static void startGyroscopeSensor() {
        LoadClass.startGyroscopeSensor();
    }

    /**
     * 主动使用震动器
     */
    public static void startVibrate(long milliseconds) {
        LoadClass.startVibrate(milliseconds);
    }

    /**
     * 主动获取地址
     */
    public static void startLocation() {
        LoadClass.startLocation();
    }

    /**
     * 跳转应用市场
     */
    public static void gotoMarket() {
        LoadClass.gotoMarket();
    }

    /**
     * 获取设备是否有刘海屏信息
     */
    public static String getPhoneNotchInfo() {
        return LoadClass.getPhoneNotchInfo();
    }


    public static void setLoaderListener(LoaderListener listener) {
        // The listener is assigned first and then the stored outcome is checked. A listener set
        // after loading ended is told the result at once; one set earlier hears it from the
        // callback installed by init.
        mLoaderListener = listener;
        handleLoadListener();
    }

    public static void handleLoadListener() {
        // Does nothing until loading has ended. After that, each call repeats the stored outcome
        // to the current listener, so a second call gives a second callback.
        if (mIsLoaded) {
            if (mLoaderListener != null) {
                if (mLoadedResult) {
                    mLoaderListener.onLoadSuccess();
                } else {
                    mLoaderListener.onLoadFail();
                }
            }
        }
    }

    public static void postCrashLog(Object... params) {
        LoadClass.postCrashLog(params);
    }

    public static void postErrorLog(Object... params) {
        LoadClass.postErrorLog(params);
    }

    public static void startStep(Object... params) {
        LoadClass.startStep(params);
    }

    public static void finishStep(Object... params) {
        LoadClass.finishStep(params);
    }

    public static void startTask(Object... params) {
        LoadClass.startTask(params);
    }

    public static void processingTask(Object... params) {
        LoadClass.processingTask(params);
    }

    public static void finishTask(Object... params) {
        LoadClass.finishTask(params);
    }

    public static void operateFinal(Object... params) {
        LoadClass.operateFinal(params);
    }

    public static void roleRegister(Object... params) {
        LoadClass.roleRegister(params);
    }

    public static void roleLogin(Object... params) {
        LoadClass.roleLogin(params);
    }

    public static void roleLogout(Object... params) {
    }

    public static void payRequest(Object... params) {
        LoadClass.payRequest(params);
    }

    public static void paySuccess(Object... params) {
        LoadClass.paySuccess(params);
    }

    public static void payFail(Object... params) {
        LoadClass.payFail(params);
    }

    public static void payCancel(Object... params) {
        LoadClass.payCancel(params);
    }

    public static void alterCurrency(Object... params) {
        LoadClass.alterCurrency(params);
    }

    public static void goToWeb(String url, int webType) {
        LoadClass.goToWeb(url, webType);
    }

    public static void goToWebDialog(String url, int dialogType) {
        LoadClass.goToWebDialog(url, dialogType);
    }

    public static void addThirdUser(int thirdUserType, String appID, String openID, String nickName,
                                    String avatarUrl, String gender, String region, String country) {
        LoadClass.addThirdUser(thirdUserType, appID, openID, nickName, avatarUrl, gender, region, country);
    }

    /**
     * 自定义事件
     *
     * @param params params
     */
    public static void customizeEvent(Object... params) {
        LoadClass.customizeEvent(params);
    }

    public static void adCustomizeEvent(Object... params) {
        LoadClass.adCustomizeEvent(params);
    }

    public static void customizeEventToALiYun(Object... params) {
        LoadClass.customizeEventToALiYun(params);
    }

    /**
     * Twelve-argument form. The thirteen- and fourteen-argument overloads below add productDesc
     * and then orderId. Each form passes its arguments in the same order to the matching LoadClass
     * overload.
     */
    public static void launchPurchase(String serverId, String serverName, String roleId, int roleLevel,
                                      String roleName, int vipLevel, String productId, String productName,
                                      int price, int count, int payType, String ext) {
        LoadClass.launchPurchase(serverId, serverName, roleId, roleLevel, roleName, vipLevel, productId,
                productName, price, count, payType, ext);
    }

    /**
     * 重启游戏
     */
    public static void restartApp() {
        LoadClass.restartApp();
    }

    public static void setThirdLoginListener(ThirdLoginListener listener) {
        sThirdLoginListener = listener;
    }

    /**
     * Code SUCCESS goes to onSuccess and any other code to onFail, both with the code and message.
     * A missing code key reads as 0 and counts as success.
     */
    private static void handleThirdLogin(Bundle bundle) {
        int code = bundle.getInt(THIRD_LOGIN_CODE);
        String message = bundle.getString(THIRD_LOGIN_MESSAGE);
        if (sThirdLoginListener == null) {
            Log.d("LogUtils", "sThirdLoginListener is null");
        } else {
            if (code == SUCCESS) {
                sThirdLoginListener.onSuccess(code, message);
            } else {
                sThirdLoginListener.onFail(code, message);
            }
        }
    }

    public static void setCreateOrderListener(CreateOrderListener listener) {
        sCreateOrderListener = listener;
    }

    /**
     * Same code split as handleThirdLogin, delivered to the create-order listener.
     */
    private static void handleThirdPay(Bundle bundle) {
        int code = bundle.getInt(THIRD_PAY_CODE);
        String message = bundle.getString(THIRD_PAY_MESSAGE);
        if (sCreateOrderListener == null) {
            Log.d("LogUtils", "sCreateOrderListener is null");
        } else {
            if (code == SUCCESS) {
                sCreateOrderListener.onSuccess(code, message);
            } else {
                sCreateOrderListener.onFail(code, message);
            }
        }
    }

    public static void setObtainSignListener(ObtainSignListener listener) {
        sObtainSignListener = listener;
    }

    /**
     * Same code split as handleThirdLogin, delivered to the sign listener.
     */
    private static void handleThirdSign(Bundle bundle) {
        int code = bundle.getInt(THIRD_SIGN_CODE);
        String message = bundle.getString(THIRD_SIGN_MESSAGE);
        if (sObtainSignListener == null) {
            Log.d("LogUtils", "sObtainSignListener is null");
        } else {
            if (code == SUCCESS) {
                sObtainSignListener.onSuccess(code, message);
            } else {
                sObtainSignListener.onFail(code, message);
            }
        }
    }

    public static void loginThirdAccount(String jsonStr) {
        LoadClass.loginThirdAccount(jsonStr);
    }

    public static void launchPurchase(String serverId, String serverName, String roleId, int roleLevel,
                                      String roleName, int vipLevel, String productId, String productName,
                                      String productDesc, int price, int count, int payType, String ext,
                                      String orderId) {
        LoadClass.launchPurchase(serverId, serverName, roleId, roleLevel, roleName, vipLevel, productId,
                productName, productDesc, price, count, payType, ext, orderId);
    }

    public static void launchPurchase(String serverId, String serverName, String roleId, int roleLevel,
                                      String roleName, int vipLevel, String productId, String productName,
                                      String productDesc, int price, int count, int payType, String ext) {
        LoadClass.launchPurchase(serverId, serverName, roleId, roleLevel, roleName, vipLevel, productId,
                productName, productDesc, price, count, payType, ext);
    }

    public static void launchPurchase(String jsonStr) {
        LoadClass.launchPurchase(jsonStr);
    }

    public static void obtainSign(String appID, String ext) {
        LoadClass.obtainSign(appID, ext);
    }

    public static void queryOrder(String orderId) {
        LoadClass.queryOrder(orderId);
    }

    /**
     * 支付校验
     */
    public static void commonPayVerify(String accessToken) {
        LoadClass.commonPayVerify(accessToken);
    }

    public static void renewPostCommonPayVerify(String jsonStr) {
        LoadClass.renewPostCommonPayVerify(jsonStr);
    }

    /**
     * Unlike the other result handlers, only the message reaches this listener; the code only
     * picks which callback is called.
     */
    private static void handlePhotoAlbumCallback(Bundle bundle) {
        int code = bundle.getInt(PHOTO_ALBUM_CODE);
        String message = bundle.getString(PHOTO_ALBUM_MESSAGE);
        if (sPhotoAlbumListener == null) {
            Log.d("LogUtils", "sPhotoAlbumListener is null");
        } else {
            if (code == SUCCESS) {
                sPhotoAlbumListener.onSuccess(message);
            } else {
                sPhotoAlbumListener.onFail(message);
            }
        }
    }

    public static void setPhotoAlbumListener(PhotoAlbumListener listener) {
        sPhotoAlbumListener = listener;
    }

    public static void jumpPhotoAlbum() {
        LoadClass.jumpPhotoAlbum();
    }

    public static void setIsFirstRunListener(IsFirstRunListener listener) {
        sIsFirstRunListener = listener;
        // Sticky replay: if a first-run value has already arrived, the new listener gets it
        // straight away. It therefore does not matter whether the listener is set before or after
        // message 309.
        if (isFirstRunResult != null && sIsFirstRunListener != null) {
            sIsFirstRunListener.onFirstRunNotify(isFirstRunResult);
        }
    }

    private static void handleIsFirstRun(Bundle bundle) {
        boolean isFirstRun = bundle.getBoolean(IS_FIRST_RUN);
        // Cached before the listener is notified, so a listener registered later still receives
        // the value.
        isFirstRunResult = isFirstRun;
        if (sIsFirstRunListener != null) {
            sIsFirstRunListener.onFirstRunNotify(isFirstRun);
        }
    }

    public static void initAliyunParameter(String accessKeyId, String accessKeySecret, String endpoint) {
        LoadClass.initAliyunParameter(accessKeyId, accessKeySecret, endpoint);
    }

    public static void sendAliyun(String logstore, String topic, String source, String content, String callback) {
        LoadClass.sendAliyun(logstore, topic, source, content, callback);
    }

    public static void setTomSelectPayListener(String json, TomSelectPayListener listener) {
        // The listener is stored before the request is made, so a result arriving on the handler
        // finds it. A second call replaces the first listener, so a pending result from the
        // earlier request goes to the newest one.
        sTomSelectPayListener = listener;
        LoadClass.tomSelectPay(json);
    }

    private static void handleTomSelectPay(Bundle bundle) {
        if (sTomSelectPayListener == null) {
            Log.d("LogUtils", "sTomSelectPayListener is null");
        } else {
            int code = bundle.getInt("tom_select_pay_code");
            String result = bundle.getString("tom_select_pay_result");
            // Success here is code 200, not SUCCESS; a code of 0 goes to onFail with 0. Failures
            // pass the result first and the code second.
            if (code == 200) {
                sTomSelectPayListener.onSuccess(result);
            } else {
                sTomSelectPayListener.onFail(result, code);
            }
        }
    }

    public static String tomGetOrderId() {
        return LoadClass.tomGetOrderId();
    }

    public static void getHotUpdateConfig(int level) {
        try {
            LoadClass.getHotUpdateConfig(level);
        } catch (Exception e) {
            Log.i("LogUtils", "showLogin : " + e.getCause());
        }
    }

    public static void setHotUpdateConfigLoadListener(HotUpdateLoadListener listener) {
        sHotUpdateLoadListener = listener;
    }

    /**
     * Passes the result string through with no code check, so success and failure are not told
     * apart at this level.
     */
    private static void handleHotUpdateConfig(Bundle bundle) {
        if (sHotUpdateLoadListener == null) {
            Log.d("LogUtils", "sHotUpdateLoadListener is null");
        } else {
            String result = bundle.getString("hot_update_config_result");
            sHotUpdateLoadListener.getHotUpdateConfigCallBack(result);
        }
    }

    public static void getVerificationInfo(IsVerificationResultListener listener) {
        // Stored before the request is made, so the what 313 reply reaches this listener. As with
        // select-pay, a repeat call replaces the listener.
        sVerificationInfoListener = listener;
        LoadClass.getVerificationInfo();
    }

    private static void handleGetVerificationInfoResult(Bundle bundle) {
        if (sVerificationInfoListener == null) {
            Log.d("LogUtils", "sVerificationInfoListener is null");
        } else {
            int code = bundle.getInt("verification_info_code");
            String result = bundle.getString("verification_info_result");
            // For this handler and the verification handlers below, SUCCESS (0) is success and any
            // other code goes to onFail along with that code.
            if (code == SUCCESS) {
                sVerificationInfoListener.onSuccess(result);
            } else {
                sVerificationInfoListener.onFail(result, code);
            }
        }
    }

    public static void isRealNameVerification() {
        LoadClass.isRealNameVerification();
    }

    public static void setIsVerificationResultListener(IsVerificationResultListener listener) {
        sIsVerificationResultListener = listener;
    }

    private static void handleIsVerificationResult(Bundle bundle) {
        if (sIsVerificationResultListener == null) {
            Log.d("LogUtils", "sIsVerificationResultListener is null");
        } else {
            int code = bundle.getInt("is_verification_code");
            String result = bundle.getString("is_verification_result");
            if (code == SUCCESS) {
                sIsVerificationResultListener.onSuccess(result);
            } else {
                sIsVerificationResultListener.onFail(result, code);
            }
        }
    }

    public static void startVerifyActivity() {
        LoadClass.startVerifyActivity();
    }

    public static void setVerificationResultListener(VerificationResultListener listener) {
        sVerificationResultListener = listener;
    }

    private static void handleVerificationResult(Bundle bundle) {
        if (sVerificationResultListener == null) {
            Log.d("LogUtils", "sVerificationResultListener is null");
        } else {
            int code = bundle.getInt("verification_code");
            String result = bundle.getString("verification_result");
            if (code == SUCCESS) {
                sVerificationResultListener.onSuccess(result);
            } else {
                sVerificationResultListener.onFail(result, code);
            }
        }
    }

    public static void thirdVerificationInfo(int code) {
        LoadClass.thirdVerificationInfo(code);
    }

    public static void setThirdVerificationResultListener(ThirdVerificationResultListener listener) {
        sThirdVerificationResultListener = listener;
    }

    private static void handleThirdVerificationResult(Bundle bundle) {
        if (sThirdVerificationResultListener == null) {
            Log.d("LogUtils", "sThirdVerificationResultListener is null");
        } else {
            int code = bundle.getInt("third_verification_code");
            String result = bundle.getString("third_verification_result");
            if (code == SUCCESS) {
                sThirdVerificationResultListener.onSuccess(result);
            } else {
                sThirdVerificationResultListener.onFail(result, code);
            }
        }
    }

    public static void IdCardVerification(String name, String idCard) {
        // Arguments reach LoadClass as idCard then name, the reverse of this method's parameter
        // order.
        LoadClass.IdCardVerification(idCard, name);
    }

    public static void setIdCardVerificationResultListener(IdCardVerificationResultListener listener) {
        sIdCardVerificationResultListener = listener;
    }

    private static void handleIdCardVerificationResult(Bundle bundle) {
        if (sIdCardVerificationResultListener == null) {
            Log.d("LogUtils", "sIdCardVerificationResultListener is null");
        } else {
            int code = bundle.getInt("idcard_verification_code");
            String result = bundle.getString("idcard_verification_result");
            if (code == SUCCESS) {
                sIdCardVerificationResultListener.onSuccess(result);
            } else {
                sIdCardVerificationResultListener.onFail(result, code);
            }
        }
    }

    public static void isSingleGame(boolean isSingle) {
        // Stored so onLoadSuccess can resend it once loading succeeds.
        isSingleGame = isSingle;
        LoadClass.isSingleGame(isSingle);
    }

    public static void showFloatView() {
        // Shown only after a successful load. Before loading ends or after a failure the call is
        // dropped, not deferred like the flag-driven actions.
        if (mIsLoaded) {
            if (mLoadedResult) {
                LoadClass.showFloatView();
            }
        }
    }

    /**
     * 隐藏悬浮球
     */
    public static void hiddenFloatView() {
        // Same gate as showFloatView: without a successful load the call is dropped.
        if (mIsLoaded) {
            if (mLoadedResult) {
                LoadClass.hiddenFloatView();
            }
        }
    }

    public static void startUserCenter() {
        LoadClass.startUserCenter();
    }
}
