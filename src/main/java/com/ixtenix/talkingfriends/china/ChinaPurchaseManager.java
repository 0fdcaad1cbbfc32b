/*
 * Keeps the in-app purchase state for the China store builds and ties it to the app's event bus.
 * The constructor loads the price table from IAPSample, reads already-bought ids from
 * PurchaseDatabase and registers for every event id that onEvent handles. buy() records the
 * pending iap id in lastTransaction_iapId, sets isPayState and makes a fresh order id.
 * purchaseStateChange() clears isPayState, stores purchases in the database under that order id
 * and fires -202. onEvent() handles -202 with analytics, backend reporting, a monthly spending
 * total and background verification, so buy() should run before purchaseStateChange() for an order
 * id to exist.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Log;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.LimitUtils;
import com.ixtenix.talkingfriends.billing.BillingConfigurator;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.billing.impl.BillingPreferences;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * ChinaPurchaseManager 类说明
 * 
 * 购买流程
 */

public abstract class ChinaPurchaseManager implements PurchaseManager, EventListener {
	
	private static final String TAG = ChinaPurchaseManager.class.getName();
	
	/**
	 * Static but not final, so a subclass can reassign it; getPrice appends it to the configured
	 * price.
	 */
	protected static String CURRENCY = "元";
	protected static String ANALYTICS_BILLING_PARAM_KEY = "china_unnamed";
	private String accountId = "";
	
	protected String gameName = "holy_shit!";
	protected final Activity activity;
	protected final EventBus eventBus;
	/**
	 * Filled once from the database in the constructor and grown by purchaseStateChange;
	 * getBoughtIapIds hands out this same set.
	 */
	protected final Set<String> boughtIapIds;
	private String gameKey;
	private String channelKey;

	protected BillingPreferences preferences;
	protected boolean isBillingInitialized = false;
	private boolean doStatistcs = true;
	/**
	 * Maps an iap id to its config fields, read as "price" and "name" here; the map is empty when
	 * the asset cannot be read or parsed.
	 */
	protected Map<String, Map<String, String>> priceList;
	protected String lastTransaction_iapId = "";

	protected boolean isPayAvailable = true;
	/**
	 * True from buy() until purchaseStateChange(); if it is still true when the ON_RESTART case
	 * runs, the pending purchase is reported as canceled.
	 */
	public boolean isPayState = false;
	
	/**
	 * Stays null until the first buy(), so getOrderID() logs an error when a state change comes
	 * before any buy.
	 */
	private String OrderID = null;
	
	private static final String PAY_REQUEST = "Reques";
	private static final String PAY_SUCCESS = "Success";
	private static final String PAY_FAIL = "Fail";
	private static final String PAY_CANCEL = "Cancel";
	
	public ChinaPurchaseManager(final Activity activity, EventBus eventBus) {
		Log.d(TAG, "China Common PurchaseManager constructor");
		this.activity = activity;
		this.eventBus = eventBus;
		
		this.gameKey = KeyHouse.getGameKey(activity);
		this.channelKey = KeyHouse.getStoreKey();
		
		preferences = BillingConfigurator.setUpBillingPreferences(activity,
				BillingPreferences.class);
		priceList = IAPSample.getPriceList(activity); 
		boughtIapIds = readPurchasedItems();

		// Every id registered here has its own case in onEvent, whose default throws
		// IllegalStateException, so an id added here needs a matching case.
		eventBus.addListener(-10, this);
		eventBus.addListener(-1, this);
		eventBus.addListener(-2, this);
		eventBus.addListener(-6, this);
		eventBus.addListener(-202, this);
		eventBus.addListener(-200, this);
		eventBus.addListener(-3, this);
		eventBus.addListener(-4, this);
		eventBus.addListener(-12, this);
		eventBus.addListener(-13, this);
		eventBus.addListener(-9, this);
		eventBus.addListener(-50, this);
		
		// The label set directly in the manifest wins; otherwise the package manager resolves the
		// label, which may come from a string resource.
		if (activity.getApplicationInfo().nonLocalizedLabel != null) {
			gameName = activity.getApplicationInfo().nonLocalizedLabel.toString();
		} else {
			gameName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
		}
		
			/* For the statistics */
			BradedexUserCenter.Init(activity);
		this.doStatistcs = true;
	}
	
	@Override
	public void onEvent(int eventId, Object eventData) {
		switch (eventId) {
		case -1200: 

			break;
		case -50:
			
			break;
		case -1:
			Log.d(TAG, "China Common PurchaseManager ON_RESUME");
				BradedexUserCenter.onResume();
			break;
		case -2:
			Log.d(TAG, "China Common PurchaseManager ON_PAUSE");
				BradedexUserCenter.onPause();
			break;
		case -6:
			Log.d(TAG, "China Common PurchaseManager ON_DESTROY");
			BradedexUserCenter.onDestroy();
			break;
		case -4:
			Log.d(TAG, "China Common PurchaseManager ON_STOP");
				BradedexUserCenter.onStop();
			break;
		case -200:
			// 记录计费已激活
			SharedPreferences settings = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// The flag is written only on its first change to true; commit() writes it
			// synchronously before the handler returns.
			if (!settings.getBoolean("iape", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("iape", true);
				editor.commit();
			}
			break;
		case -3:
			Log.d(TAG, "China Common PurchaseManager ON_START");
			
			break;
		case -202:
			
			final PurchaseStateChangeData data = (PurchaseStateChangeData) eventData;
			final String itemId = data.getItemId();

			Log.i(TAG, "Event BILLING_PURCHASE_STATE_CHANGE handle, iap item ID is: " + itemId);
			switch (data.getPurchaseState()) {
			case PURCHASED:		
				// Restored purchases skip every step below, so analytics, reporting, the monthly
				// total and verification happen once per real purchase.
				if (data.getJustRestore() != true) {
					Analytics.logEvent("InAppPurchaseCompleted", ANALYTICS_BILLING_PARAM_KEY, itemId);
					
					if (doStatistcs) {
						// When doStatistcs is true, listeners for -205 get this item's JSON twice,
						// once from reportToO7Backend and once from fireEvent below.
						reportToO7Backend(data, PurchaseManager.PurchaseState.PURCHASED);
					}
					
					BradedexUserCenter.PayState(PAY_SUCCESS, data.getItemId(),  getAmount(itemId) , data.getOrderId() , ANALYTICS_BILLING_PARAM_KEY); 

					JsonObject o = new JsonObject();
					o.addProperty("orderId", data.getOrderId());
					o.addProperty("packageName", activity.getPackageName());
					o.addProperty("productId", itemId);
					if (data.getPurchaseToken() != null) {
						o.addProperty("token", data.getPurchaseToken());
					}					

					// Charges the price of lastTransaction_iapId, not of itemId, to the monthly
					// total, so it relies on the two matching.
					purchaseSuccess();
					
					fireEvent(-205, 
							new Pair<String, String>(itemId, o.toString()));
					
					// Verification runs on its own thread and is not awaited, so the event handler
					// returns at once.
					new Thread() {
						@Override
						public void run() {
							PurchaseManager.Util.verifyIap(activity, eventBus,
									FunNetworks.getUDID(), itemId, 
									data.getPurchaseToken(), getPricePair(itemId));
						}
					}.start();
				
				}
				break;
			case ERROR: 
				if (doStatistcs) {
					reportToO7Backend(data, PurchaseManager.PurchaseState.ERROR);
				}
				
				BradedexUserCenter.PayState(PAY_FAIL, data.getItemId(),  getAmount(itemId) , data.getOrderId() , ANALYTICS_BILLING_PARAM_KEY );
				break;
				
			case CANCELED:
				Analytics.logEvent("InAppPurchaseCanceled", ANALYTICS_BILLING_PARAM_KEY, itemId);
				if (doStatistcs) {
					reportToO7Backend(data, PurchaseManager.PurchaseState.CANCELED);
				}
				
				BradedexUserCenter.PayState(PAY_CANCEL, data.getItemId(),  getAmount(itemId) ,data.getOrderId() , ANALYTICS_BILLING_PARAM_KEY );
				break;
				
			default:
				break;
			}	
			break;
			
			
		case -13:
			break;
			
		case -12:
			Log.d(TAG, "China Common PurchaseManager ON_RESTART");
				BradedexUserCenter.onRestart();
			
			// Waits 2000 ms, then checks isPayState again on the UI thread, so a real result that
			// arrives during the wait wins over the canceled state sent here. Any exception in the
			// wait, interruption included, is dropped without a log.
			if(isPayState) {
				new Thread(new Runnable() {
					public void run(){
						try{
							Thread.sleep(2000);
							activity.runOnUiThread(new Runnable() {
		
								@Override
								public void run() {
									if (isPayState) {
										isPayState = false;
										purchaseStateChange(PurchaseManager.PurchaseState.CANCELED, lastTransaction_iapId);
									}
								}
							});
						}
						catch(Exception ex){
						}
					}
				}).start();
			}
			
			break;
			
		case -10:
				quitWithCustomAd();

			break;
			
		case -9:
			
			break;
			
		default:
			throw new IllegalStateException("Unknown eventId=" + eventId);
		}
	}

	@Override
	public boolean isBillingAvailable(){
		return true;
	}

	@Override
	public List<PurchaseStateChangeData> readAllOrders() {
		Log.d(TAG, "readAllOrders");
		// Locking the PurchaseDatabase class object keeps the database reads and writes in this
		// class from overlapping.
		synchronized (PurchaseDatabase.class) {
			final PurchaseDatabase purchaseDatabase = new PurchaseDatabase(activity);
			try {
				final Cursor cursor = purchaseDatabase.queryAllHistoryItems();
				final List<PurchaseStateChangeData> orders = new LinkedList<PurchaseStateChangeData>();
				if (null != cursor) {
					try {

						final int colIndexOrderId = cursor.getColumnIndexOrThrow("_id");
						final int colIndexProductId = cursor.getColumnIndexOrThrow("productId");
						final int colIndexState = cursor.getColumnIndexOrThrow("state");
						final int colIndexPurchaseTime = cursor.getColumnIndexOrThrow("purchaseTime");
						final int colIndexDeveloperPayload = cursor.getColumnIndexOrThrow("developerPayload");

						String orderId;
						String productId;
						PurchaseState state;
						long purchaseTime;
						String developerPayload;
						PurchaseStateChangeData pscd;

						while (cursor.moveToNext()) {
							orderId = cursor.getString(colIndexOrderId);
							productId = cursor.getString(colIndexProductId);
							// The stored int is turned back into the enum through
							// PurchaseState.valueOf(int).
							state = PurchaseState.valueOf(cursor.getInt(colIndexState));
							purchaseTime = cursor.getLong(colIndexPurchaseTime);
							developerPayload = cursor.getString(colIndexDeveloperPayload);
							pscd = new PurchaseStateChangeData(
										orderId,
										state,
										productId,
										colIndexDeveloperPayload,
										purchaseTime,
										developerPayload,
										false
									);
							orders.add(pscd);
						}

					} finally {
						cursor.close();
					}
				}
				// Returns an empty list when the query gives no cursor; the database is closed in
				// every case by the outer finally.
				return orders;
			} finally {
				purchaseDatabase.close();
			}
		}
	}
	
	@Override
	public Set<String> getBoughtIapIds() {
		return boughtIapIds;
	}
	@Override
	public void checkBillingSupported( List<String> iapIdList ) {
		// The id list is not used; -200 is posted only once isBillingInitialized is true, and its
		// handler stores the activation flag.
		if (isBillingInitialized)
			fireEvent(-200, null);
	}
	@Override
	public void consumeDebug() {
		// consume() only logs, so this call changes no state.
		consume(null);
	}
	
	@Override
	public String getPrice(String Iap) {
		// Returns the price string with the currency appended, for example "6" gives "6" followed
		// by CURRENCY. An id missing from priceList causes a NullPointerException, which is caught
		// so the method returns null.
		try {
			Log.d(TAG, "getPrice " + Iap + " -> " + priceList.get(Iap).get("price"));
			return priceList.get(Iap).get("price") + CURRENCY;
		} catch (NullPointerException e) {
			Log.d(TAG, "getPrice " + Iap + " null");
			return null;
		}
	}
	
	public void Compensation(){
	
		
	}
	
	public void SdkLogin(){
	}
	
	/**
	 * Returns the raw price string, or null after a log line when the id is not configured.
	 */
	protected String getAmount(String iapId) {
		String amount = null;
		try {
			if (priceList.get(iapId) != null) {
				amount = priceList.get(iapId).get("price");

			} else {
				Log.d(TAG, "该计费点不存在:" + iapId);
			}

		} catch (NullPointerException e) {
			Log.d(TAG, "getPrice " + iapId + " null");
			return null;
		}
		
		return amount;
	}
	
	protected void setOrderId(String iapId) {
		// The order id is the iap id, an underscore and the current time in milliseconds, so ids
		// made for the same item within the same millisecond are equal.
		OrderID = iapId+"_"+System.currentTimeMillis();
	}
	
	protected String getOrderID() {
		// Logs an error for a null or empty id but returns it unchanged.
		if ("".equals(OrderID)||OrderID == null) {
			android.util.Log.e("order_check", "获取订单出现异常。存在作弊情况");
		}
		
		return OrderID; 
	}
	
	protected void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	public String getName(String iapId)
	{
		String title = null;
		try {
			if (priceList.get(iapId) != null) {
					title = priceList.get(iapId).get("name");
					
				}else {
					Log.d(TAG, "该计费点不存在:"+iapId);
				}
			

		} catch (NullPointerException e) {
			Log.d(TAG, "getName " + iapId + " null");
			return null;
		}
		return title;
	}
	
	@Override
	public Pair<Float, String> getPricePair(String Iap) {
		Log.d(TAG, "getPricePair " + Iap);
		// Looks the amount up twice; a price that is not numeric makes Float.valueOf throw
		// NumberFormatException. For example, "6" gives the pair (6.0, "rmb").
		return ( (getAmount(Iap) != null) ? new Pair<Float, String>(Float.valueOf(getAmount(Iap)), "rmb") : null);
	}
	@Override
	public void updatePrices( List<String> iapIdList) {
		
	}
	@Override
	public String getStoreName() {
		
		Log.d(TAG, "getStoreName " + ANALYTICS_BILLING_PARAM_KEY);
		return ANALYTICS_BILLING_PARAM_KEY;
		
	}
	@Override
	public void consume(String iapId) {
		Log.d(TAG, "consume " + iapId);
	}
	@Override
	public void cancelSubscriptions( List<String> subcriptionIapIdsList) {
		
	}
	

	@Override
	public boolean buy(String iapId, String developerPayload) {
		Log.e("pay_debug","ChinaPurchaseManager buy method iap id: " + iapId);
		// With payment unavailable nothing is recorded, yet the method still returns true.
		if (isPayAvailable) {
			lastTransaction_iapId = iapId;
			isPayState = true;
			setOrderId(iapId);
			BradedexUserCenter.PayState(PAY_REQUEST, iapId, getAmount(iapId), getOrderID(), ANALYTICS_BILLING_PARAM_KEY);
		}
			
			return true;
	}
	
	@Override
	public boolean quitWithCustomAd() {
		 return true;
	}
	
	public void quitGame(){
		activity.finish();			//关闭Activity，释放资源
		// Finishes the activity and then kills the process at once, so nothing after this call
		// runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}



	protected void purchaseStateChange(PurchaseState state, String iapId) {
		Log.e("pay_debug","ChinaPurchaseManager purchaseStateChange iap id: " + iapId);
		Log.d(TAG, "purchaseStateChange " + state.toString() + " sku " + iapId);

		// Cleared first, so the delayed cancel started in the ON_RESTART case finds no pending
		// payment and does nothing.
		isPayState = false;
		
	
						
		long currTime = System.currentTimeMillis();
		String developerPayload = null;
		int quantity = 0;
		
		if (state == PurchaseState.PURCHASED) {
			
			// A non-consumable item that is already owned returns here without writing or firing
			// an event; states other than PURCHASED skip the database and report a quantity of 0.
			if (PurchaseManager.Util.isConsumable(iapId) || !getBoughtIapIds().contains(iapId)) {
				
				synchronized (PurchaseDatabase.class) {
					PurchaseDatabase db = new PurchaseDatabase(activity);

					quantity = db.updatePurchase(
							getOrderID(),
							iapId,
							state,
							currTime,
							developerPayload);
					
					boughtIapIds.add(iapId);
					
					db.close();
				}
				
			} else {
				return;
			}
			
		} 
				PurchaseStateChangeData data = new PurchaseStateChangeData(
						getOrderID(),
						state,
						iapId,
						quantity,
						currTime,
						developerPayload, 
						false		
				);			
				// Fired straight onto the bus from the calling thread, unlike fireEvent, which
				// posts to the UI thread.
				eventBus.fireEvent(-202, data);

	}
	
	private Set<String> readPurchasedItems() {
		Log.d(TAG, "readPurchasedItems()");
		synchronized (PurchaseDatabase.class) {
			final PurchaseDatabase purchaseDatabase = new PurchaseDatabase(activity);
			try {
				final Cursor cursor = purchaseDatabase.queryAllPurchasedItems();
				final Set<String> boughtIapIds = new HashSet<String>();
				if (null != cursor) {
					try {

						// The "_id" column of the purchased-items query holds the product id.
						final int colIndexProductId = cursor.getColumnIndexOrThrow("_id");
						
						String productId;
						while (cursor.moveToNext()) {
							productId = cursor.getString(colIndexProductId);

							boughtIapIds.add(productId);
						}

					} finally {
						cursor.close();
					}
				}
				return boughtIapIds;
			} finally {
				purchaseDatabase.close();
			}
		}
	}

	private void fireEvent(final int eventId, final Object eventData) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null payload uses the bus's one-argument fireEvent.
				if (eventData == null) {
					eventBus.fireEvent(eventId);
				} else {
					eventBus.fireEvent(eventId, eventData);
				}
			}
		});
	}
	
	private void reportToO7Backend(final PurchaseStateChangeData data,
			final PurchaseState purchaseState) {
		final String itemid = data.getItemId();

		final JsonObject o = new JsonObject();
		o.addProperty("orderId", data.getOrderId());
		o.addProperty("packageName", activity.getPackageName());
		o.addProperty("productId", itemid);
		if (data.getPurchaseToken() != null) {
			o.addProperty("token", data.getPurchaseToken());
		}					
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				eventBus.fireEvent(-205, new Pair<String, String>(itemid, o.toString()));
			}
		});

		new Thread() {
			@Override
			public void run() {
				// Execute the request
				final HashMap<String, String> queryMap = new HashMap<String, String>();
				queryMap.put("itemId", itemid);	
				queryMap.put("userId", FunNetworks.getUDID());
				queryMap.put("purchaseToken", data.getPurchaseToken());
				// An item id that is not configured makes this lookup throw NullPointerException
				// on the worker thread, so no report is sent.
				queryMap.put("price", priceList.get(itemid).get("price"));
				queryMap.put("currency", "CNY");
				// The account id is only sent once setAccountId has stored a non-empty value.
				if (!ChinaPurchaseManager.this.accountId.isEmpty()) {
					queryMap.put("accountId", ChinaPurchaseManager.this.accountId);
				}
				int code = O7ChinaStatisticUtil.statisticReport(activity, eventBus, queryMap, purchaseState);
				// The result is only logged; a failed report is not retried.
				if (code == HttpURLConnection.HTTP_OK) {
					Log.d(ChinaPurchaseManager.TAG, "O7 data track successful ");
				} else {
					Log.w(ChinaPurchaseManager.TAG, "O7 purchase data track fail, code:"+code);
				}
			}
		}.start();
	}
	
	protected boolean allowToCharge() {
		// Returns false when no purchase is pending or no price table is loaded. Otherwise the
		// price must be a whole number, for example "6" becomes 6; a value like "6.5" makes
		// Integer.valueOf throw.
		if (TextUtils.isEmpty(lastTransaction_iapId) || priceList == null) {
			return false;
		}
		int fee = Integer.valueOf(priceList.get(lastTransaction_iapId).get("price"));
		return LimitUtils.getInstance().allowToCharge(fee);
	}
	
	protected void purchaseSuccess() {
		// Does nothing when no purchase is pending; otherwise it adds the whole-number price of
		// the pending item to LimitUtils' running total.
		if (TextUtils.isEmpty(lastTransaction_iapId) || priceList == null) {
			return;
		}
		int fee = Integer.valueOf(priceList.get(lastTransaction_iapId).get("price"));
		LimitUtils.getInstance().updateMothTotalMoney(fee);
	}

	//获取配置文件中的所有IAP
	public String[] getIaps( ) {

		// The ids come back in the HashMap's iteration order, which is not the order of the config
		// file.
		return priceList.keySet().toArray(new String[]{});
	}
}
