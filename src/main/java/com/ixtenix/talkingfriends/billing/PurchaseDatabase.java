/*
 * Keeps purchase records in a SQLite database. The history table gets one row for every order. The
 * purchased table holds, for each product, how many history rows of that product are in the
 * PURCHASED state. The constructor creates the schema on first open and keeps one writable
 * connection until close. updatePurchase appends the history row, recounts, and then refreshes
 * that product's purchased row. The two query methods return cursors over a whole table, and the
 * caller owns and closes them.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;

/**
 * The purchase history (one row an order) and the purchased products with their count.
 */
public class PurchaseDatabase {

	private static final String DATABASE_NAME = "purchase.db";

	private final SQLiteOpenHelper helper;
	private final SQLiteDatabase db;

	public PurchaseDatabase(Context context) {
		// Schema version 1: onCreate runs only when the database file does not exist yet.
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE history (_id TEXT, productId TEXT, state INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
				db.execSQL("CREATE TABLE purchased (_id TEXT PRIMARY KEY, quantity INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Opened once in the constructor, on the calling thread, and shared by every method until
		// close().
		db = helper.getWritableDatabase();
	}

	public Cursor queryAllHistoryItems() {
		return db.query("history", null, null, null, null, null, null);
	}

	public Cursor queryAllPurchasedItems() {
		return db.query("purchased", null, null, null, null, null, null);
	}

	/** Adds the order to the history and returns how many times the product is now purchased. */
	public int updatePurchase(String orderId, String productId, PurchaseState state, long purchaseTime,
			String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("productId", productId);
		values.put("state", state.ordinal());
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		// The history table has no key, so a repeated order id adds another row and is counted
		// again below.
		db.insert("history", null, values);

		// Counts only PURCHASED rows of this product, whatever state was passed in. For example,
		// two PURCHASED orders plus one in another state give 2.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM history WHERE productId = ? AND state = ?",
				new String[] { productId, String.valueOf(PurchaseState.PURCHASED.ordinal()) });
		int quantity = 0;
		try {
			if (cursor.moveToFirst()) {
				quantity = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		// replace() is keyed on the productId primary key, so a newer count overwrites the old
		// one. With a count of 0 no row is written, and any existing row stays as it was.
		if (quantity > 0) {
			ContentValues purchased = new ContentValues();
			purchased.put("_id", productId);
			purchased.put("quantity", quantity);
			db.replace("purchased", null, purchased);
		}
		return quantity;
	}

	public void close() {
		helper.close();
	}
}
