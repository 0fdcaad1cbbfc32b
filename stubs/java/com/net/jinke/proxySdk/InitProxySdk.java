// Stand-in for the jinke channel proxy SDK (com.net.jinke.proxySdk.InitProxySdk): records the calls, reaches no service.
package com.net.jinke.proxySdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InitProxySdk {
    /** Every call, one line each, e.g. "setGameData UDID OPENID". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String call) {
        Log.i("InitProxySdk", call);
        calls.add(call);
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
