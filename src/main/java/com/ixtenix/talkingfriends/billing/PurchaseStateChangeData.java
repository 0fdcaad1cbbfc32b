/*
 * Immutable record of one order's state change: product, order id, state, quantity, time, payload
 * and whether it only came from a restore. All fields are set once in the constructor and read
 * through getters. getItemId returns the product id.
 */
package com.ixtenix.talkingfriends.billing;

import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;

/**
 * One purchase state change, handed to the listeners of event -202.
 */
public class PurchaseStateChangeData {

	private final String orderId;
	private final PurchaseState purchaseState;
	private final String productId;
	private final int quantity;
	private final long purchaseTime;
	private final String developerPayload;
	/**
	 * True when the change came from restoring earlier purchases rather than from a new buy.
	 */
	private final boolean justRestore;

	public PurchaseStateChangeData(String orderId, PurchaseState purchaseState, String productId,
			int quantity, long purchaseTime, String developerPayload, boolean justRestore) {
		this.orderId = orderId;
		this.purchaseState = purchaseState;
		this.productId = productId;
		this.quantity = quantity;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
		this.justRestore = justRestore;
	}

	public String getItemId() {
		return productId;
	}

	public PurchaseState getPurchaseState() {
		return purchaseState;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public boolean getJustRestore() {
		return justRestore;
	}

	/** The store's token; this data carries none. */
	public String getPurchaseToken() {
		return null;
	}
}
