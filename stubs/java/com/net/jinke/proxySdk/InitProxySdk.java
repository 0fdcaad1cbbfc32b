// Stand-in for the jinke channel proxy SDK (com.net.jinke.proxySdk.InitProxySdk): logs the calls, reaches no service.
package com.net.jinke.proxySdk;

import android.app.Activity;
import android.util.Log;

public class InitProxySdk {
    private static void record(String call) {
        Log.i("InitProxySdk", call);
    }

    public static void initProxy(Activity activity) {
        record("initProxy");
    }

    public static void setGameData(String uid, String openId) {
        record("setGameData " + uid + " " + openId);
    }

    public static void exit() {
        record("exit");
    }
}
