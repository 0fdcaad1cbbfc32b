/*
 * Stores string pairs in one SQLite table with columns k, v and h. h is the SHA-256 hex digest of
 * the secret, key and value joined by newlines. Reads compute the digest again, and rows that no
 * longer match are left out. All public methods synchronize on the instance, so different threads
 * do not interleave. Any schema version change drops the table and with it all stored state.
 */
package com.cybeto.sdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-value state of a worker. Each value is stored with a digest keyed by the secret; a value
 * whose digest does not match (changed outside the SDK) reads as absent.
 */
public class AbstractDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "state";
    private final String secret;

    public AbstractDatabase(Context context, String name, int version, String secret) {
        super(context, name, null, version);
        this.secret = secret;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (k TEXT PRIMARY KEY, v TEXT, h TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: every key is lost on a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized String get(String key) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"v", "h"}, "k = ?", new String[] {key}, null, null, null);
        try {
            // Null both when no row exists and when the digest does not match.
            return c.moveToFirst() && hash(key, c.getString(0)).equals(c.getString(1)) ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Values of all keys that start with the prefix, keyed by the rest of the key. */
    public synchronized Map<String, String> getAll(String prefix) {
        Map<String, String> res = new HashMap<String, String>();
        // Uses substr rather than LIKE, so "_" and "%" in the prefix match literally. Example:
        // prefix "p." and key "p.42" give the entry "42".
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"k", "v", "h"}, "substr(k, 1, ?) = ?",
                new String[] {String.valueOf(prefix.length()), prefix}, null, null, null);
        try {
            while (c.moveToNext()) {
                if (hash(c.getString(0), c.getString(1)).equals(c.getString(2))) {
                    res.put(c.getString(0).substring(prefix.length()), c.getString(1));
                }
            }
        } finally {
            c.close();
        }
        return res;
    }

    public synchronized void put(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        cv.put("h", hash(key, value));
        // A put on an existing key replaces the whole row, digest included.
        getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void remove(String key) {
        getWritableDatabase().delete(TABLE, "k = ?", new String[] {key});
    }

    private String hash(String key, String value) {
        try {
            // The newline separators keep field borders distinct. The result is 64 lowercase hex
            // characters.
            byte[] d = MessageDigest.getInstance("SHA-256").digest((secret + '\n' + key + '\n' + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // A missing digest algorithm becomes an unchecked exception for the caller.
            throw new IllegalStateException(e);
        }
    }
}
