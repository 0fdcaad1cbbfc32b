/*
 * Exercises the billing calls the game makes through NativeLib, plus the Bradedex compensation and
 * exit calls, reading results as events sent under native_NativeLib_IAP_SendEventToApp. Before
 * each test, start resets the signed-in account and the compensation flag, starts the game and
 * clears recorded native calls, so each test sees only its own events. signInAndOwn delivers a
 * sign-in result and installs a generated RSA public key as PAY_PUBLIC. It also registers a
 * purchase signed with the matching private key, so the signature check passes only for data the
 * test signed. reset clears that key and the backend property after each test.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.huawei.hms.iap.Iap;
import com.ideaworks3d.marmalade.GameRunner;
import com.ideaworks3d.marmalade.ShadowNativeLib;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.LimitUtils;
import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.billing.impl.HuaweiAuthHuaweiId;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingtomcamp.Main;
import com.ixtenix.talkingtomcamp.billing.NativeBillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Billing as the game reaches it through NativeLib; the Huawei IAP stand-in pays only for a test's own account and key. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String IAP = "native_NativeLib_IAP_SendEventToApp";
	/**
	 * Static and made once, so every test signs with the same key pair; PAY_PUBLIC must still be
	 * set from it in each test that needs the check to pass.
	 */
	private static KeyPair testKey;
	private Activity activity;

	@Before
	public void start() throws Exception {
		HuaweiAuthHuaweiId.setAuthHuaweiId(null);
		Main.isFirstCompensation = true;
		activity = GameRunner.start();
		ShadowNativeLib.calls.clear();
	}

	@After
	public void reset() {
		Main.mPurchaseManagerImpl.preferences.PAY_PUBLIC = null;
		System.clearProperty(FunNetworks.BACKEND_URL_PROPERTY);
	}

	private static Object call(String line) throws Exception {
		return GameRunner.call(line);
	}

	private static List<Object> events(int id) {
		return ShadowNativeLib.events(IAP, id);
	}

	private static String sign(String data) throws Exception {
		// RSA key generation is slow, so it is done lazily on the first signing.
		if (testKey == null) {
			testKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		Signature s = Signature.getInstance("SHA256WithRSA");
		s.initSign(testKey.getPrivate());
		s.update(data.getBytes("UTF-8"));
		// NO_WRAP keeps line breaks out of the Base64 signature.
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	/** The test's own account (a sign-in result, request 3000), key and paid, unconsumed purchase; an adult player. */
	private String signInAndOwn(String productId, String token) throws Exception {
		call("libO7_Init false false 0 \"\" \"\"");
		// Init runs first, then the sign-in result arrives as an activity result for request 3000.
		shadowOf(activity).callOnActivityResult(3000, Activity.RESULT_OK,
				new Intent().putExtra("HUAWEIID_SIGNIN_RESULT", "{\"statusCode\":0}"));
		// Called only so that testKey exists before its public half is read.
		sign("");
		Main.mPurchaseManagerImpl.preferences.PAY_PUBLIC = Base64.encodeToString(testKey.getPublic().getEncoded(), Base64.NO_WRAP);
		// A verified age of 20 keeps the minor payment limits out of the way.
		LimitUtils.getInstance().getSP().edit().putBoolean("verify", true).putInt("age", 20).commit();
		String data = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}";
		// Registered as owned and signed with the test key, so a buy or a store query finds it.
		Iap.addOwnedPurchase(data, sign(data));
		return data;
	}

	private static void idleUntil(int event, int count) throws Exception {
		// Waits on a count rather than on any event, so callers say how many events of that id
		// they need.
		GameRunner.await("the game got event " + event + " fewer than " + count + " times", () -> events(event).size() >= count);
	}

	@Test
	public void connectReportsConnectedOnceLibO7IsInited() throws Exception {
		call("NativeLib_IAP_Connect");
		// Connect before init sends nothing; the init then reports the connection as event 36.
		assertTrue(events(36).isEmpty());
		call("libO7_Init false false 0 \"\" \"\"");
		assertEquals(1, call("NativeLib_IAP_IsConnected"));
		assertEquals("connected", events(36).get(0));
	}

	@Test
	public void updatePricesSendsTheGridProductsWithNamesAndPricesFromIapCfg() throws Exception {
		call("libO7_Init false false 0 \"\" \"\"");
		// With isInit cleared and gridIAP empty, UpdatePrices sends no event; after
		// initWithGridIAP it sends one, for gems_6 only.
		NativeBillingClient.isInit = false;
		NativeBillingClient.gridIAP.clear();
		call("NativeLib_IAP_UpdatePrices \"\"");
		assertTrue(events(37).isEmpty());

		NativeBillingClient.initWithGridIAP(new JSONArray("[{\"id\":\"gems_6\"},{\"id\":\"not_in_iap_cfg\"}]"));
		call("NativeLib_IAP_UpdatePrices \"\"");
		assertEquals(1, events(37).size());
		JSONObject info = new JSONObject((String) events(37).get(0));
		assertEquals("gems_6", info.getString("productID"));
		assertEquals("60钻石", info.getString("title"));
		assertEquals("¥6元", info.getString("price"));
	}

	@Test
	public void buyWithoutSignInIsCancelled() throws Exception {
		call("libO7_Init false false 0 \"\" \"\"");
		call("NativeLib_IAP_Buy gems_6");
		// Without a signed-in account the buy fails with event 39 carrying errorCode 6, and no
		// receipt event 38 follows.
		JSONObject error = new JSONObject((String) events(39).get(0));
		assertEquals("gems_6", error.getString("productId"));
		assertEquals(6, error.getInt("errorCode"));
		assertTrue(events(38).isEmpty());
	}

	@Test
	public void paidPurchaseIsDeliveredSavedAndCountedForTheMonth() throws Exception {
		signInAndOwn("gems_30", "t-paid");
		call("NativeLib_IAP_Buy gems_30");
		idleUntil(38, 1);
		JSONObject receipt = new JSONObject((String) events(38).get(0));
		assertEquals("gems_30", receipt.getString("productId"));
		// isRetry 0 marks a first delivery; the order resent in the compensation test carries 1.
		assertEquals(0, receipt.getInt("isRetry"));
		assertTrue(receipt.getString("transactionID").startsWith("gems_30_"));

		// 100 means a saved order waits to be compensated, and -100 means none, as the
		// compensation test shows both ways.
		assertEquals(100, call("NativeLib_BradedexCall IsCompensation IsCompensation"));
		PurchaseStateChangeData order = Main.mPurchaseManagerImpl.readAllOrders().get(0);
		assertEquals("gems_30", order.getItemId());
		assertEquals(PurchaseState.PURCHASED, order.getPurchaseState());
		// The monthly total changes asynchronously, so the test waits for any change before
		// checking that it equals the 30 of gems_30.
		GameRunner.await("the month's total stayed 0", () -> LimitUtils.getInstance().getSP().getInt("mothTotalMoney", 0) != 0);
		assertEquals(30, LimitUtils.getInstance().getSP().getInt("mothTotalMoney", 0));
	}

	@Test
	public void minorOverTheLimitGetsTheTipAndACancel() throws Exception {
		call("libO7_Init false false 0 \"\" \"\"");
		// An empty account object counts as signed in, so the buy reaches the age check; age 12
		// buying gems_98 gets the tip and error event 39.
		HuaweiAuthHuaweiId.setAuthHuaweiId(new com.huawei.hms.support.hwid.result.AuthHuaweiId());
		LimitUtils.getInstance().getSP().edit().putBoolean("verify", true).putInt("age", 12).commit();
		call("NativeLib_IAP_Buy gems_98");
		assertEquals("TipsActivity", GameRunner.top().getClass().getSimpleName());
		assertEquals("gems_98", new JSONObject((String) events(39).get(0)).getString("productId"));
	}

	@Test
	public void restoreReportsCompleteAndConsumeSendsNothing() throws Exception {
		call("NativeLib_IAP_RestoreTransactions");
		call("NativeLib_IAP_ConsumeProduct \"{}\"");
		// Restore sends event 51 with an empty string, and consume sends no event 50.
		assertEquals("", events(51).get(0));
		assertTrue(events(50).isEmpty());
	}

	@Test
	public void lostOrdersAreCompensatedOnceAndTheSavedOrderIsResent() throws Exception {
		// No order is saved before sign-in.
		assertEquals(-100, call("NativeLib_BradedexCall IsCompensation IsCompensation"));
		signInAndOwn("gems_6", "t-lost1");
		call("NativeLib_BradedexCall Compensation Compensation");
		// The 10 s idle runs the delayed main-looper work that follows the compensation query.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		idleUntil(38, 1);
		assertEquals("gems_6", new JSONObject((String) events(38).get(0)).getString("productId"));

		// only the first Compensation call queries the store: this lost order waits for the next buy
		String data = "{\"productId\":\"gems_30\",\"purchaseToken\":\"t-lost2\",\"purchaseState\":0}";
		Iap.addOwnedPurchase(data, sign(data));
		ShadowNativeLib.calls.clear();
		call("NativeLib_BradedexCall Compensation Compensation");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		GameRunner.idle();
		assertTrue(events(38).isEmpty());
		call("NativeLib_IAP_Buy gems_30");
		idleUntil(38, 1);
		assertEquals("gems_30", new JSONObject((String) events(38).get(0)).getString("productId"));

		ShadowNativeLib.calls.clear();
		assertEquals(100, call("NativeLib_BradedexCall IsCompensation IsCompensation"));
		call("NativeLib_BradedexCall CompensationOrders CompensationOrders");
		JSONObject resent = new JSONObject((String) events(38).get(0));
		assertEquals("gems_30", resent.getString("productId"));
		assertEquals(1, resent.getInt("isRetry"));
		// Deleting the saved order brings IsCompensation back to -100.
		call("NativeLib_BradedexCall DeleteOrder DeleteOrder");
		assertEquals(-100, call("NativeLib_BradedexCall IsCompensation IsCompensation"));
	}

	@Test
	public void secondExitPressWithinTwoSecondsEndsTheProcess() throws Exception {
		ShadowProcess.clearKilledProcesses();
		// The first press only shows a toast; no time passes before the second call, so it falls
		// inside the two seconds.
		call("NativeLib_BradedexCall onExit onExit");
		assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		call("NativeLib_BradedexCall onExit onExit");
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void receiptsArePostedToTheBackendSettingAndFireTheirEvents() throws Exception {
		MockWebServer server = new MockWebServer();
		// Every queued response has the same body; five cover the two receipt posts and the app's
		// other requests, which take responses in arrival order.
		String body = "{\"rVD\":{\"pI\":{\"mSIRA\":30,\"mSIAAs\":36}}}";
		for (int i = 0; i < 5; i++) {
			server.enqueue(new MockResponse().setBody(body));
		}
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, server.url("/").toString());
		// Concurrent because the listener may be called on a thread other than the test's.
		final Map<Integer, Object> fired = new ConcurrentHashMap<Integer, Object>();
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(int eventId, Object data) {
				fired.put(eventId, data);
			}
		};
		for (int id : new int[] { -203, -204, -208 }) {
			EventBus.getInstance().addListener(id, listener);
		}
		try {
			signInAndOwn("gems_30", "t-receipt");
			call("NativeLib_IAP_Buy gems_30");
			// the statistic report and the receipt verification (the app's other requests aside)
			String bodies = "";
			// Requests to other paths are skipped; the loop ends after two receipt posts or fails
			// after 10 s without any request.
			for (int receipts = 0; receipts < 2; ) {
				RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
				if (request == null) fail("only " + receipts + " receipt requests within 10 s");
				if (request.getPath().startsWith("/rest/receipts/v2/users?aId=com.ixtenix.talkingtomcamp")) {
					bodies += request.getBody().readUtf8();
					receipts++;
				}
			}
			GameRunner.await("receipt events fired: " + fired.keySet(), () -> fired.size() >= 3);
			assertTrue(bodies.contains("\"pS\":\"VALID\""));
			assertTrue(bodies.contains("\"productId\":\"gems_30\""));
			assertEquals(Boolean.TRUE, fired.get(-203));
			assertEquals("gems_30", fired.get(-204));
			// 36 is mSIAAs from the response body, read back as the money spent in all apps.
			assertEquals(36.0, ((com.ixtenix.talkingfriends.billing.VerificationData) fired.get(-208)).getMoneySpentInAllApps(), 0);
		} finally {
			// In finally, so the server stops even when an assertion fails.
			GameRunner.shutdown(server);
		}
	}

	@Test
	public void paidDataFailsTheSignatureCheckWithoutTheShippedKey() throws Exception {
		// Null here because reset clears the key after each test.
		assertNull(Main.mPurchaseManagerImpl.preferences.PAY_PUBLIC);
		call("libO7_Init false false 0 \"\" \"\"");
		call("NativeLib_IAP_Buy gems_6");
		ShadowNativeLib.calls.clear();
		String data = "{\"productId\":\"gems_6\",\"purchaseToken\":\"t-nokey\",\"purchaseState\":0}";
		String signature = sign(data);
		// the pay screen's result (request 4001) carries data signed by a key the app does not ship
		shadowOf(activity).callOnActivityResult(4001, Activity.RESULT_OK, new Intent().putExtra("returnCode", 0)
				.putExtra("inAppPurchaseData", data).putExtra("inAppDataSignature", signature));
		GameRunner.idle();
		assertTrue(events(38).isEmpty());
		assertFalse(events(39).isEmpty());
	}

	@Test
	public void paymentLimitsForMinorsFollowTheTable() {
		// age (-1: not verified), this month's total, the charge, allowed
		int[][] table = {
				{ -1, 0, 6, 0 }, { 7, 0, 6, 0 },
				{ 8, 0, 50, 1 }, { 8, 0, 51, 0 }, { 15, 150, 50, 1 }, { 15, 151, 50, 0 },
				{ 16, 0, 100, 1 }, { 16, 0, 101, 0 }, { 17, 300, 100, 1 }, { 17, 301, 100, 0 },
				{ 18, 100000, 648, 1 } };
		for (int[] row : table) {
			// Each row overwrites verify, age and mothTotalMoney before allowToCharge reads them.
			// The edges shown are that ages 8 and 15 may pay 50 a charge up to 200 a month (150 +
			// 50 passes, 151 + 50 fails), and ages 16 and 17 may pay 100 a charge up to 400 a
			// month (300 + 100).
			LimitUtils.getInstance().getSP().edit().putBoolean("verify", row[0] >= 0).putInt("age", row[0])
					.putInt("mothTotalMoney", row[1]).commit();
			assertEquals("row " + java.util.Arrays.toString(row), row[3] == 1, LimitUtils.getInstance().allowToCharge(row[2]));
		}
	}
}
