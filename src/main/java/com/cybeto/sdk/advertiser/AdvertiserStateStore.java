/*
 * Keeps a rejected flag and the rewarded session as JSON strings under their own keys, beside the
 * stored configuration, in the advertiser database.
 */
package com.cybeto.sdk.advertiser;

import com.cybeto.sdk.common.AbstractStateStore;

import org.json.JSONException;
import org.json.JSONObject;

/** Stored advertiser state: configuration, the rewarded session and the backend's rejection. */
public class AdvertiserStateStore extends AbstractStateStore {

    private static final String KEY_SESSION = "session";
    private static final String KEY_REJECTED = "rejected";

    public AdvertiserStateStore(AdvertiserDatabase db) {
        super(db);
    }

    public boolean loadRejectedStatus() {
        // An absent or mismatched value reads as null, which parseBoolean turns into false.
        return Boolean.parseBoolean(db.get(KEY_REJECTED));
    }

    public void saveRejectedStatus(boolean rejected) {
        db.put(KEY_REJECTED, String.valueOf(rejected));
    }

    /** The stored session, or null. */
    public RewardedSession loadSession() throws JSONException {
        String s = db.get(KEY_SESSION);
        // A stored value that is not valid JSON throws JSONException.
        return s == null ? null : RewardedSession.fromJson(new JSONObject(s));
    }

    public void saveSession(RewardedSession session) throws JSONException {
        db.put(KEY_SESSION, session.toJson().toString());
    }
}
