/*
 * Wraps a third-party user-center SDK (Initialization) and a proxy SDK behind static entry points
 * that the host activity calls in lifecycle order. Init stores the activity and, while no instance
 * exists, runs the private constructor. The constructor sets up user config, initializes the SDK
 * unless config says otherwise, forwards activity creation, shows login and registers the login
 * listener. The singleton mBradedexUserCenter is the shared state: the lifecycle forwarders,
 * getBradedexInterface and getBangScreen act only while it is non-null, and onDestroy clears it so
 * the next Init rebuilds everything. PayState does not check that state.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.bradedex.demand.BradedexInterface;
import com.quanorix.Initialization;
import com.quanorix.LoginListener;
import com.net.jinke.proxySdk.InitProxySdk;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.GetUserConfig;
import com.ixtenix.talkingfriends.LimitUtils;

public class BradedexUserCenter {

    /**
     * Non-null from Init until onDestroy; the lifecycle hooks and both getters use it as the
     * initialized flag.
     */
    private static BradedexUserCenter mBradedexUserCenter;
    private BradedexInterface mBradedexInterface = null;
    /**
     * Static so the constructor and the login callback can reach it; the callback reads it when
     * login completes, so it sees whatever activity the latest Init stored.
     */
    private static Activity mActivity;

    public static void Init(Activity activity)
    {
        mActivity = activity;
        // The first call, and the first after onDestroy, builds the instance and starts the proxy
        // SDK; other later calls just replace the stored activity.
        if(mBradedexUserCenter == null)
        {
            mBradedexUserCenter = new BradedexUserCenter();
            InitProxySdk.initProxy(activity);//金科代理sdk初始化
        }
    }

    /**
     * Runs only from Init after mActivity is assigned, which it relies on. GetUserConfig must be
     * initialized before "preInit" is read. Only the exact string "1" skips Initialization.init
     * here; null, empty or any other value runs it.
     */
    private BradedexUserCenter(){
        GetUserConfig.getInstance().init(mActivity);
        String preInitVal = GetUserConfig.getInstance().get("preInit");
        boolean preInit = false;
        if(!TextUtils.isEmpty(preInitVal) && preInitVal.equals("1")) {
            preInit = true;
        }

        if(!preInit) {
            Initialization.init(mActivity);
        }
        Initialization.onActivityCreate(mActivity);
        Initialization.showLogin(mActivity);
        UserLogin();
    }

    private void UserLogin() {
        try{
            // Loaded by reflection; on failure mBradedexInterface stays null and the login callback
            // below does nothing.
            Class cls=Class.forName("com.bradedex.demand.BradedexRealize");
            mBradedexInterface = (BradedexInterface)cls.newInstance();
        }catch(Exception e){
            Log.e("LCAO","反射类出现异常 com.bradedex.demand.BradedexRealize");
        }
        //登录回调
        Initialization.setLoginListener(new LoginListener() {

            @Override
            public void onLoginSuccess(String loginID, String loginName, int type,
                                       String OpenId, String AccessToken) {
                // Stores the OpenId in the "Bradedex" preferences and passes it to the proxy SDK only
                // when the reflected interface exists.
                if(mBradedexInterface!=null){
                    mBradedexInterface.OpenId(OpenId);
                    mBradedexInterface.PhoneBang(getBangScreen());
                    LimitUtils.getInstance().checkIsVerify();

                    mActivity.getSharedPreferences("Bradedex",mActivity.MODE_PRIVATE).edit()
                            .putString("OpenId", OpenId).apply();

                    //金科代理sdk游戏uid信息设置
                    InitProxySdk.setGameData(FunNetworks.getUDID(), OpenId);
                }
            }

            @Override
            public void onLogoutSuccess() {

            }
            @Override
            public void onError(int code, String message) {

            }
        });

    }

    //支付数据统计
    public static void PayState(String State,String iapId,String Amount,String OrderId,String Channel){
        // Amount is a decimal string scaled to hundredths and rounded: "6.99" times 100 lands
        // within rounding error of 699, and Math.round gives 699. A null or non-numeric Amount
        // throws here, before State is looked at.
        int amountCents = (int) Math.round(Double.parseDouble(Amount)*100);
        // State must exactly match one of "Reques", "Success", "Fail" or "Cancel"
        // (case-sensitive); any other value, including null, only logs. Every branch passes the
        // same fixed 1, "" and zero arguments around iapId, amount, currency, order and channel.
        if("Reques".equals(State)){
            Initialization.payRequest(1,"",0,0,0,iapId,amountCents,"CNY",OrderId,Channel,0);
        }else if("Success".equals(State)){
            Initialization.paySuccess(1,"",0,0,0,iapId,amountCents,"CNY",OrderId,Channel,0);
        }else if("Fail".equals(State)){
            Initialization.payFail(1,"",0,0,0,iapId,amountCents,"CNY",OrderId,Channel,0);
        }else if("Cancel".equals(State)){
            Initialization.payCancel(1,"",0,0,0,iapId,amountCents,"CNY",OrderId,Channel,0);
        }else{
            Log.e("LCAO","金科支付统计传参错误");
        }
    }

    public static void onResume()
    {
        // Lifecycle hooks forward only from Init to onDestroy; otherwise they log and do nothing.
        if(mBradedexUserCenter!=null){
            Initialization.onActivityResume();
        }else{
            Log.e("LCAO","未初始化金科用户中心");
        }
    }
    public static void onRestart()
    {
        if(mBradedexUserCenter!=null){
            Initialization.onActivityRestart();
        }else{
            Log.e("LCAO","未初始化金科用户中心");
        }
    }

    public static void onPause()
    {
        if(mBradedexUserCenter!=null){
            Initialization.onActivityPause();
        }else{
            Log.e("LCAO","未初始化金科用户中心");
        }
    }

    public static void onStop()
    {
        if(mBradedexUserCenter!=null){
            Initialization.onActivityStop();
        }else{
            Log.e("LCAO","未初始化金科用户中心");
        }
    }

    /**
     * Tears down both SDKs and clears the singleton so a later Init builds a fresh instance;
     * mActivity stays set.
     */
    public static void onDestroy()
    {
        if(mBradedexUserCenter!=null){
            Initialization.onActivityDestroy();
            InitProxySdk.exit();//金科代理sdk退出
            mBradedexUserCenter = null;
        }else{
            Log.e("LCAO","未初始化金科用户中心");
        }
    }
    /**
     * Null before Init, after onDestroy, or when reflective loading in UserLogin failed.
     */
    public static BradedexInterface getBradedexInterface()
    {
        BradedexInterface bradedexInterface = null;
        if(mBradedexUserCenter!=null){
            bradedexInterface = mBradedexUserCenter.mBradedexInterface;
        }else{
            Log.e("LCAO","未初始化金科用户中心");
        }
        return bradedexInterface;
    }

    /**
     * Returns null before Init and after onDestroy. Renames notch-info keys to camelCase, keeping "screenHeigh" and
     * "notchHeigh" as written since the receiver may match those exact names.
     */
    public static String getBangScreen(){
        String notchInfo = null;
        if(mBradedexUserCenter!=null){
            Log.e("LCAO","刘海屏高度="+Initialization.getPhoneNotchInfo());
            notchInfo = Initialization.getPhoneNotchInfo();
            // Each replace changes every occurrence of its key; the contains checks only skip
            // calls. For example {"screen_width":1080} becomes {"screenWidth":1080}.
            if(notchInfo.contains("screen_width")){
                notchInfo = notchInfo.replace("screen_width", "screenWidth");
            }
            if(notchInfo.contains("screen_height")){
                notchInfo = notchInfo.replace("screen_height", "screenHeigh");
            }
            if(notchInfo.contains("is_notch_screen")){
                notchInfo = notchInfo.replace("is_notch_screen", "isNotchScreen");
            }
            if(notchInfo.contains("notch_width")){
                notchInfo = notchInfo.replace("notch_width", "notchWidth");
            }
            if(notchInfo.contains("notch_height")){
                notchInfo = notchInfo.replace("notch_height", "notchHeigh");
            }
            Log.d("LCAO", "phoneBang--"+notchInfo);
        }else{
            Log.e("LCAO","未初始化金科用户中心");
        }
        return notchInfo;
    }
}
