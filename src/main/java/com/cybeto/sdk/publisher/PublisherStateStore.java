package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.AbstractStateStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/** Stored publisher state: configuration, apps waiting to be installed and rewarding clicks. */
public class PublisherStateStore extends AbstractStateStore {

    /** Who recorded a rewarding click: the rewarding service or the common path. */
    public enum RewardingClickSource {
        SVC, COMMON
    }

    private static final String KEY_PENDING_INSTALLS = "pendingInstalls";
    /**
     * Click keys take the form "click.SVC.<appId>". The source in the key keeps the SVC and COMMON
     * records of one app apart.
     */
    private static final String PREFIX_CLICK = "click.";

    public PublisherStateStore(PublisherDatabase db) {
        super(db);
    }

    /**
     * When no list is stored (never saved, or cleared), the result is an empty list. Stored text
     * that is not an array of strings throws JSONException.
     */
    public List<String> loadPendingInstallAppIds() throws JSONException {
        List<String> res = new ArrayList<String>();
        String s = db.get(KEY_PENDING_INSTALLS);
        if (s != null) {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                res.add(a.getString(i));
            }
        }
        return res;
    }

    /**
     * Replaces the whole stored list; it is not merged with the old one.
     */
    public void savePendingInstallAppIds(Set<String> appIds) {
        db.put(KEY_PENDING_INSTALLS, new JSONArray(appIds).toString());
    }

    public void clearPendingInstallAppIds() {
        db.remove(KEY_PENDING_INSTALLS);
    }

    /** Records that the app was started now from a rewarding click. */
    public void saveRewardingClickApp(String appId, RewardingClickSource source) {
        // A second click of the same app from the same source overwrites the earlier time.
        db.put(PREFIX_CLICK + source + "." + appId, String.valueOf(System.currentTimeMillis()));
    }

    /** App id to click time (ms, as text). */
    public Map<String, String> loadRewardingClickApps(RewardingClickSource source) {
        return db.getAll(PREFIX_CLICK + source + ".");
    }

    public void removeRewardingClickApps(Collection<String> appIds, RewardingClickSource source) {
        for (String appId : appIds) {
            db.remove(PREFIX_CLICK + source + "." + appId);
        }
    }
}
