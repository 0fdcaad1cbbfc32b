package com.cybeto.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

/** Stored state of a worker: at least its last configuration. */
public class AbstractStateStore {

    /**
     * Shares the key space with subclass keys in the same database, so no subclass may use
     * "config".
     */
    private static final String KEY_CONFIG = "config";

    protected final AbstractDatabase db;

    public AbstractStateStore(AbstractDatabase db) {
        this.db = db;
    }

    public void saveConfiguration(JSONObject configJ) {
        // Stored as JSON text and read back by loadConfiguration.
        db.put(KEY_CONFIG, configJ.toString());
    }

    /** The stored configuration, or null when none is stored. */
    public JSONObject loadConfiguration() throws JSONException {
        String s = db.get(KEY_CONFIG);
        // An altered value reads as null, the same as nothing stored.
        return s == null ? null : new JSONObject(s);
    }
}
