/*
 * Enforces real-name verification, play-time limits and payment limits for the game, keeping state
 * in the private "limit" SharedPreferences file and per-day play and charge records in LitePal
 * LimitBean rows. The host calls init with its activity and channel, then checkIsVerify, which
 * asks the Initialization SDK for the user's status; that callback reads the server switches and
 * limits and then runs initData, which sums stored play time and sets the visitorHasGameTime and
 * childHasGameTime flags. onResume starts a session timer, and onPause or onGameTimeEnd saves the
 * elapsed seconds. showIDCardView and showIDCardView_unity read the flags, age and hour to open
 * TipsActivity or report a block, and allowToCharge checks age bands against the monthly total
 * that updateMothTotalMoney keeps. The channel string decides which of these checks run at all.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quanorix.Initialization;
import com.quanorix.listener.IsVerificationResultListener;
import com.quanorix.listener.ThirdVerificationResultListener;
import com.quanorix.listener.VerificationResultListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

/**
 * Process-wide singleton whose fields hold the current date parts, limits in minutes and status
 * flags; asynchronous LitePal callbacks read and write these same fields.
 */
public class LimitUtils {

    private final String TAG = "LIBADS_LimitUtils";
    private static LimitUtils instance;
    private Activity mActivity;
    private String channel;
    private SharedPreferences sp;
    /**
     * Year, two-digit month and two-digit day as set by init; they are concatenated into the
     * eight-digit yyyyMMdd key stored in the LimitBean date column.
     */
    private String currentyear;
    private String currentmoth;
    private String currentday;
    /**
     * Visitor limit in minutes, compared against seconds as visitorTime * 60, so the default 60
     * means 3600 seconds; parseUsercenterJson replaces it with the server's total_minute_limit.
     */
    private int visitorTime = 60;
    /**
     * Daily limit in minutes for verified minors: 90 gives 5400 seconds, and initData raises it to
     * holidayTime * 60 = 180 minutes on a listed holiday.
     */
    private int childTime = 90;
    /**
     * Length of the visitor window in days, today included; transformData subtracts day - 1 days
     * to find the window start.
     */
    private int day = 2;
    private int holidayTime = 3;
    /**
     * Seconds played on the window days before today, written by the queryManyDaysGameTime
     * callback and added to today's total in the later checks; it stays 0 until that callback has
     * run.
     */
    private int visitorAllDayTotalTime;
    /**
     * Set to true by init and initData when no verification is stored; only setData changes it
     * back to false.
     */
    private boolean isVisotor;
    private boolean isAdults;
    private List<String> holidayList;
    private List<String> channelList;
    private List<String> channelVerifyList;
    private ChannelVerifyInterface channelVerifyInterface;
    private HuaweiVerifyInterface huaweiVerifyInterface;
    /**================== 渠道真实计时 =======================*/
    private long startTime;

    /** ==========  后台返回开关控制 =======================*/
    private boolean isVerifyOpen;
    /**
     * Server switches, both false until parseUsercenterJson reads verification_open and
     * limit_open; they are consulted only for channels outside channelList.
     */
    private boolean isLimitOpen;

    public Activity getActivity() {
        return mActivity;
    }


    public ChannelVerifyInterface getChannelVerifyInterface() {
        return channelVerifyInterface;
    }
    public void setChannelVerifyInterface(ChannelVerifyInterface channelVerifyInterface) {
        this.channelVerifyInterface = channelVerifyInterface;
    }
    public HuaweiVerifyInterface getHuaweiVerifyInterface() {
        return huaweiVerifyInterface;
    }

    public void setHuaweiVerifyInterface(HuaweiVerifyInterface huaweiVerifyInterface) {
        this.huaweiVerifyInterface = huaweiVerifyInterface;
    }

    public interface ChannelVerifyInterface {
        void channelVerify(Activity activity);
    }

    public interface HuaweiVerifyInterface {
        void huaweiVerify();
    }

    /**
     * Lazily creates the single instance; synchronized so that two threads cannot each build one.
     */
    public static synchronized LimitUtils getInstance(){
        if (instance==null){
            instance = new LimitUtils();
        }
        return instance;
    }

    /**
     * Holiday keys use the same yyyyMMdd form as the date column. Channels in channelList run
     * their own verification, while channels in channelVerifyList make isGoBradedexVertfyControl
     * return false and skip most checks.
     */
    private LimitUtils() {
        //初始节假日日期
        holidayList = Arrays.asList("20200101","20200124","20200125","20200126","20200404","20200501",
                "20200625","20201001","20201002","20201003","20201004");
        channelList = Arrays.asList("oppo", "huawei", "xiaomi", "360","sdk360");
        channelVerifyList = Arrays.asList("vivo", "uc","wandoujia","gionee");
    }

    /**
     * Must run before any other method, because getSP needs mActivity and every query key is built
     * from the date fields set here.
     */
    public void init(Activity activity, String channel){
        this.mActivity = activity;
        this.channel = channel;
        // Format yyyy-MM-dd-HH split on '-' yields year, month, day and hour; only the first three
        // are kept here.
        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.CHINESE);
        Date d1 = new Date();
        String m = dfs.format(d1);
        String[] split = m.split("-");
        currentyear = split[0];
        currentmoth = split[1];
        currentday = split[2];
        Log.d(TAG, "当前年月日 "+currentyear + currentmoth + currentday);

        // Channels in channelList do their own real-name check. The flag records this, and
        // isGoBradedexVerify() returns false for them.
        if (channelList.contains(channel)){
            getSP().edit().putBoolean("isChannelVerfy",true).apply();
            Log.d(TAG, "---进行渠道实名");
        }

        // startTimes counts calls to init across launches; parseUsercenterJson shows its toast
        // only when the count is exactly 1.
        SharedPreferences sp = getSP();
        int startTimes = sp.getInt("startTimes", 0);
        startTimes ++ ;
        sp.edit().putInt("startTimes", startTimes).apply();
        boolean isVerify = sp.getBoolean("verify", false);
        // The -99 default keeps a missing age from counting as adult; other methods use 0 as the
        // default instead.
        int age = sp.getInt("age", -99);
        if (!isVerify){
            isVisotor = true;
        }

        if (age >= 18){
            isAdults = true;
        }
    }

    /**
     * Runs after the verification query, on both success and failure, and recomputes limits and
     * flags from stored data before any prompt is shown.
     */
    private void initData(){
        String formatedDate = currentyear+currentmoth+currentday;
        if (holidayList.contains(formatedDate)){
            childTime = holidayTime * 60;
            Log.d(TAG, "法定节假日时长：  " + childTime);
        }

        boolean isVerify = getSP().getBoolean("verify", false);
        int age = getSP().getInt("age", -99);
        Log.d(TAG, "初始化: " + isVerify + " " + age + " " + "version 1.30");
        if (!isVerify){
            isVisotor = true;
        }
        if (age >= 18){
            isAdults = true;
        }

        // An empty table means no play or charge rows exist yet, so there is nothing to sum and
        // the prompt check runs at once.
        int count = LitePal.count(LimitBean.class);
        if (count == 0){
            showIDCardView();
        }else {
            // Visitors have their earlier window days summed, and verified users get their monthly
            // charge total refreshed with an amount of 0; both lookups are asynchronous and are
            // started before today's query.
            if (isVisotor){
                queryManyDaysGameTime();
            }else {
                updateMothTotalMoney(0);
            }
            queryTodayGameTime();
        }
    }

    public void setData(boolean isVisotor, boolean isAdult){
        this.isVisotor = isVisotor;
        this.isAdults = isAdult;
    }

    /**
     * Measures seconds since startTime, which onResume or the previous call set. For example,
     * 125000 ms elapsed gives 125 seconds saved, while sessions of 2 seconds or less are dropped;
     * resetting startTime afterwards keeps the same span from being counted twice.
     */
    public void onGameTimeEnd(){
        long endTime = System.currentTimeMillis();
        int onceTime = (int) ((endTime - startTime) / 1000);
        Log.d(TAG, "单次时长:  " + onceTime);
        if (onceTime > 2){
            updateTodayGameTime(onceTime);
        }
        startTime = System.currentTimeMillis();
    }

    /**
     * 查询游戏用户连续几天的游戏时间（多少天由服务端下发）,不包含今天的时长
     */
    private void queryManyDaysGameTime(){
       // The window runs from transformData's start key, inclusive, up to today, exclusive. With
       // day = 2 the start is yesterday, so only yesterday's rows are summed; with day = 1 the
       // start equals today and the range is empty.
       String endTime = currentyear+currentmoth+currentday;
       String startTime = transformData(currentyear + "-"+"" +currentmoth +"-"+ currentday);
       Log.d(TAG, "时间差: " + endTime + "  " + startTime);
        // The keys are plain digit strings concatenated into the where clause, unlike the
        // parameterized "date = ?" queries used for today.
        LitePal.where("date < "+ endTime + " and date >= " +startTime)
                .findAsync(LimitBean.class).listen(new FindMultiCallback<LimitBean>() {
            @Override
            public void onFinish(List<LimitBean> allData) {
                int allmanyDaysTime = 0;
                for (LimitBean bean: allData){
                    allmanyDaysTime += bean.getGameTime();
                }
                Log.d(TAG,"连续几天所有时长不包含今天: "+ allmanyDaysTime + " " + isVisotor);

                // Stored for every user, not only visitors, because the today checks read it
                // afterwards.
                visitorAllDayTotalTime = allmanyDaysTime;
                if (isVisotor){
                    // Only sets the flag: today's check may have set it already.
                    if (allmanyDaysTime > visitorTime * 60){
                        getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                    }
                }
            }
        });
    }

    /**
     * 查询当天已有游戏时长，更新时长状态并保存本次游戏时长
     * @param newGameTime
     */
    private void updateTodayGameTime(int newGameTime){
        // Sums today's earlier rows, checks the limits with the new session added, then stores the
        // session as its own row, so each day holds one row per recorded session.
        LitePal.where("date = ?", currentyear+currentmoth+currentday).findAsync(LimitBean.class)
                .listen(new FindMultiCallback<LimitBean>() {
                    @Override
                    public void onFinish(List<LimitBean> todayData) {
                        int thisPeriodTime = 0;
                            for (LimitBean bean : todayData) {
                                thisPeriodTime += bean.getGameTime();
                            }
                            Log.d(TAG, "上个计时周期时长: " + thisPeriodTime );
                            Log.d(TAG, "当天总时长: " + (newGameTime + thisPeriodTime));
                            // The reset to false uses only the earlier total; the check below can
                            // set the flag back to true within the same callback, so this order
                            // decides the final value. Example: 5000 earlier plus 500 new seconds
                            // against 5400 first clears the flag, then sets it.
                            if (thisPeriodTime < childTime * 60 && !isVisotor){
                                Log.d(TAG, "更新游戏时间，认证用户当天还可进行游戏 ");
                                getSP().edit().putBoolean("childHasGameTime", false).apply();
                            }

                        if (newGameTime + thisPeriodTime >= childTime * 60 && !isAdults && !isVisotor){
                            getSP().edit().putBoolean("childHasGameTime", true).apply();
                            sendEventId(188);
                        }

                        // The else branch clears visitorHasGameTime for everyone who fails this
                        // test, including verified users and adults.
                        if (newGameTime + thisPeriodTime >= visitorTime * 60 && !isAdults && isVisotor){
                            getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                            sendEventId(189);
                        }else {
                            getSP().edit().putBoolean("visitorHasGameTime", false).apply();
                        }

                        // Adds the earlier window days to today's earlier rows, without the
                        // current session, and can set the visitor flag again after the clear
                        // above.
                        if (visitorAllDayTotalTime + thisPeriodTime > visitorTime * 60 && isVisotor && !isAdults){
                                Log.d(TAG, "未实名x天y小时游戏时间已到");
                                sendEventId(189);
                                getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                            }
                        // The session row is saved after the flag updates, and a failed save is
                        // only logged.
                        LimitBean limitBean = new LimitBean();
                        limitBean.setDate(currentyear+currentmoth+currentday);
                        limitBean.setGameTime(newGameTime);
                        boolean save = limitBean.save();
                        Log.d(TAG, "更新时长成功: " + save);
                    }
                });
    }



    /**
     * 查询当天游戏时长，更新时长状态后显示提示
     */
    private void queryTodayGameTime(){
        // Runs the same threshold checks as updateTodayGameTime but adds no new session, then
        // calls showIDCardView so that the prompt uses the refreshed flags.
        LitePal.where("date = ?", currentyear+currentmoth+currentday).findAsync(LimitBean.class)
                .listen(new FindMultiCallback<LimitBean>() {
                    @Override
                    public void onFinish(List<LimitBean> todayData) {
                        int childGameTime = 0;
                        for (LimitBean bean: todayData){
                            childGameTime += bean.getGameTime();
                        }
                        Log.d(TAG, "当天上几次启动总时长: " + childGameTime + " 没实名：" + isVisotor);
                        if (childGameTime < childTime * 60 && !isVisotor){
                            Log.d(TAG,"实名认证完成，还可进行游戏 ");
                            getSP().edit().putBoolean("childHasGameTime", false).apply();
                        }
                        if (childGameTime >= childTime * 60 && !isVisotor && !isAdults){
                            Log.d(TAG,"实名认证完成，未成年游戏时间已到");
                            getSP().edit().putBoolean("childHasGameTime", true).apply();
                            sendEventId(188);
                        }

                        if (childGameTime >= visitorTime * 60 && isVisotor && !isAdults){
                            Log.d(TAG,"未实名当天游戏时间已到");
                            getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                            sendEventId(189);

                        }else {
                            getSP().edit().putBoolean("visitorHasGameTime", false).apply();
                        }

                        if (visitorAllDayTotalTime + childGameTime > visitorTime * 60 && isVisotor && !isAdults){
                            Log.d(TAG, "未实名x天y小时游戏时间已到");
                            sendEventId(189);
                            getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                        }
                        showIDCardView();
                    }
                });
    }

    /**
     * Opens the private "limit" preferences once and caches them, which requires init to have set
     * mActivity first.
     */
    public SharedPreferences getSP(){
        if (sp == null){
            sp = mActivity.getSharedPreferences("limit", Context.MODE_PRIVATE);
        }
        return sp;
    }

    /**
     * 删除上个月及以前的数据，当天不足10号时使用默认条件
     */
    private void deleteMothAgoData(){
        String condition = "20191010";
        if (Integer.parseInt(currentmoth) == 1){//1月份
            int year = Integer.parseInt(currentyear) -1;
            if (Integer.parseInt(currentday) >= 10){
                condition = year + "1231";
            }
        }else {
            if (Integer.parseInt(currentday) >= 10){
                int moth = Integer.parseInt(currentmoth) -1;
                condition = currentyear + moth + "31";
            }
        }
        Log.d(TAG, "删除condition: " + condition);
        LitePal.deleteAllAsync(LimitBean.class,"duration < ?", condition).listen(new UpdateOrDeleteCallback() {
            @Override
            public void onFinish(int rowsAffected) {
                Log.d(TAG, "删除数据是否成功: " + rowsAffected);
            }
        });
    }

    /**
     * Does nothing for channelVerifyList channels. Otherwise the server switches may end the check
     * early, and then the age, stored flags and current hour decide which TipsActivity prompt
     * opens, if any.
     */
    public void showIDCardView(){
        if (isGoBradedexVertfyControl()) {
            SharedPreferences sp = getSP();
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.CHINESE);
            Date d1 = new Date();
            String m = dfs.format(d1);
            String[] split = m.split("-");
            int currentHour = Integer.parseInt(split[3]);
            // The age default here is 0, so a verified user without a stored age goes through the
            // minor rules.
            int age = sp.getInt("age", 0);
            boolean isVerify = sp.getBoolean("verify", false);
            boolean visitHasTime = sp.getBoolean("visitorHasGameTime", false);
            boolean childHasTime = sp.getBoolean("childHasGameTime", false);

            Log.d(TAG, "showIDCardView: " + isVerify + " " + age + " " + visitHasTime + " " + childHasTime);

            // For channels outside channelList, verification on with limits off returns early or
            // opens SDK verification, and verification off returns early; only verification on
            // with limits on falls through to the time rules.
            if (isGoBradedexVerify()){
                if (isVerificationOpen() && !isLimitOpen() && isVerify){
                    Log.d(TAG, "开启实名，关闭防沉迷，不限时长 已实名");
                    return;
                }else if (isVerificationOpen() && !isLimitOpen() && !isVerify){
                    Log.d(TAG, "开启实名，关闭防沉迷，不限时长 未实名");
                    showBradedexIDCardView();
                    return;
                }else if (!isVerificationOpen()){
                    Log.d(TAG, "关闭实名，关闭防沉迷，不限时长");
                    return;
                }
            }

            if (isVerify) {
                if (age < 18) {
                    // Hours 22, 23 and 0 through 7 count as the rest period for verified minors,
                    // and it takes priority over the daily limit.
                    if (currentHour >= 22 || (currentHour >= 0 && currentHour < 8)) {
                        Log.d(TAG, "未成年人22点-8点不能游戏");
                        startActivity("防沉迷提示", "您的实名认证年龄未满18周岁，当日22点至次日8点是法定休息时间", true, "知道了");
                        sendEventId(188);
                    } else if (childHasTime) {
                        startActivity("防沉迷提示", "您今天的累计游戏时长已达上限，请下线休息！", true, "知道了");
                    }
                }
            } else if (visitHasTime) {
                // Unverified users are only ever prompted once their trial time is used up.
                startActivity("防沉迷提示", "您的试玩时间已用完，请进行实名认证", true, "实名认证");
            }
        }
    }

    /**
     * 返回是否需要显示防沉迷提示
     * @return
     */
    public boolean showIDCardView_unity(){
        boolean isShow = false;
        if (isGoBradedexVertfyControl()){
            SharedPreferences sp = getSP();
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.CHINESE);
            Date d1 = new Date();
            String m = dfs.format(d1);
            String[] split = m.split("-");
            int currentHour = Integer.parseInt(split[3]);
            int age = sp.getInt("age", 0);
            boolean isVerify = sp.getBoolean("verify", false);
            boolean visitHasTime = sp.getBoolean("visitorHasGameTime", false);
            boolean childHasTime = sp.getBoolean("childHasGameTime", false);

            Log.d(TAG, "showIDCardView_unity: " + isVerify + " " + age + " " + visitHasTime + " " + childHasTime);
            if (isGoBradedexVerify() ){
                if (isVerificationOpen() && !isLimitOpen() && isVerify){
                    Log.d(TAG, "开启实名开关，防沉迷关闭 已实名");
                    return false;
                }else if (isVerificationOpen() && !isLimitOpen() && !isVerify && visitHasTime){
                    Log.d(TAG, "开启实名开关，防沉迷关闭 未实名 无游戏时间 ");
                    return true;
                }else if (!isVerificationOpen()){
                    Log.d(TAG, "关闭实名不计时");
                    return false;
                }
            }
            // Saves the running session before deciding; because the save and flag update are
            // asynchronous, the flags already read above do not include this session.
            onGameTimeEnd();

            if (isVerify) {
                if (age < 18) {
                    if (childHasTime){
                        isShow = true;
                    }else if (currentHour >= 22 || (currentHour >= 0 && currentHour < 8)) {
                        Log.d(TAG, "未成年人22点-8点不能游戏");
                        isShow = true;
                    }
                }
            } else if (visitHasTime) {
                isShow = true;
            }
        }
        return isShow;
    }

    /**
     * 启动TipsActivity
     */
    public void startActivity(String title,String content,boolean isOneButton,String single){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("titleText",title);
        bundle.putString("contentText",content);
        bundle.putString("singleText",single);
        bundle.putBoolean("showSingleButton",isOneButton);
        intent.putExtra("bundle",bundle);
        intent.setClass(mActivity,TipsActivity.class);
        mActivity.startActivity(intent);
    }

    /**
     * Opens the SDK verification screen only when no verification is stored, and registers the
     * result listener right after starting it.
     */
    public void showBradedexIDCardView(){
        boolean isVerify = getSP().getBoolean("verify", false);
        Log.d(TAG, "showBradedexIDCardView:  " +isVerify);
        if (!isVerify){
            Initialization.startVerifyActivity();
            Initialization.setVerificationResultListener(verificationResultListener);
        }
    }

    /**
     * Parses the SDK verification result. Code 0 stores verify, and age and gender are stored when
     * present; in every branch the user stops being a visitor, and their trial-time flag is
     * cleared.
     */
    private VerificationResultListener verificationResultListener = new VerificationResultListener() {
        @Override
        public void onSuccess(String s) {
            Log.d(TAG, "实名验证成功:  " + s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                SharedPreferences sp = getSP();
                SharedPreferences.Editor edit = sp.edit();
                int age = 0;
                if (jsonObject.has("code")) {
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        edit.putBoolean("verify", true);
                        sendEventId(190);
                    }
                }
                if (jsonObject.has("age")) {
                    age = jsonObject.getInt("age");
                    edit.putInt("age", age);
                }
                if (jsonObject.has("gender")) {
                    int gender = jsonObject.getInt("gender");
                    edit.putInt("gender", gender);
                }
                // Here an age of exactly 18 takes the non-adult branch, while
                // saveVeriftStateAndAge treats 18 as adult.
                if (age > 18){
                    setData(false,true);
                }else {
                    setData(false,false);
                }
                edit.putBoolean("visitorHasGameTime", false);
                edit.apply();
                startActivity("实名认证", "实名认证成功", true, "进入游戏");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String s, int i) {
            Log.d(TAG, "验证失败:  " + s + "  "+i);
            setData(true, false);
            // Compares TipsActivity's static mTitle, so the block prompt is reopened only when the
            // last tip shown was that prompt.
            if (TipsActivity.mTitle.equals("防沉迷提示")) {
                startActivity("防沉迷提示", "您的试玩时间已用完，请进行实名认证", true, "实名认证");
            }
        }
    };

    /**
     * 统计当月充值总额，金额不为0时保存本次充值
     * @param smaountNum
     */
    public void updateMothTotalMoney(int smaountNum) {
        if (isGoBradedexVertfyControl()) {
            String endTime = currentyear + currentmoth + currentday;
            String mothStartTime = currentyear + currentmoth + "01";
            Log.d(TAG, "当月充值查询时间: " + mothStartTime + " " + endTime);
            LitePal.where("date <= "+ endTime +" and date >= "+ mothStartTime).findAsync(LimitBean.class)
                    .listen(new FindMultiCallback<LimitBean>() {
                        @Override
                        public void onFinish(List<LimitBean> thisMonthsData) {
                            int totalMoney = 0;
                            for (LimitBean bean : thisMonthsData) {
                                totalMoney += bean.getMoney();
                            }

                            SharedPreferences sp = getSP();
                            int mothTotalMoney = sp.getInt("mothTotalMoney", 0);
                            Log.d(TAG, "sp充值总数: " + mothTotalMoney);
                            Log.d(TAG, "当月充值总数: " + (totalMoney + smaountNum));
                            sp.edit().putInt("mothTotalMoney", totalMoney + smaountNum).apply();
                            if (smaountNum != 0) {
                                LimitBean limitBean = new LimitBean();
                                limitBean.setDate(endTime);
                                limitBean.setMoney(smaountNum);
                                limitBean.save();
                            }
                        }
                    });
        }
    }

    /**
     * 充值前判断是否允许充值
     * @param inputMoney
     * @return
     */
    public boolean allowToCharge(int inputMoney) {
        if (isGoBradedexVerify()) {
            if (!isVerificationOpen()) {
                Log.d(TAG, " 实名开关关闭不限充值 ");
                return true;
            } else if (isVerificationOpen() && !isLimitOpen()) {
                Log.d(TAG, " 实名开关开启，防沉迷关闭，可充值 ");
                return true;
            }
        }

        SharedPreferences sp = getSP();
        int mothTotalMoney = sp.getInt("mothTotalMoney", 0);
        int age = sp.getInt("age", 0);
        boolean isVerify = sp.getBoolean("verify", false);
        Log.d(TAG, "充值金额: " + mothTotalMoney + " 年龄： " + age + " 是否实名： " + isVerify);
        // Unverified users get the only two-button dialog, because isOneButton is false here.
        if (!isVerify) {
            startActivity("无法充值", "您未完成实名认证，无法使用充值业务", false, "实名认证");
            sendEventId(189);
            return false;
        } else {
            // Age bands: under 8 is blocked outright; 8 to 15 allows up to 50 per charge and 200
            // per month; 16 to 17 allows up to 100 and 400; 18 or more has no limit. Example: age
            // 12, a stored 180 and an input of 30 give 210, which is over 200, so the charge is
            // refused.
            if (age < 8) {
                startActivity("无法充值", "您的实名认证年龄低于8周岁，无法使用充值业务", true, "确认");
                sendEventId(187);
                return false;
            } else if (age >= 8 && age < 16) {
                if (inputMoney > 50 || (inputMoney + mothTotalMoney) > 200) {
                    startActivity("无法充值", "超过限额，8-16周岁的用户，每次充值不得超过50元，每月充值不得超过200元", true, "确认");
                    sendEventId(187);
                    return false;
                }
            } else if (age >= 16 && age < 18) {
                if (inputMoney > 100 || (inputMoney + mothTotalMoney) > 400) {
                    startActivity("无法充值", "超过限额，16-18周岁的用户，每次充值不得超过100元，每月充值不得超过400元", true, "确认");
                    sendEventId(187);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Queries the SDK at most once per instance, because the flag is cleared before the call.
     * Channels in channelVerifyList never reach initData through this path.
     */
    public void checkIsVerify(){
        if (isGoBradedexVertfyControl()){
            if (isBradedexLoginSuccess){
                isBradedexLoginSuccess = false;
                Initialization.isRealNameVerification();
                Initialization.setIsVerificationResultListener(isVerificationResultListener);
            }
        }
    }

    private boolean isBradedexLoginSuccess = true;
    /**
     * Success parses the server JSON, which then runs initData; failure runs initData straight
     * away with only the stored state.
     */
    private IsVerificationResultListener isVerificationResultListener = new IsVerificationResultListener() {
        @Override
        public void onSuccess(String s) {
            Log.d(TAG+"后台返回", s);
            parseUsercenterJson(s);
        }

        @Override
        public void onFail(String s, int i) {
            Log.d(TAG, "onFail: " +s +" "+i);
            initData();
        }
    };

    /**
     * 解析后台返回的实名信息和防沉迷开关
     */
    private void parseUsercenterJson(String s) {
        try {
            int day = 2;
            int minutes = 60;
            boolean isVerify = getSP().getBoolean("verify", false);
            int age = getSP().getInt("age", 0);
            SharedPreferences.Editor edit = getSP().edit();
            JSONObject jsonObject = new JSONObject(s);

            if (isGoBradedexVerify()){
                if (jsonObject.has("code")) {
                    int code = jsonObject.getInt("code");
                    if (jsonObject.has("verified")) {
                        // The local isVerify is overwritten from the response, but a false value
                        // never clears a verify flag that is already stored.
                        isVerify = jsonObject.getBoolean("verified");
                        if (code == 0 && isVerify) {
                            edit.putBoolean("verify", true);
                            sendEventId(190);
                        }
                    }
                }

                if (jsonObject.has("age")) {
                    age = jsonObject.getInt("age");
                    edit.putInt("age",age);
                }

                if (jsonObject.has("verification_open")){
                    isVerifyOpen = jsonObject.getBoolean("verification_open");
                }
                if (jsonObject.has("limit_open")){
                    isLimitOpen = jsonObject.getBoolean("limit_open");
                }
                Log.d(TAG, "开启防沉迷和实名: "+isLimitOpen + " " + isVerifyOpen);
            }

            // Minor limits are read for any age below 18, including the default 0, and only from
            // the first element of total_minute_limit_array.
            if (age < 18) {
                if (jsonObject.has("total_minute_limit_array")) {
                    JSONArray total_minute_limit_array = jsonObject.getJSONArray("total_minute_limit_array");
                    if (total_minute_limit_array != null && total_minute_limit_array.length() > 0) {
                        JSONObject array = (JSONObject) total_minute_limit_array.get(0);
                        if (array != null && array.has("stat_period_day")) {
                            int stat_period_day = array.getInt("stat_period_day");
                            day = stat_period_day;
                            edit.putInt("limit_day", day);
                            Log.d(TAG, "下发访客限制天数:   " +day);
                        }
                        if (array != null && array.has("total_minute_limit")) {
                            int total_minute_limit = array.getInt("total_minute_limit");
                            minutes = total_minute_limit;
                            edit.putInt("limit_minutes", minutes);
                            Log.d(TAG, "下发访客限制分钟数:   " + minutes );
                        }
                    }
                }
            }

            if (isVerify) {
                // Age above 18 marks an adult and below 18 a minor; exactly 18 leaves the flags
                // unchanged while still clearing the visitor flag.
                if (age > 18){
                    setData(false,true);
                }else if (age < 18){
                    setData(false,false);
                }

                edit.putBoolean("visitorHasGameTime", false);
                if (isGoBradedexVerify()){
                    // The toast appears only when startTimes is 1, which is the first init ever
                    // recorded.
                    if (getSP().getInt("startTimes", 0) == 1){
                        Toast.makeText(mActivity,"您的设备实名信息已存在金科游戏平台实名库，将按规定正常游戏",Toast.LENGTH_LONG).show();
                    }
                }
            }

            edit.apply();
            // Applied even when the array was absent, in which case the defaults of 60 minutes and
            // 2 days take effect.
            visitorTime = minutes;
            this.day = day;
            Log.d(TAG, "访客限制时间： " + this.day+" 天 " + visitorTime + " 分钟  " + "认证用户游戏时间： " + childTime + " 分钟");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the catch, so a response that fails to parse still leads to initData using
        // stored data.
        initData();
    }

    /**
     * 解析服务端下发前几天时间格式:转换成查询数据
     * @param s
     */
    private String transformData(String s) {
        String condition = "";
        try {
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
            Date newDate = dfs.parse(s);
            long timelong = newDate.getTime();
            long lastDatetimelong = timelong - (day -1) * 24L * 1000 * 3600;
            Date oldDate= new Date(lastDatetimelong);
            String olddate=dfs.format(oldDate);
            Log.d(TAG, "查询服务端下发的前几天时间: " + olddate);
            String[] split = olddate.split("-");
            String year = split[0];
            String moth = split[1];
            String day = split[2];
            condition = year +moth+day;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return condition;
    }

    /**
     * 保存渠道实名状态和年龄，并回传后台年龄
     * @param age
     */
    public void saveVeriftStateAndAge(int age) {
        Log.d(TAG, "渠道年龄回调: " + age);
        if (age > 0){
            if (age >= 18){
                setData(false,true);
            }else {
                setData(false,false);
            }

            SharedPreferences.Editor edit = getSP().edit();
            edit.putInt("age", age);
            edit.putBoolean("verify", true);
            edit.apply();
            //回传后台
            sendChannelAgeToBradedexBackEnd(age);
        }
    }

    /**
     * Reopens the block prompt only if TipsActivity's last title was that prompt.
     */
    public void showAgainTipsActivity(){
        if (TipsActivity.mTitle.equals("防沉迷提示")) {
            startActivity("防沉迷提示", "您的试玩时间已用完，请进行实名认证", true, "实名认证");
        }
    }

    /**
     * Starts the session timer that onGameTimeEnd measures from.
     */
    public void onResume(){
        startTime = System.currentTimeMillis();
    }

    /**
     * Saves the session except on channelVerifyList channels, or, for channels outside
     * channelList, when verification is off, or when it is on with limits off and the user is
     * already verified.
     */
    public void onPause(){
        if (isGoBradedexVertfyControl()){
            if (isGoBradedexVerify()){
                if (!isVerificationOpen()){
                    Log.d(TAG, "关闭实名不计时 ");
                    return;
                } else  {
                    boolean isVerify =  getSP().getBoolean("verify", false);
                    if (isVerificationOpen() && !isLimitOpen() && isVerify){
                        Log.d(TAG, "开始实名，关闭防沉迷，已实名 不计时 ");
                    return;
                }
            }
        }
            onGameTimeEnd();
        }
    }

    /**
     * False for channels in channelVerifyList; callers then skip prompts, charge totals, SDK
     * queries and timing.
     */
    private boolean isGoBradedexVertfyControl(){
        return !channelVerifyList.contains(channel);
    }

    /**
     * False for channels in channelList, which do their own verification; in that case the server
     * switches are ignored.
     */
    private boolean isGoBradedexVerify(){
        return !channelList.contains(channel);
    }

    private boolean isVerificationOpen(){
        return isVerifyOpen;
    }

    private boolean isLimitOpen(){
        return isLimitOpen;
    }

    /**
     * 回传渠道年龄给后台
     * @param age
     */
    private void sendChannelAgeToBradedexBackEnd(int age){
        Initialization.thirdVerificationInfo(age);
        Initialization.setThirdVerificationResultListener(new ThirdVerificationResultListener() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "渠道返回 发送成功");
                sendEventId(190);
            }

            @Override
            public void onFail(String s, int code) {
            }
        });
    }

    /**
    * 发送统计事件
    * */
    private void sendEventId(int eventId) {
        Log.d(TAG, "sendEvent:  " + eventId);
        if (mActivity != null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Initialization.customizeEvent(eventId);
                }
            });
        }
    }

}
