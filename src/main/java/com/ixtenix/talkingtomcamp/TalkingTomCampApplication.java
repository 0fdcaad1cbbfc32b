/*
 * Application class that loads the native libraries, installs the crash handler and picks an ad
 * provider by reflection. attachBaseContext installs MultiDex before onCreate runs. onCreate then
 * loads the libraries and builds a TTCTopExceptionHandler whose callback finishes the main
 * activity's task. It also rewrites the crash-reporting app id for package names that contain
 * com.amo2, and creates the provider class mapped to the dimension key. setPid later passes a
 * player id to the same handler.
 */
package com.ixtenix.talkingtomcamp;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.ixtenix.funnetworks.exceptions.OnTopExceptionCallback;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.BaseProvider;

import java.util.HashMap;
import java.util.Map;

public class TalkingTomCampApplication extends Application {

	private static final boolean USE_CRASH_REPORTING = true;
	/**
	 * Static, so it is set once, when the class is first initialised; getStartupTime returns it in
	 * milliseconds.
	 */
	public static final long startupTime = System.currentTimeMillis();

	private TTCTopExceptionHandler exceptionHandler;

	private BaseProvider provider;
	public TalkingTomCampApplication() {
		// The constructor body runs after the field initialisers, so dimensionList already exists
		// here even though it is declared further down.
		dimensionList.put("oppoad", "OppoAdProvider");
		dimensionList.put("jinkead", "BradedexAdProvider");
		dimensionList.put("miad", "XiaomiAdProvider");
		dimensionList.put("baidad", "BaiduAdProvider");
		dimensionList.put("ad360","Ad360Provider");
		dimensionList.put("gioneead","GioneeadProvider");
		dimensionList.put("lenovoad","LenovoProvider");
		dimensionList.put("lenovoadtwo","LenovoTwoProvider");
		dimensionList.put("lenovotwojiumengad","LenovoTwoJiumengProvider");
		dimensionList.put("ucad","UcadProvider");
		dimensionList.put("noad","NoAdProvider");
		dimensionList.put("vivoad","VivoAdProvider");
		dimensionList.put("ucjinkead","UcjinkeadProvider");
		dimensionList.put("ad360two","Ad360TwoProvider");
		dimensionList.put("ad360twojiumeng","Ad360twoJiumengAdProvider");
		dimensionList.put("meizuad","MeizuAdProvider");
		dimensionList.put("jiumengad","JiumengAdProvider");
		dimensionList.put("ad4399","Ad4399Provider");
		dimensionList.put("ad4399jiumeng","Ad4399JiumengAdProvider");
		dimensionList.put("meizujiumengad","MeizuJiumengProvider");
		dimensionList.put("ad360twojiumeng","Ad360twoJiumengAdProvider");
		dimensionList.put("huaweiad","HuaweiAdProvider");
		dimensionList.put("pangolinad","PangolinProvider");
	}

	// Maps a dimension key to the ad provider class name
	protected final Map<String, String> dimensionList = new HashMap<String, String>();

	public long getStartupTime() {
		return startupTime;
	}

	public TTCTopExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public static void InitSo() {
		Logger.info("[TTFB] TalkingTomCampApplication");
		String suffix = "";

		// A failure to load s3e_android is only logged, and loading continues.
		try
		{
			System.loadLibrary("s3e_android");
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e("TtcDebug", "----游戏so异常--");
		}

		// If soloudext is missing, soloudext_d is loaded and suffix becomes "_d", so NativeLib is
		// then loaded as NativeLib_d. That fallback, or NativeLib itself, can still throw
		// UnsatisfiedLinkError out of this method.
		try
		{
			System.loadLibrary("soloudext");
		}
		catch (UnsatisfiedLinkError e)
		{
			System.loadLibrary("soloudext" + (suffix = "_d"));
		}
		if (!BuildConfigWrapper.useNativeBilling())
		{
			String billingLibrary = "s3eAndroidGooglePlayBilling" + suffix;
		}
		System.loadLibrary("NativeLib" + suffix);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		InitSo();
		Logger.info("[TTFB] TalkingTomCampApplication onCreate()");

        // The callback reads exceptionHandler only when it runs, after this assignment has
        // finished; finishAffinity closes the main activity and the activities below it in its
        // task.
        exceptionHandler = new TTCTopExceptionHandler(
				new OnTopExceptionCallback() {
					@Override
					public void safelyCloseAndFinish() {
                        if(exceptionHandler.thread != null) {
                        }
						Logger.info("[TTFB] Exception OnTopExceptionCallback safelyCloseAndFinish");
						if (MainActivity.getInstance() != null) {
							MainActivity.getInstance().finishAffinity();
						}
					}
				}, this);

		String packageName = getPackageName();
		// Example: com.amo2.talkingtomcamp becomes com.ixtenix.talkingtomcamp. Only the
		// crash-reporting id changes, not the app's package.
		if (packageName != null && packageName.contains("com.amo2")) {
			packageName = packageName.replace("com.amo2", "com.ixtenix");
			Logger.info("[TTFB] overriding package name for amo2 to: " + packageName);
			if (exceptionHandler != null) {
				exceptionHandler.setCrashReportingAppId(packageName);
			}

		}

		// The dimension is fixed to noad, so the map lookup yields NoAdProvider.
		String dimension = "noad";
		try
		{
			String classPath = dimensionList.get(dimension);

			Log.e("TtcDebug", "Application create" +
					" dimension: " + dimension +
					" using provider: " + classPath);

			// Any failure, such as a missing class, a failed instantiation or a key with no
			// mapping, is caught and only logged, which leaves provider null.
			Class<BaseProvider> clazz =  (Class<BaseProvider>)Class.forName(
					"com.ixtenix.talkingfriends.ad." + classPath);
			provider = clazz.newInstance();
			provider.setAdType(true,true,true);
			provider.register(this);

		} catch (Exception e) {
			Log.e("TtcDebug", "Exception happen when set AD provider: " + e);
		}
	}

	public void setPid(String pid) {
		// Does nothing if called before onCreate has built the handler.
		if (exceptionHandler != null) {
			Logger.info("[TTFB] Setting pid=" + pid + " TTCTopExceptionHandler.");
			exceptionHandler.setPlayerId(pid);
		}

	}

	@Override
	protected void attachBaseContext(Context base) {
		Logger.info("[TTFB] TalkingTomCampApplication attachBaseContext()");
		super.attachBaseContext(base);
		// Runs before onCreate, so classes in secondary dex files can be loaded when onCreate
		// needs them.
		MultiDex.install(this);
	}
}
