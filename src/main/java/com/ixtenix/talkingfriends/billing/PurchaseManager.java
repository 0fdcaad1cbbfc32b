/*
 * Declares the store-billing contract a purchase backend implements, along with a PurchaseState
 * mapping from integers and a Util class shared by implementations. Util classifies product ids by
 * substring and posts signed purchase actions (verify, cancel subscription, subscription status)
 * to a receipts server, trying up to three times. After verification it posts the results to the
 * main thread as EventBus events. It also shows and hides one full-screen progress dialog, held in
 * a static field so hideProgressBar reaches the dialog that showProgressBar created last; both do
 * their work on the activity's UI thread.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface PurchaseManager {

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		ERROR;

		/**
		 * Maps an ordinal back to a state: 0 gives PURCHASED and 2 gives ERROR, while any
		 * out-of-range value such as -1 or 3 falls back to CANCELED.
		 */
		public static PurchaseState valueOf(int value) {
			PurchaseState[] vals = values();
			if (value >= 0 && value < vals.length)
				return vals[value];

			return CANCELED;
		}
	}

	void checkBillingSupported(List<String> list);
	
	boolean isBillingAvailable();

	String getStoreName();

	boolean buy(String item);

	boolean buy(String item, String developerPayload);

	void updatePrices(List<String> prices);

	String getPrice(String item);

	Pair<Float, String> getPricePair(String item);

	void consumeDebug();

	void consume(String token);

	List<PurchaseStateChangeData> readAllOrders();

	Set<String> getBoughtIapIds();

	void cancelSubscriptions(List<String> skus);

	boolean quitWithCustomAd();

	class Util {

		private static final String TAG = PurchaseManager.class.getSimpleName();

		private static final String VERIFY_IAP_URL = "https://apps.vendor.example/rest/receipts/v2/users";
		private static final String CANCEL_SUBSCRIPTION_URL = "https://apps.vendor.example/rest/receipts/v2/users/subscriptions/cancel";
		private static final String SUBSCRIPTION_INFO_URL = "https://apps.vendor.example/rest/receipts/v2/users/subscriptions/status";

		/**
		 * Once disableVerifyIap sets this, nothing here clears it, and verifyIap then skips the
		 * network and fires no events.
		 */
		private static boolean disableVerifyIap = false;

		/**
		 * A product is consumable unless it is a subscription or its id contains one of the listed
		 * markers. Matching is case-sensitive and a null id throws. "unlimited" blocks only ids
		 * without an underscore, so "unlimited" is not consumable while "unlimited_gems" can be.
		 */
		public static boolean isConsumable(String productId) {
			return !isSubscription(productId)
					&& !(productId.contains("infinite"))
					&& !(productId.contains("unlock"))
					&& !(productId.contains("upgrade"))
					&& !(productId.contains("character"))
					&& !(productId.contains("double"))
					&& !(productId.contains("puzzles"))
					&& !(productId.contains("unlimited") && !(productId.contains("_")))
					&& !(productId.contains("build"))
					&& !(productId.contains("removeads"));
		}

		/**
		 * True when "subscription" appears anywhere in the id, e.g. "monthly_subscription".
		 */
		public static boolean isSubscription(String productId) {
			if (productId.contains("subscription"))
				return true;

			return false;
		}
		
		/**
		 * Builds the request URL and JSON body, then posts them. The Response holds the last
		 * parsed body and code, or a null body with code -1 if every try failed.
		 */
		@SuppressWarnings("deprecation")
		private static Response postIapAction(Context context, String urlString, String userKey,
				String itemId, String transactionId, Pair<Float, String> price) {
			final String aId = context.getPackageName();
			final long timestamp = System.currentTimeMillis();
			// The signature covers the user key and this timestamp. The same value is sent as t
			// and in the body, so all three must come from this one reading.
			final String sha1 = com.ixtenix.funnetworks.util.Util
					.SHA1(userKey + timestamp + "SIGNATURE_SALT_PLACEHOLDER");
			if (FunNetworks.useDevelServer()) {
				urlString = FunNetworks.devMarkerReplaceUrl(urlString);
			}
			
			// Query values: p is the grid prefix after its last slash (x/y/z gives z), and tZO is
			// the raw zone offset in whole seconds (3600000 ms becomes 3600); getRawOffset leaves
			// out daylight saving.
			urlString += "?aId=" + aId + "&u=" + URLEncoder.encode(userKey) + "&s=" + sha1
					+ "&t=" + timestamp + "&aV="
					+ URLEncoder.encode(com.ixtenix.funnetworks.util.Util.getVersionName(context)) + "&lV="
					+ FunNetworks.LIBRARY_VERSION + "&p="
					+ FunNetworks.getGridURLPrefix().substring(FunNetworks.getGridURLPrefix().lastIndexOf("/") + 1) + "&tZO="
					+ TimeZone.getDefault().getRawOffset() / 1000 + "&lC="
					+ com.ixtenix.funnetworks.util.Util.getO7LanguageCodeParam();
			
			urlString = FunNetworks.replaceApps2Maybe(urlString, context);

			Logger.debug(TAG, "postIapActionResponse url changed: " + urlString);

			Map<String, String> header = new TreeMap<String, String>();
			header.put("Content-Type", "application/json");

			JSONObject body = new JSONObject();
			try {
				body.put("id", transactionId);
				body.put("appId", aId);
				body.put("productId", itemId);
				body.put("timestamp", timestamp);
				// Price fields are added only when a price pair is given, and the amount is sent
				// as a string.
				if (price != null) {
					body.put("currency", price.second);
					body.put("price", price.first.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Logger.debug(TAG, "postIapActionResponse url: " + urlString + " - body: " + body.toString());

			int retries = 0;
			int code = -1;
			JSONObject postIapActionResponse = null;
			// Retries while no code has been read (-1) or the server answered 503, for at most
			// three tries; for example, an exception, then 503, then 200 stops after the third.
			// Any other code, such as 500, ends the loop at once.
			while ((code == -1 || code == HttpURLConnection.HTTP_UNAVAILABLE)
					&& retries < 3) {
				++retries;
				Logger.debug(TAG, "postIapActionResponse try #" + retries);
				try {
					postIapActionResponse = RESTClient.getJSONObject(urlString,
							body.toString(), RESTClient.RequestType.POST,
							FunNetworks.getUserAgent(), new StringBuilder(),
							false, header);
					// If the response is null or lacks responseCode, the exception is caught below
					// and code stays -1, so the loop tries again.
					code = postIapActionResponse.getInt("responseCode");
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			Logger.debug(TAG, "postIapActionResponse response: " + postIapActionResponse);
			return new Response(postIapActionResponse, code);
		}

		/**
		 * Only 200 and 400 answers fire events. A 400 still reports verification data if its body
		 * parses, while -1, 503 or any other code returns silently.
		 */
		public static Response verifyIap(Context context, final EventBus eventBus,
				String userKey, final String itemId, String transactionId,
				Pair<Float, String> price) {

			Response verifyIapResponse;
			if (disableVerifyIap)
				verifyIapResponse = Response.empty(HttpURLConnection.HTTP_OK);
			else {
				verifyIapResponse = postIapAction(context, VERIFY_IAP_URL, userKey, itemId, transactionId, price);
	
				if (verifyIapResponse.getCode() == HttpURLConnection.HTTP_OK
						|| verifyIapResponse.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
					final int responseCode = verifyIapResponse.getCode();
					final VerificationData verificationData = VerificationData
							.parseVerificationResponse(verifyIapResponse.getBody());
					// Values are copied into finals for the Runnable. Event -203 carries whether
					// the code was 200, -204 carries the item id only on 200, and -208 carries the
					// parsed data only when parsing succeeded.
					com.ixtenix.funnetworks.util.Util.postOnMainThread(new Runnable() {
						public void run() {
							eventBus.fireEvent(
									-203,
									Boolean.valueOf(responseCode == HttpURLConnection.HTTP_OK));
							
							if (responseCode == HttpURLConnection.HTTP_OK) {
								eventBus.fireEvent(-204, itemId);
							}
							
							if (verificationData != null) {
								eventBus.fireEvent(
										-208,
										verificationData);
							}
						}
					});
				}
			}
			return verifyIapResponse;
		}

		/**
		 * Sends the same signed request as verifyIap to the cancel address; the result is returned
		 * without firing any events.
		 */
		public static Response cancelSubscription(Context context,
				String userKey, String itemId, String transactionId,
				Pair<Float, String> price) {

			return postIapAction(context, CANCEL_SUBSCRIPTION_URL, userKey, itemId, transactionId, price);
		}

		/**
		 * Sends the same signed request to the status address and returns the raw Response, with
		 * no events fired.
		 */
		public static Response getSubscriptionInfo(Context context,
				String userKey, String itemId, String transactionId, Pair<Float, String> price) {
			
			return postIapAction(context, SUBSCRIPTION_INFO_URL, userKey, itemId, transactionId, price);
		}

		public static void disableVerifyIap() {
			disableVerifyIap = true;
		}

		private static Dialog progress;

		/**
		 * Dismisses any dialog still held before creating a new one, so only the latest is
		 * tracked. requestWindowFeature must come before setContentView, and an exception from
		 * show is swallowed, leaving the dialog in the field.
		 */
		public static void showProgressBar(final Activity activity) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (progress != null) {
						progress.dismiss();
					}
					
					progress = new ImmersiveDialog(activity);
					progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					ProgressBar progressBar = new ProgressBar(activity, null,
							android.R.attr.progressBarStyleLarge);
					progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progress.setContentView(progressBar);
					progress.setOwnerActivity(activity);
					try {
						progress.show();
					} catch (Exception e) {
					}
				}
			});
		}

		/**
		 * Dismisses the held dialog without clearing the field, so a later call dismisses the same
		 * dialog again; exceptions from dismiss are ignored.
		 */
		public static void hideProgressBar(final Activity activity) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (progress != null) {
						try {
							progress.dismiss();
						} catch (Exception e) {
						}
					}
				}
			});
		}
	}
}
