/*
 * Loads a plugin through PluginLoader, resolves a tracking class and a second GA-named class from
 * its dex by reflection, and forwards each public SDK call to a method of the same or a similar
 * name on those plugin classes. getObject must run first, because it fills the static fields the
 * other methods test. Until mTrackClass is set, most forwarders do nothing. A few (login,
 * permissions, float-view location, activity create and resume) instead raise a flag on
 * Initialization. Calls go either statically with a null receiver or to the mTrackObject instance.
 * Each forwarder catches and only logs its reflection failure, so plugin errors do not reach
 * callers. The event helpers pack their varargs into a LinkedList, because the plugin's onEvent
 * and customizeEvent methods are looked up with a LinkedList parameter.
 */
package com.quanorix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import com.quanorix.common.Constants;
import com.quanorix.common.ReflectUtils;
import com.quanorix.internal.Plugin;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * 插件初始化后才能解析并获取到TrackObject  需调用了{@link #getObject(Context)}后才能解析插件dex并获取
 * */
public class LoadClass {
    /**
     * Instance read from the plugin class's static sInstance field right after init. It is the
     * receiver for the instance-style forwarders and stays null until getObject's init step
     * completes without throwing.
     */
    private static Object mTrackObject ;
    /**
     * Plugin tracking class, assigned at the very end of getObject, after init and the sInstance
     * read. A non-null value therefore means init ran without throwing. Most forwarders below test
     * it before calling.
     */
    private static Class mTrackClass ;
    /**
     * Second plugin class, used only by onPageStart and onPageEnd, which call it statically. It is
     * resolved before init runs, so it can be non-null even when init failed and mTrackClass
     * stayed null.
     */
    private static Class mTrackGAClass;
    /**
     * Class loader of the loaded plugin, kept so setDebuggable can resolve plugin classes later.
     * It is null until getObject finds the plugin.
     */
    private static DexClassLoader dexClassLoader = null;

    /**
     * 加载插件
     */
    public static void getObject(Context context) throws Exception {
        // Repeat calls are cheap after a success. The two classes are resolved only while their
        // fields are null, and init runs only while mTrackObject is null, so a second call only
        // fetches the plugin, its loader and the load method again.
        PluginLoader pluginLoader = PluginLoader.getInstance(context);
        // If no plugin is registered under PLUGIN_NAME, control goes to the exception at the end,
        // and every static field keeps its previous value.
        Plugin plugin = pluginLoader.getPlugin(Constants.PLUGIN_NAME);
        if (plugin != null) {
            // The cast assumes the plugin's loader is a DexClassLoader. Any other loader type
            // throws ClassCastException out of this method.
            dexClassLoader = (DexClassLoader) plugin.getClassLoader();
            Class<?> loaderClass = Class.forName(Constants.LOADER_CLASS_NAME);
            // The method found here is invoked with dexClassLoader as its receiver, so the class
            // named by LOADER_CLASS_NAME must be a type the DexClassLoader is an instance of. The
            // String argument is a fully qualified class name to resolve in the plugin dex.
            Method loadClassMethod = loaderClass.getMethod(Constants.LOAD_METHOD_NAME,
                    String.class);
            loadClassMethod.setAccessible(true);
            Class trackClass = mTrackClass;
            if (mTrackClass == null) {
                // Resolution goes through the plugin's loader rather than this class's own loader,
                // which is how classes packed in the plugin dex become reachable.
                trackClass = (Class) loadClassMethod.invoke(dexClassLoader,Constants.TRACK_CLASS_NAME);
            }
            if (mTrackGAClass == null){
                // Resolved before init, and kept even if init later throws.
                mTrackGAClass = (Class) loadClassMethod.invoke(dexClassLoader,Constants.TRACK_GA_CLASS_NAME);
            }
            // trackObject is still null here, so the init method is invoked as a static method on
            // trackClass.
            Object trackObject = null;
            // Init is called statically on trackClass with the context and
            // Initialization.mainHandler. The singleton is then read from the static field
            // sInstance, so that field must be set by the time init returns, or the instance-style
            // forwarders get a null receiver. If init throws, the exception leaves before
            // mTrackObject and mTrackClass are assigned, and the next call repeats the whole step.
            if (mTrackObject == null) {
                ReflectUtils.invokeMethod(trackClass, trackObject, Constants.INIT_METHOD_NAME,
                        new Class[] { Context.class,Handler.class} ,new Object[]{context,Initialization.mainHandler});
                trackObject = ReflectUtils.getField(trackClass, null, "sInstance");
                mTrackObject= trackObject;
            }
            // Assigned only after the init block. The mTrackClass null checks in the forwarders
            // rely on this to mean that loading finished.
            mTrackClass =trackClass;

        }else {
            // Nothing is deferred on this path. The caller receives the exception and decides how
            // to react.
            throw new Exception("load plugin fail for:" + Constants.PLUGIN_NAME);

        }
    }

    /**
     * 设置log是否打印
     * */
    public static void setDebuggable(boolean isDebug) {
        // Depends only on the loader, not on init having succeeded. Before getObject sets
        // dexClassLoader, the flag is dropped rather than stored for later.
        if (dexClassLoader != null) {
            try {
                Class<?> loaderClass = Class.forName(Constants.LOADER_CLASS_NAME);
                Method loadClassMethod = loaderClass.getMethod(Constants.LOAD_METHOD_NAME,
                        String.class);
                loadClassMethod.setAccessible(true);
                // The LogUtils class is resolved through the plugin loader on every call and not
                // cached. Its setDebuggable is then invoked statically, with a null receiver.
                Class<?> logUtilsClass = (Class) loadClassMethod.invoke(dexClassLoader, "com.evlato.sdk.utils.LogUtils");
                Method setDebuggableMethod = logUtilsClass.getDeclaredMethod("setDebuggable",boolean.class);
                setDebuggableMethod.invoke(null,isDebug);
            } catch (Exception e) {
                e.printStackTrace();
                // When the invoke wraps a plugin exception in InvocationTargetException, getCause
                // returns that plugin exception. For lookup failures such as
                // ClassNotFoundException the cause is usually null, so the printed stack trace is
                // the useful record.
                Log.i("LogUtils", "error : "+e.getCause());
            }
        }
    }

    /**
     * 设置悬浮框位置
     * */
    public static void setFloatViewLocation(int type){
        Log.i("LogUtils", "LoadClass--setFloatViewLocation");

        // Before the plugin is loaded, only the Initialization flag is raised. The type value
        // itself is not stored anywhere in this class.
        if(mTrackClass == null){
            Initialization.isSetFloatViewLocation = true;
        }else{
            try {
                // Instance call with a single int parameter. The three-int overload below targets
                // a different plugin signature under the same method name.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "setFloatViewLocation",
                        new Class[] { int.class} ,new Object[] {type});
            } catch (Exception e) {
                Log.i("LogUtils", "setFloatViewLocation error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     *  设置悬浮框位置
     * */
    public static void setFloatViewLocation(int type,int left,int top){
        Log.i("LogUtils", "LoadClass--setFloatViewLocation");

        // Same deferral as the one-argument form, but with its own flag, isSetFloatViewLocationXY.
        // The type, left and top values are not kept.
        if(mTrackClass == null){
            Initialization.isSetFloatViewLocationXY = true;
        }else{
            try {
                // The three values stay in type, left, top order, matching the Class array.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "setFloatViewLocation",
                        new Class[] { int.class,int.class,int.class} ,new Object[] {type,left,top});
            } catch (Exception e) {
                Log.i("LogUtils", "setFloatViewLocation error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the plugin's requestPermissions statically, with a null receiver and the given
     * activity. Before loading, only Initialization.isShowPermissions is raised, and the activity
     * is not retained.
     */
    public static void showPermissions(Activity context){
        if(mTrackClass == null){
            Initialization.isShowPermissions = true;
        }else{
            try {
                ReflectUtils.invokeMethod(mTrackClass, null, "requestPermissions",
                        new Class[] { Activity.class} ,new Object[] {context});
            } catch (Exception e) {
                Log.i("LogUtils", "requestPermissions error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }
    /**
     * 显示登录页面
     *
     * @param context
     * */
    public static void showLogin(Activity context){
        Log.d("LogUtils", "LoadClass-showLogin");
        // Called statically with a null receiver, so the plugin's showLogin must be static. Before
        // loading, isShowLogin is set and the activity is not kept.
        if(mTrackClass == null){
            Initialization.isShowLogin = true;
        }else{
            try {
                ReflectUtils.invokeMethod(mTrackClass, null, "showLogin",
                        new Class[] { Activity.class} ,new Object[] {context});
            } catch (Exception e) {
                Log.i("LogUtils", "showLogin1 error : "+e.getCause());
                e.printStackTrace();
            }
        }

    }

    /**
     * 退出登录
     *
     * */
    public static void logout(){
        // There is no deferral flag here: a logout before getObject succeeds is simply dropped.
        if(mTrackClass != null){
            try {
                // invoke with an empty Object array is the no-argument form used by every
                // parameterless instance forwarder in this class.
                ReflectUtils.invoke(mTrackClass, mTrackObject, "logout", new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "logout error : "+e.getCause());
            }
        }
    }

    /**
     * 在onCreate调用
     *
     * @param context
     * */
    public static void onActivityCreate(Activity context){
        // Of the lifecycle forwarders, only create and resume record a flag when the plugin is not
        // ready. Restart, pause, stop, destroy, configuration change and result callbacks are
        // skipped without a trace.
        if(mTrackClass == null){
            Initialization.isRunOnCreate = true;
        }else{
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "onActivityCreate",
                        new Class[] { Activity.class} ,new Object[] {context});
            } catch (Exception e) {
                Log.i("LogUtils", "onActivityCreate error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 在Activity执行onResume时调用
     * */
    public static void onActivityResume(){
        if(mTrackClass == null){
            // Only the fact that resume happened is recorded, not how many times.
            Initialization.isRunOnResume = true;
        }else{
            try {
                ReflectUtils.invoke(mTrackClass, mTrackObject, "onActivityResume", new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "onActivityResume error : "+e.getCause());
            }
        }
    }

    /**
     * 在Activity执行onRestart时调用
     * */
    public static void onActivityRestart(){
        // No flag is raised here, so a restart that arrives before loading leaves no trace.
        if(mTrackClass != null){
            try {
                ReflectUtils.invoke(mTrackClass, mTrackObject, "onActivityRestart", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "onActivityRestart error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 在Activity执行onPause时调用
     * */
    public static void onActivityPause(){
        if(mTrackClass != null){
            try {
                ReflectUtils.invoke(mTrackClass, mTrackObject, "onActivityPause", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "onActivityPause error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 在Activity执行onStop时调用
     * */
    public static void onActivityStop(){
        if(mTrackClass != null){
            try {
                ReflectUtils.invoke(mTrackClass, mTrackObject, "onActivityStop", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "onActivityStop error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 在Activity执行onDestroy时调用
     * */
    public static void onActivityDestroy(){
        if(mTrackClass != null){
            try {
                ReflectUtils.invoke(mTrackClass, mTrackObject, "onActivityDestroy", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "onActivityDestroy error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 在Activity执行onConfigurationChanged时调用
     * */
    public static void onConfigurationChanged(Configuration configuration){
        if(mTrackClass != null){
            try {
                // The Configuration object is passed through as is, with no copy made here.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "onConfigurationChanged",
                        new Class[] { Configuration.class} ,new Object[] {configuration});
            } catch (Exception e) {
                Log.i("LogUtils", "onConfigurationChanged error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 在Activity执行onActivityResult时调用
     * */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("LogUtils", "LoadClass--onActivityResult");
        if(mTrackClass != null){
            try {
                // int.class in the Class array describes primitive parameters, even though the
                // values travel autoboxed as Integer in the Object array. The Intent may be null
                // and is forwarded unchecked.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "onActivityResult",
                        new Class[] { int.class,int.class,Intent.class} ,new Object[] { requestCode, resultCode, data});
            } catch (Exception e) {
                Log.i("LogUtils", "onActivityResult error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }
    /**
     * 在Activity执行onRequestPermissionsResult时调用
     * */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int [] grantResults) {
        Log.d("LogUtils", "LoadClass--onActivityResult");
        if(mTrackClass != null){
            try {
                // The String[] and int[] arrays are each a single element of the Object array, so
                // each arrives as one argument and is not spread.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "onRequestPermissionsResult",
                        new Class[] { int.class,String[].class,int[].class} ,new Object[] { requestCode, permissions, grantResults});
            } catch (Exception e) {
                Log.i("LogUtils", "onRequestPermissionsResult error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * Page tracking goes to mTrackGAClass statically and passes the application context instead of
     * the activity. It depends only on that class being resolved, not on init. A null activity
     * throws NullPointerException inside the try, which is only logged.
     */
    public static void onPageStart(Activity context, String pageName){
        if(mTrackGAClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackGAClass, null, "onPageStart",
                        new Class[] { Context.class,String.class} ,new Object[] { context.getApplicationContext(), pageName});
            } catch (Exception e) {
                Log.i("LogUtils", "onPageStart error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * Static no-argument call on mTrackGAClass; no page name or context is sent.
     */
    public static void onPageEnd(){
        if(mTrackGAClass != null){
            try {
                ReflectUtils.invoke(mTrackGAClass, null, "onPageEnd", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "onPageEnd error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 账号鉴权
     */
    public static void accountAuth(){
        // The public name differs from the plugin method it reaches, accountAuthEnd, which is
        // called on the instance.
        if (mTrackClass != null) {
            try {
                ReflectUtils.invoke(mTrackClass, mTrackObject, "accountAuthEnd", new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "accountAuthEnd error : " + e.getCause());
            }
        }
    }

    /**
     * 获取屏幕刘海信息
     */
    public static String getPhoneNotchInfo(){
        // Returns the empty string when the plugin is not loaded or the call fails. If the plugin
        // returns null, the cast passes it through and this method returns null.
        String msg = "";
        if(mTrackClass != null){
            try {
                msg = (String) ReflectUtils.invoke(mTrackClass, null, "getPhoneNotchInfo", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "getPhoneNotchInfo error : " + e.getCause());
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * 获取手机信息
     */
    public static String getPhoneMessages(){
        String msg = "";
        if(mTrackClass != null){
            try {
                // Static call with a null receiver, unlike tomGetOrderId, which uses the instance.
                // The same empty-string default applies.
                msg = (String) ReflectUtils.invoke(mTrackClass, null, "getPhoneMessages", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "getPhoneMessages error : " + e.getCause());
                e.printStackTrace();
            }
        }
        return msg;
    }


    /**
     * 打开网页
     * */
    public static void goToWeb(String url,int orient){
        Log.d("LogUtils", "LoadClass goToWeb");
        if(mTrackClass != null){
            try {
                // url and orient are forwarded unchanged; neither is checked or normalised here.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "goToWeb",
                        new Class[] { String.class,int.class} ,new Object[] {url,orient});
            } catch (Exception e) {
                Log.i("LogUtils", "goToWeb error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 以对话框打开网页
     * */
    public static void goToWebDialog(String url,int orient){
        Log.d("LogUtils", "LoadClass goToWebDialog");
        if(mTrackClass != null){
            try {
                // Same two-parameter signature as goToWeb, but it looks up a separate plugin
                // method.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "goToWebDialog",
                        new Class[] { String.class,int.class} ,new Object[] {url,orient});
            } catch (Exception e) {
                Log.i("LogUtils", "goToWeb error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 上报角色注册事件
     *
     * @param values
     */
    public static void roleRegister(Object... values)
    {
        Log.i("LogUtils", "LoadClass roleRegister");
        // Each reporting helper maps to a fixed event code, which onEvent sends as the plugin's
        // first argument. Here the code is 112, and the caller's values become the event's
        // parameter list.
        onEvent(112, values);
    }

    /**
     * 上报角色登录事件
     *
     * @param values
     */
    public static void roleLogin(Object... values)
    {
        Log.i("LogUtils", "LoadClass roleLogin");
        // Sends event 113 with the values unchanged.
        onEvent(113, values);
    }

    /**
     * 角色登出，不上报
     *
     * @param values
     */
    public static void roleLogout(Object... values){
    }

    /**
     * 上报充值请求事件
     *
     * @param values
     */
    public static void payRequest(Object... values){
        Log.i("LogUtils", "LoadClass payRequest");
        // The codes are not in call order: payRequest sends 118, while success, fail and cancel
        // use 115, 116 and 117.
        onEvent(118, values);
    }

    /**
     * 上报充值成功事件
     *
     * @param values
     */
    public static void paySuccess(Object... values) {
        Log.i("LogUtils", "LoadClass paySuccess");
        onEvent(115, values);
    }


    /**
     * 上报充值失败事件
     *
     * @param values
     */
    public static void payFail(Object... values) {
        Log.i("LogUtils", "LoadClass payFail");
        onEvent(116, values);
    }

    /**
     * 上报取消充值事件
     *
     * @param values
     */
    public static void payCancel(Object... values) {
        Log.i("LogUtils", "LoadClass payCancel");
        onEvent(117, values);
    }

    /**
     * 上报游戏崩溃事件
     *
     * @param values
     */
    public static void postCrashLog(Object... values) {
        Log.i("LogUtils", "LoadClass postCrashLog");
        // Crash reports use event 123 and take the same varargs path as the other reports, so they
        // too are lost if the plugin is not yet loaded.
        onEvent(123, values);
    }

    /**
     * 上报游戏货币变化事件，第一个参数为事件编号
     *
     * @param values
     */
    public static synchronized void alterCurrency(Object... values) {
        // The event code comes from the first value, which must be an Integer. An empty call
        // throws NoSuchElementException, a non-Integer throws ClassCastException, and null throws
        // NullPointerException on unboxing, all outside any try. The full values, code included,
        // are still forwarded, so alterCurrency(n, a, b) sends event n with list [n, a, b]. The
        // synchronized modifier locks on LoadClass.class, and no other method here takes that
        // lock.
        Log.i("LogUtils", "LoadClass alterCurrency");
        LinkedList<Object> valueList = new LinkedList<Object>();
        for (Object object : values) {
            valueList.add(object);
        }
        onEvent((Integer) valueList.getFirst(),values);
    }

    /**
     * 上报步骤开始事件
     *
     * @param values
     */
    public static void startStep(Object... values){
        Log.i("LogUtils", "LoadClass startStep");
        // The step and task helpers use consecutive codes, 134 through 138, in the order start
        // step, finish step, start task, processing task, finish task.
        onEvent(134,values);
    }

    /**
     * 上报步骤完成事件
     *
     * @param values
     */
    public static void finishStep(Object... values){
        Log.i("LogUtils", "LoadClass finishStep");
        onEvent(135, values);
    }

    /**
     * 上报任务开始事件
     *
     * @param values
     */
    public static void startTask(Object... values){
        Log.i("LogUtils", "LoadClass startTask");
        onEvent(136, values);
    }

    /**
     * 上报任务进行中事件
     *
     * @param values
     */
    public static void processingTask(Object... values){
        Log.i("LogUtils", "LoadClass processingTask");
        onEvent(137, values);
    }

    /**
     * 上报任务完成事件
     *
     * @param values
     */
    public static void finishTask(Object... values){
        Log.i("LogUtils", "LoadClass finishTask");
        onEvent(138, values);
    }

    /**
     * 上报最终操作事件
     *
     * @param values
     */
    public static void operateFinal(Object... values){
        Log.i("LogUtils", "LoadClass operateFinal");
        // Uses event 144, with the values unchanged.
        onEvent(144, values);
    }

    /**
     * 上报游戏错误日志
     *
     * @param values
     */
    public static void postErrorLog(Object... values){
        Log.i("LogUtils", "LoadClass postErrorLog");
        // Uses event 141, the same path as postCrashLog but a different code.
        onEvent(141, values);
    }

    /**
     * tracking event onEvent
     *
     * @param event
     * @param values
     */
    private static void onEvent(int event, Object... values) {
        // The whole event is skipped before the plugin loads; nothing is queued here. A null
        // varargs array throws NullPointerException at values.length, which is outside the try. An
        // empty call sends an empty list.
        if (mTrackClass != null) {
            int paraCount = values.length;
            LinkedList<Object> paraList = new LinkedList<Object>();
            // Copies in call order into a LinkedList, because the plugin method is looked up as
            // onEvent(int, LinkedList).
            for (int i = 0; i < paraCount; i++) {
                paraList.add(values[i]);
            }
            try {
                // event is boxed to Integer in the Object array, while int.class describes the
                // parameter.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "onEvent", new Class[] {
                        int.class, LinkedList.class }, new Object[] { event, paraList });
            } catch (Exception e) {
                Log.i("LogUtils", "onEvent error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 上报三方玩家账号、id等数据接口
     */
    public static void addThirdUser(int type, String userId, String nickname, String sex, String avatar, String areaCode,
                                    String areaName, String cpId){
        Log.d("LogUtils", "LoadClass addThirdUser");
        // All eight values are forwarded in exactly the order of the Class array, with type first
        // and cpId last. No value is validated here.
        if(mTrackClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "addThirdUser",
                        new Class[] {int.class, String.class, String.class, String.class, String.class,
                                String.class, String.class, String.class},
                        new Object[] { type,userId,nickname, sex, avatar, areaCode, areaName, cpId});
            } catch (Exception e) {
                Log.i("LogUtils", "addThirdUser error : "+e.getCause());
                e.printStackTrace();
            }

        }
    }

    /**
     * 广告自定义事件上传
     *
     * @param values
     */
    public static void adCustomizeEvent(Object... values){
        Log.d("LogUtils", "LoadClass adCustomizeEvent");
        if(mTrackClass != null){
            int paraCount = values.length;
            LinkedList<Object> paraList = new LinkedList<Object>();
            for (int i = 0; i < paraCount; i++) {
                paraList.add(values[i]);
            }
            // The marker "ad" goes after the caller's values, so adCustomizeEvent("click", 3)
            // sends ["click", 3, "ad"] to the same plugin customizeEvent method that
            // customizeEvent uses. That trailing element is the only difference between the two
            // lists.
            paraList.add("ad");
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "customizeEvent",
                        new Class[] { LinkedList.class}, new Object[] { paraList });
            } catch (Exception e) {
                Log.i("LogUtils", "customizeEvent error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 自定义事件上传
     *
     * @param values
     */
    public static void customizeEvent(Object... values){
        Log.d("LogUtils", "LoadClass customizeEvent");
        // Sends the caller's values as they are, with no marker appended.
        if(mTrackClass != null){
            int paraCount = values.length;
            LinkedList<Object> paraList = new LinkedList<Object>();
            for (int i = 0; i < paraCount; i++) {
                paraList.add(values[i]);
            }
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "customizeEvent",
                        new Class[] { LinkedList.class}, new Object[] { paraList });
            } catch (Exception e) {
                Log.i("LogUtils", "customizeEvent error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 自定义事件上传至阿里云
     *
     * @param values
     */
    public static void customizeEventToALiYun(Object... values){
        Log.d("LogUtils", "LoadClass customizeEventToALiYun");
        // Same packing as customizeEvent, but the list goes to a different plugin method,
        // customizeEventToALiYun.
        if(mTrackClass != null){
            int paraCount = values.length;
            LinkedList<Object> paraList = new LinkedList<Object>();
            for (int i = 0; i < paraCount; i++) {
                paraList.add(values[i]);
            }
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "customizeEventToALiYun",
                        new Class[] { LinkedList.class}, new Object[] { paraList });
            } catch (Exception e) {
                Log.i("LogUtils", "customizeEventToALiYun error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化阿里云参数
     */
    public static void initAliyunParameter(String keyId, String keySecret, String token){
        Log.d("LogUtils", "LoadClass initAliyunParameter");
        // The three strings are forwarded to the instance unchanged and are not stored in
        // LoadClass.
        if(mTrackClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "initAliyunParameter",
                        new Class[] { String.class, String.class, String.class},
                        new Object[] { keyId, keySecret, token });
            } catch (Exception e) {
                Log.i("LogUtils", "initAliyunParameter error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 自定义事件上传至阿里云
     */
    public static void sendAliyun(String keyId, String keySecret, String token,
                                  String logName, String logInfo) {
        Log.d("LogUtils", "LoadClass sendAliyun");
        // Takes the same three values again, plus logName and logInfo. Nothing here requires
        // initAliyunParameter to have run first.
        if(mTrackClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "sendAliyun",
                        new Class[] { String.class, String.class, String.class, String.class, String.class},
                        new Object[] { keyId, keySecret, token, logName, logInfo });
            } catch (Exception e) {
                Log.i("LogUtils", "customizeEventToALiYunX8 error : "+e.getCause());
                e.printStackTrace();
            }
        }

    }

    /**
     * 跳转至应用商店
     */
    public static void gotoMarket() {
        Log.d("LogUtils", "LoadClass gotoMarket");
        // gotoMarket and the gravity, gyroscope and location starters call static plugin methods
        // with a null receiver, not the instance.
        if(mTrackClass != null){
            try {
                ReflectUtils.invoke(mTrackClass, null, "gotoMarket", new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "gotoMarket error : "+e.getCause());
            }
        }
    }

    /**
     * 开启重力感应
     */
    public static void startGravitySensor(){
        Log.d("LogUtils", "LoadClass startGravitySensor");
        if(mTrackClass != null){
            try {
                ReflectUtils.invoke(mTrackClass, null, "startGravitySensor", new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "startGravitySensor error : "+e.getCause());
            }
        }
    }

    /**
     * 开启陀螺仪
     */
    public static void startGyroscopeSensor(){
        Log.d("LogUtils", "LoadClass startGyroscopeSensor");
        if(mTrackClass != null){
            try {
                ReflectUtils.invoke(mTrackClass, null, "startGyroscopeSensor", new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "startGyroscopeSensor error : "+e.getCause());
            }
        }
    }

    /**
     * 开始振动
     */
    public static void startVibrate(long time){
        Log.d("LogUtils", "LoadClass startVibrate");
        if(mTrackClass != null){
            try {
                // time is boxed to Long and described as long.class, so the plugin method must
                // take a primitive long.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "startVibrate",new Class[] { long.class}, new Object[] { time });
            } catch (Exception e) {
                Log.i("LogUtils", "startVibrate error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 开启定位
     */
    public static void startLocation(){
        Log.d("LogUtils", "LoadClass startLocation");
        if(mTrackClass != null){
            try {
                ReflectUtils.invoke(mTrackClass, null, "startLocation", new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "startLocation error : "+e.getCause());
            }
        }
    }

    /**
     * 拉起充值
     **/
    public static void launchPurchase(String cpOrderId,String productId,String productName,int ammount,
    String currency,int money,String cpParam,String extra1,int companyCode,int cpId,int typeId,String extra3){
        Log.d("LogUtils", "LoadClass launchPurchase");
        // The four launchPurchase overloads reach plugin methods of the same name that differ only
        // in their Class arrays: 12, 14, 13 or a single String parameter. Arguments must stay in
        // exactly this order, or the lookup or the values will not line up.
        if(mTrackClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "launchPurchase",
                        new Class[] {String.class, String.class, String.class, int.class,
                                String.class, int.class, String.class, String.class,
                                int.class, int.class, int.class,String.class},
                        new Object[] { cpOrderId,productId,productName, ammount, currency,
                                money, cpParam, extra1, companyCode,cpId,typeId,extra3});
            } catch (Exception e) {
                Log.i("LogUtils", "launchPurchase error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * Instance call; a call made before loading is dropped.
     */
    public static void restartApp(){
        if(mTrackClass != null){
            try {
                ReflectUtils.invoke(mTrackClass, mTrackObject, "restartApp", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "restart error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * The JSON string is passed unparsed and unchecked.
     */
    public static void loginThirdAccount(String json){
        Log.d("LogUtils", "LoadClass loginThirdAccount");
        if(mTrackClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "loginThirdAccount",new Class[] { String.class}, new Object[] { json });
            } catch (Exception e) {
                Log.i("LogUtils", "loginThirdAccount error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * This variant inserts serverName and notifyUrl after cpParam and ends with extra3 and extra4.
     * Unlike the twelve-argument form, it has no extra1.
     */
    public static void launchPurchase(String cpOrderId,String productId,String productName,int ammount,
                                      String currency,int money,String cpParam,String serverName,String notifyUrl,int companyCode,
                                      int cpId,int typeId,String extra3,String extra4){
        Log.d("LogUtils", "LoadClass launchPurchase");
        if(mTrackClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "launchPurchase",
                        new Class[] {String.class, String.class, String.class, int.class,
                                String.class, int.class, String.class,String.class, String.class,
                                int.class, int.class, int.class,String.class,String.class},
                        new Object[] { cpOrderId,productId,productName, ammount, currency,
                                money, cpParam, serverName, notifyUrl,companyCode,cpId,typeId,extra3,extra4});
            } catch (Exception e) {
                Log.i("LogUtils", "launchPurchase error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * Same layout as the fourteen-argument form, but with a single trailing extra, for 13
     * parameters in all.
     */
    public static void launchPurchase(String cpOrderId,String productId,String productName,int ammount,
                                      String currency,int money,String cpParam,String serverName,String notifyUrl,int companyCode,
                                      int cpId,int typeId,String extra){
        Log.d("LogUtils", "LoadClass launchPurchase");
        if(mTrackClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "launchPurchase",
                        new Class[] {String.class, String.class, String.class, int.class,
                                String.class, int.class, String.class,String.class, String.class,
                                int.class, int.class, int.class,String.class},
                        new Object[] { cpOrderId,productId,productName, ammount, currency,
                                money, cpParam, serverName, notifyUrl,companyCode,cpId,typeId,extra});
            } catch (Exception e) {
                Log.i("LogUtils", "launchPurchase error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 以JSON参数拉起充值
     **/
    public static void launchPurchase(String json){
        // The whole purchase is described by one JSON string, and it is forwarded without parsing.
        Log.d("LogUtils", "LoadClass launchPurchase");
        if(mTrackClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "launchPurchase",
                        new Class[] {String.class},
                        new Object[] { json });
            } catch (Exception e) {
                Log.i("LogUtils", "launchPurchase error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取签名
     * */
    public static void obtainSign(String productId,String data){
        Log.d("LogUtils", "LoadClass obtainSign");
        // Declared void, so any signature the plugin produces is not returned to the caller by
        // this method.
        if(mTrackClass != null){
            try {
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "obtainSign",
                        new Class[] { String.class, String.class },
                        new Object[] { productId,data });
            } catch (Exception e) {
                Log.i("LogUtils", "obtainSign error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询订单信息
     * */
    public static void queryOrder(String orderId){
        Log.d("LogUtils", "LoadClass queryOrder");
        if(mTrackClass != null){
            try {
                // Forwards the order id unchanged. The method is void, so no order data comes back
                // through this call.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "queryOrder",
                        new Class[] { String.class },
                        new Object[] { orderId });
            } catch (Exception e) {
                Log.i("LogUtils", "queryOrder error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 支付校验
     * */
    public static void commonPayVerify(String dataSignJson){
        Log.d("LogUtils", "LoadClass commonPayVerify");
        if(mTrackClass != null){
            try {
                // The signed data JSON is forwarded as a single string.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "commonPayVerify",
                        new Class[] { String.class },
                        new Object[] { dataSignJson });
            } catch (Exception e) {
                Log.i("LogUtils", "commonPayVerify error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 重新提交支付校验
     * */
    public static void renewPostCommonPayVerify(String dataSignJson) {
        Log.d("LogUtils", "LoadClass renewPostCommonPayVerify");
        if(mTrackClass != null){
            try {
                // Uses the same single-string signature as commonPayVerify, but a separate plugin
                // method.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "renewPostCommonPayVerify",
                        new Class[] { String.class },
                        new Object[] { dataSignJson });
            } catch (Exception e) {
                Log.i("LogUtils", "renewPostCommonPayVerify error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 直接跳转到系统相册
     * */
    public static void jumpPhotoAlbum(){
        Log.d("LogUtils", "LoadClass jumpPhotoAlbum");
        if(mTrackClass != null){
            try {
                // No-argument instance call.
                ReflectUtils.invoke(mTrackClass, mTrackObject, "jumpPhotoAlbum", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "jumpPhotoAlbum error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }


    /**
     * 选择支付方式
     * */
    public static void tomSelectPay(String json){
        Log.d("LogUtils", "LoadClass tomSelectPay");
        if(mTrackClass != null){
            try {
                // The JSON string is forwarded unparsed.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "tomSelectPay",
                        new Class[] { String.class },
                        new Object[] { json });
            } catch (Exception e) {
                Log.i("LogUtils", "tomSelectPay error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 返回订单号
     * */
    public static String tomGetOrderId(){
        // Same empty-string default as getPhoneNotchInfo, but called on mTrackObject rather than
        // statically. A null return from the plugin passes through the cast.
        String orderId = "";
        if(mTrackClass != null){
            try {
                orderId = (String) ReflectUtils.invoke(mTrackClass, mTrackObject, "tomGetOrderId", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "tomGetOrderId error : "+e.getCause());
                e.printStackTrace();
            }
        }
        return orderId;
    }

    /**
     * 获取热更新配置
     * */
    public static void getHotUpdateConfig(int type){
        Log.d("LogUtils", "LoadClass getHotUpdateConfig");
        if(mTrackClass != null){
            try {
                // type is forwarded as a primitive int. The method is void, so no configuration is
                // returned here.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "getHotUpdateConfig",
                        new Class[] { int.class },
                        new Object[] { type});
            } catch (Exception e) {
                Log.i("LogUtils", "getHotUpdateConfig error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测实名认证
     * */
    public static void getVerificationInfo(){
        Log.d("LogUtils", "LoadClass getVerificationInfo");
        if(mTrackClass != null){
            try {
                // Void no-argument instance call.
                ReflectUtils.invoke(mTrackClass, mTrackObject, "getVerificationInfo", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "getVerificationInfo error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测实名认证
     * */
    public static void isRealNameVerification(){
        Log.d("LogUtils", "LoadClass isRealNameVerification");
        if(mTrackClass != null){
            try {
                // Despite its name, this method returns nothing to the caller; it only triggers
                // the plugin method.
                ReflectUtils.invoke(mTrackClass, mTrackObject, "isRealNameVerification", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "isRealNameVerification error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动实名认证
     * */
    public static void startVerifyActivity(){
        Log.d("LogUtils", "LoadClass startVerifyActivity");
        if(mTrackClass != null){
            try {
                // Void no-argument instance call; a call made before loading is dropped.
                ReflectUtils.invoke(mTrackClass, mTrackObject, "startVerifyActivity", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "startVerifyActivity error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 第三方实名认证
     * */
    public static void  thirdVerificationInfo(int type) {
        Log.d("LogUtils", "LoadClass thirdVerificationInfo");
        if (mTrackClass != null) {
            try {
                // type is forwarded unchanged as a primitive int.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "thirdVerificationInfo", new
                        Class[] { int.class }, new Object[] { type });
            } catch (Exception e) {
                Log.i("LogUtils", "thirdVerificationInfo error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 验证真实姓名和身份证号码
     * */
    public static void IdCardVerification(String idcar,String fullname){
        Log.d("LogUtils", "LoadClass IdCardVerification");
        if(mTrackClass != null){
            try {
                // idcar goes first and fullname second, matching the Class array. Neither value is
                // checked here.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "IdCardVerification",
                        new Class[] { String.class,String.class},
                        new Object[] { idcar,fullname});
            } catch (Exception e) {
                Log.i("LogUtils", "IdCardVerification error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }


    /**
     * 设置是否为单机游戏
     *
     * */
    public static void isSingleGame(boolean flag){
        Log.d("LogUtils", "LoadClass isSingleGame");
        if(mTrackClass != null){
            try {
                // The flag is boxed to Boolean and described as boolean.class. It is forwarded
                // only once the plugin is loaded and is not remembered otherwise.
                ReflectUtils.invokeMethod(mTrackClass, mTrackObject, "isSingleGame",
                        new Class[] { boolean.class },
                        new Object[] { flag});
            } catch (Exception e) {
                Log.i("LogUtils", "isSingleGame error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示悬浮球
     *
     * */
    public static void showFloatView(){
        Log.d("LogUtils", "LoadClass showFloatView");
        if(mTrackClass != null){
            try {
                // Unlike setFloatViewLocation, showing the float view raises no deferral flag, so
                // a call made before loading has no effect.
                ReflectUtils.invoke(mTrackClass, mTrackObject, "showFloatView", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "showFloatView error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 隐藏悬浮球
     *
     * */
    public static void hiddenFloatView(){
        Log.d("LogUtils", "LoadClass hiddenFloatView");
        if(mTrackClass != null){
            try {
                // Like showFloatView, this has no deferral flag.
                ReflectUtils.invoke(mTrackClass, mTrackObject, "hiddenFloatView", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "hiddenFloatView error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开用户中心
     *
     * */
    public static void startUserCenter(){
        Log.d("LogUtils", "LoadClass startUserCenter");
        if(mTrackClass != null){
            try {
                // Like the other no-argument UI calls, this is skipped until the plugin has
                // loaded.
                ReflectUtils.invoke(mTrackClass, mTrackObject, "startUserCenter", new Object[0]);
            } catch (Exception e) {
                Log.i("LogUtils", "startUserCenter error : "+e.getCause());
                e.printStackTrace();
            }
        }
    }
}
