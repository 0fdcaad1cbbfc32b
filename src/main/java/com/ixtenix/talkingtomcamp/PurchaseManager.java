/*
 * Declares the purchase operations the game calls on the hosting activity: buying by id,
 * connection and billing checks, price lookups and updates, consuming, and restoring transactions.
 */
package com.ixtenix.talkingtomcamp;

import java.util.List;

/**
 * Interface to integrate Marmalade with TalkingFriends libO7.
 */

public interface PurchaseManager {

	boolean isBillingAvailable();

	boolean buy(String json);

	boolean buy(String json, String extraParamJson);

	boolean isConnected();

	void connect();

	String getPrice(String sku);

	void updatePrices(List<String> arrayOfSkusJson);

	void consume(String json);

	void restoreTransactions();

	void checkBillingSupported(List<String> skus);
}
