package com.cybeto.sdk.publisher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cybeto.sdk.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Install state of the apps the backend monitors. */
public class AppMetricsHelper {

    /** One monitored app: installed or not, and when it was last installed or updated. */
    public static class Result {
        final boolean installed;
        final long lastUpdateTime;

        Result(boolean installed, long lastUpdateTime) {
            this.installed = installed;
            this.lastUpdateTime = lastUpdateTime;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("installed", installed).put("lastUpdateTime", lastUpdateTime);
        }
    }

    private final Context context;
    private final boolean debug;
    private PublisherConfiguration.AppMetricsConfig config;
    /**
     * Empty until checkAppList runs, so prepareContextData reports nothing before that.
     */
    private List<String> apps = new ArrayList<String>();

    public AppMetricsHelper(Context context, boolean debug) {
        this.context = context;
        this.debug = debug;
    }

    public void setConfig(PublisherConfiguration.AppMetricsConfig config) {
        this.config = config;
    }

    /** Takes the monitored apps from the configuration, or asks the backend when it names none. */
    public void checkAppList(PublisherBackendCommunication backend) throws Exception {
        // A null configuration acts like one that names no apps. If the backend call throws, the
        // list stays empty.
        apps = config == null ? new ArrayList<String>() : config.getApps();
        if (apps.isEmpty()) {
            apps = backend.fetchMonitoredApps(debug, Utils.getStoreId(context));
        }
    }

    /** Monitored apps installed or updated since sinceTs (ms); the first report (0) also names those not installed. */
    public Map<String, Result> prepareContextData(long sinceTs) {
        Map<String, Result> res = new HashMap<String, Result>();
        for (String app : apps) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(app, 0);
                // Uses >= so an app updated exactly at sinceTs is still reported.
                if (info.lastUpdateTime >= sinceTs) {
                    res.put(app, new Result(true, info.lastUpdateTime));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Apps that are not installed are named only in the first report (sinceTs 0).
                // Later reports leave them out.
                if (sinceTs == 0) {
                    res.put(app, new Result(false, 0));
                }
            }
        }
        return res;
    }
}
