/*
 * Connects the shared ChinaPurchaseManager flow to Huawei game services and in-app purchase.
 * Startup runs initSDK, then an update check whose callback, when no upgrade is offered, calls
 * SdkLogin; silent sign-in falls back to a sign-in activity whose result returns through onEvent.
 * A successful sign-in stores the account in HuaweiAuthHuaweiId, shows the float window and
 * creates the IAP client. A purchase goes buy, huaweiPayBuild, the payment activity,
 * HuaweiPayResults, then goodsDelivery, which reports the state and consumes the order. Sign-in
 * must come before any purchase call, because the IAP client mClient only exists after it.
 */
package com.ixtenix.talkingfriends.billing.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.result.HuaweiIdAuthResult;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.impl.huawei.support.CipherUtil;
import com.ixtenix.talkingfriends.china.ChinaPurchaseManager;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class PurchaseManagerImpl extends ChinaPurchaseManager{
    private static final String TAG = PurchaseManagerImpl.class.getName();
    /**
     * Created in huawePayInit only after a sign-in; huaweiPayBuild, queryLostOrder and
     * notifyHuaweiOrderConsumption dereference it without a check, so they rely on that sign-in
     * having happened.
     */
    private IapClient mClient;
    /**
     * Time of the last exit prompt; it starts at 0, so the first quitWithCustomAd call always
     * shows the prompt instead of exiting.
     */
    private long exitTime = 0;
    /**
     * Kept in a field so UpdateCallBack can show the upgrade dialog with the same client that ran
     * the check.
     */
    private AppUpdateClient client;

    /**
     * Billing is marked initialized before any SDK work, and the whole init, update and sign-in
     * chain runs only when the IS_INITIALIZE preference is set; otherwise sign-in first happens
     * when buy finds no signed-in account.
     */
    public PurchaseManagerImpl(Activity activity, EventBus eventBus) {
        super(activity, eventBus);
        eventBus.addListener(-1, this);
        eventBus.addListener(-2, this);
        ANALYTICS_BILLING_PARAM_KEY = "huawei";
        this.isBillingInitialized = true;
        if (preferences.IS_INITIALIZE) {
            initSDK();
        }
    }

    /**
     * SDK init.
     */
    public void initSDK() {
        JosAppsClient mJosAppsClient = JosApps.getJosAppsClient(activity, null);
        mJosAppsClient.init();
        // The update check comes after init, and sign-in is started from its callback, so the
        // order here sets the order of the whole startup.
        checkUpdate();
    }

    /**
     * check update
     * */
    private void checkUpdate() {
        client = JosApps.getAppUpdateClient(activity);
        client.checkAppUpdate(activity, new UpdateCallBack());
    }


    /**
     * The silent attempt needs no UI; only its failure opens the interactive sign-in screen.
     */
    @Override
    public void SdkLogin() {
        HuaweiIdAuthParams mHuaweiIdAuthParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME).createParams();
        Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.getService(activity, mHuaweiIdAuthParams).silentSignIn();
        authHuaweiIdTask.addOnSuccessListener(new OnSuccessListener<AuthHuaweiId>() {
            @Override
            public void onSuccess(AuthHuaweiId authHuaweiId) {
                //Silent sign-in succeeded. The HUAWEI ID credential information is in the AuthHuaweiId object.
                Log.e(TAG, "SdkLogin success");
                //Obtain the player information.
                HuaweiAuthHuaweiId.setAuthHuaweiId(authHuaweiId);
                // Both sign-in paths run the same two steps, so a change to post-sign-in setup
                // must be made in both places.
                showFloatWindow(true);
                huawePayInit();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only ApiException failures lead to the sign-in screen; any other exception ends
                // the attempt with nothing logged and no account stored.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException)e;
                    Log.e(TAG, "SdkLogin onFailure :" + apiException.getStatusCode());
                    HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME).createParams();
                    Intent intent = HuaweiIdAuthManager.getService(activity, authParams).getSignInIntent();
                    // Request code 3000 is matched in onEvent, which sends the result to
                    // SdkLoginResults.
                    activity.startActivityForResult(intent, 3000);
                }
            }
        });
    }

    /**
     * Reads the sign-in JSON from the result intent; a missing or empty extra returns at once, and
     * only status code 0 counts as success, so every other code leaves the account unset.
     */
    private void SdkLoginResults(Intent intent) {
        String jsonSignInResult = intent.getStringExtra("HUAWEIID_SIGNIN_RESULT");
        if (TextUtils.isEmpty(jsonSignInResult)) {
            Log.e(TAG, "SignIn result is empty");
            return;
        } else {
            try {
                HuaweiIdAuthResult signInResult = new HuaweiIdAuthResult().fromJson(jsonSignInResult);
                //Obtain the sign-in status code.
                if (signInResult.getStatus().getStatusCode() == 0) {
                    Log.e(TAG, "Sign in success");
                    Log.e(TAG, "Sign in result received");
                    //Obtain the player information.
                    HuaweiAuthHuaweiId.setAuthHuaweiId(signInResult.getHuaweiId());
                    showFloatWindow(true);
                    huawePayInit();
                } else {
                    Log.e(TAG, "Sign in failed: " + signInResult.getStatus().getStatusCode());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to convert json from signInResult.");
            }
        }
    }

    /***
     * Init Payment
     *
     * */
    private void huawePayInit() {
        // Created once and reused, so repeated sign-ins do not replace the client.
        if (mClient ==  null) {
            mClient = Iap.getIapClient(activity);
        }

        // The product info result is only logged; nothing stores it, so purchases do not depend on
        // it.
        obtainProductInfo();

        // Checks for paid but unconsumed orders after each sign-in, under the same preference that
        // gates startup.
        if (preferences.IS_INITIALIZE) {
            queryLostOrder();
        }
    }

    /**
     * 商品信息查询
     */
    private void obtainProductInfo() {
        // The configured ids are sent as a consumable query, matching the price type used by
        // purchases and lost-order queries.
        List<String> productIds = Arrays.asList(getIaps());
        Log.e(TAG, "obtainProductInfo, productIds :  " + productIds.toString());
        ProductInfoReq req = new ProductInfoReq();
        // priceType: 0：consumable；1：non-consumable；2：Auto-renewable subscription
        req.setPriceType(0);
        req.setProductIds(productIds);
        Task<ProductInfoResult> task = mClient.obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                Log.e(TAG, "obtainProductInfo, success");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "obtainProductInfo, fail " + e);
            }
        });
    }

    /***
     * Purchase iap start.
     * @param iapId
     */
    @Override
    public boolean buy(String iapId) {
        // Delegates with a null payload; the payload is not forwarded to Huawei, which always
        // receives a fixed string.
        return this.buy(iapId, null);
    }

    /***
     * Purchase iap start.
     * @param iapId item name
     * @param developerPayload developerPayload
     * @return pay state
     */
    @Override
    public boolean buy(String iapId, String developerPayload) {
        // The superclass runs first; the one-argument PayState reports against the inherited
        // lastTransaction_iapId.
        super.buy(iapId, developerPayload);
        if (HuaweiAuthHuaweiId.getAuthHuaweiId() ==  null) {
            // With no account the purchase is reported as canceled and sign-in starts; the
            // purchase is not retried afterwards, so the user must buy again.
            PayState(0);
            SdkLogin();
        } else if(allowToCharge() == false) {
            PayState(0);
        } else {
            huaweiPayBuild(iapId);
        }

        // Always true, on every branch; the real outcome arrives later through
        // purchaseStateChange.
        return true;
    }

    /**
     * Builds a consumable purchase request with its price taken from local data rather than from
     * the catalog.
     */
    private void huaweiPayBuild(String iapId) {
        PurchaseIntentWithPriceReq req = new PurchaseIntentWithPriceReq();
        req.setProductId(iapId);
        // priceType: 0：consumable；1：non-consumable；2：Auto-renewable subscription
        req.setPriceType(0);
        req.setCurrency("CNY");
        req.setDeveloperPayload("testCreatePurchaseIntentWithPrice");
        req.setSdkChannel("1");
        req.setProductName(getName(iapId));
        // Two zero characters are appended to the amount text; if getAmount gives 6, the amount
        // sent is "600".
        req.setAmount(getAmount(iapId) + "00");
        req.setServiceCatalog("X38");
        req.setCountry("CN");

        Task<PurchaseIntentResult> task = mClient.createPurchaseIntentWithPrice(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Log.e(TAG,  "createPurchaseIntentWithPrice, success");
                Status status = result.getStatus();
                // Any missing piece, including the resolution intent needed to open the payment
                // screen, is reported as an error.
                if (result ==  null || status ==  null || null ==  status.getResolution()) {
                    Log.e(TAG, " 构建订单，华为返回参数中，出现空错误 ，支付错误");
                    PayState(-1);
                } else {
                    // The payment data is checked against the PAY_PUBLIC key before any payment
                    // screen opens; a failed check or a status without resolution stops here with
                    // an error.
                    boolean isSuccess  =  CipherUtil.doCheck(result.getPaymentData(), result.getPaymentSignature(), preferences.PAY_PUBLIC);
                    if (!isSuccess || !status.hasResolution()) {
                        PayState(-1);
                        Log.e(TAG, " 构建订单，参数签名验证出现错误，或者hasResolution 不为true，支付失败");
                    } else {
                        try {
                            // Request code 4001 is matched in onEvent and routed to
                            // HuaweiPayResults; if the intent cannot be sent, only a stack trace
                            // is printed and no state is reported.
                            status.startResolutionForResult(activity, 4001);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException)e;
                    int statusCode = iapApiException.getStatusCode();
                    // For this code, which the log treats as an unconsumed pending order, the
                    // pending orders are delivered instead of reporting an error, and the new
                    // purchase is not retried.
                    if (statusCode == 60051) {
                        Log.e(TAG, "有还未消费掉的订单，去查询订单，进行补单 ");
                        queryLostOrder();
                        return;
                    }
                }
                PayState(-1);
                Log.e(TAG,  " 构建订单，onFailure出现错误异常: " + e);
                // The check matches only when the exception's whole toString is exactly this text;
                // the error state has already been reported either way.
                if ("IAP_APP_NOT_EXISTED".equals(e.toString())) {
                    Log.e(TAG,  " 构建订单，出现错误异常 需要在后台配置商品的ID，ID要和安卓的ID要一致");
                }
            }
        });
    }

    /**
     * A null intent, or a return code not listed here, reports nothing, so the caller gets no
     * state for that purchase.
     */
    private void HuaweiPayResults(Intent data) {
        if(data != null) {
            PurchaseResultInfo result = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data);
            switch (result.getReturnCode()) {
                case 0:
                    //用户支付成功，需要对订单进行验签已经其它操作
                    goodsDelivery(result.getInAppPurchaseData(), result.getInAppDataSignature());
                    break;
                case 60000: //用户取消支付订单
                    Log.e(TAG, "支付取消");
                    PayState(0);
                    break;
                // These codes recover through queryLostOrder, which reports states for whatever
                // orders the server returns.
                case -1:
                case 60051://有未消费的非消耗品和订阅，或者有未处理的商品。
                    queryLostOrder();
                    break;
                default:
                    break;
            }
        }
    }

    /***
     * queryLostOrder application restart, pay again
     */
    @Override
    public void Compensation() {
        // Waits 10000 ms on a Handler bound to the calling thread's Looper; if sign-in has not
        // created mClient by then, nothing happens and there is no later attempt.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mClient != null) {
                    queryLostOrder();
                }
            }
        }, 10000);
    }

    /**
     * Only the first page is read, since the continuation token is null and no later page is
     * requested; each returned order is delivered in turn.
     */
    private void queryLostOrder() {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        // priceType: 0：consumable；1：non-consumable；2：Auto-renewable subscription
        req.setPriceType(0);
        req.setContinuationToken(null);
        Task<OwnedPurchasesResult> task = mClient.obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
                Log.e(TAG, "obtainOwnedPurchases, success");
                // Obtain the execution result.
                if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() !=  null) {
                    List<String> inAppPurchaseDataList = ownedPurchasesResult.getInAppPurchaseDataList();
                    List<String> InAppSignature = ownedPurchasesResult.getInAppSignature();

                    // Determine whether a user has purchased a product that is not consumed.
                    for (int i = 0; i < inAppPurchaseDataList.size(); i++) {
                        String inAppPurchaseData = inAppPurchaseDataList.get(i);
                        String inAppSignature = InAppSignature.get(i);
                        goodsDelivery(inAppPurchaseData, inAppSignature);
                    }
                } else {
                    Log.e(TAG, "queryLostOrder 查询补单接口中，出现了空指针异常");
                    // A missing result or data list is reported as canceled against the last
                    // transaction.
                    PayState(0);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "obtainOwnedPurchases, fail");
            }
        });
    }

    /**
     * Verifies the signature, parses the order, and for purchase state 0 reports it as purchased
     * and then consumes it; any other state, or a failed check, reports an error.
     */
    private void goodsDelivery(String inAppPurchaseDataStr, String inAppSignature) {
        // Use a local public key to verify whether the signature is valid.
        boolean isSuccess = CipherUtil.doCheck(inAppPurchaseDataStr, inAppSignature, preferences.PAY_PUBLIC);
        if (isSuccess) {
            try {
                InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseDataStr);
                int purchaseState = inAppPurchaseDataBean.getPurchaseState();
                if (purchaseState != 0) {
                    // 非消耗品: 用户购买状态（0：已购买；1：已退款。）
                    // 自动续订订阅商品：用户订阅类型（0：自动续订，一次性。1：自动续订，多次订阅。）
                    Log.e(TAG, "goodsDelivery 支付返回状态不为成功");
                    PayState(-1);
                } else {
                    String purchaseToken = inAppPurchaseDataBean.getPurchaseToken();
                    String tmpProductId = inAppPurchaseDataBean.getProductId();
                    // The product id comes from the order itself, not from lastTransaction_iapId,
                    // so recovered orders credit the right item.
                    PayState(tmpProductId, 1);
                    // Consumption comes after the purchased report; if it fails, the order stays
                    // owned and the next queryLostOrder reports it again.
                    notifyHuaweiOrderConsumption(purchaseToken);
                }
            } catch (JSONException e) {
                // A parse failure is only logged, and no state is reported for that order.
                Log.e(TAG, "delivery:" + e.getMessage());
            }

        } else {//验证
            Log.e(TAG, "订单货物验证失败，验证不通过，验签失败:");
            PayState(-1);
        }
    }

    private void notifyHuaweiOrderConsumption(String purchaseToken) {
        ConsumeOwnedPurchaseReq consumeOwnedPurchaseReq = new ConsumeOwnedPurchaseReq();
        consumeOwnedPurchaseReq.setPurchaseToken(purchaseToken);
        // Both success and failure of consumption are handled without changing any purchase state.
        consumeOwnedPurchaseReq.setDeveloperChallenge("testConsume");
        Task<ConsumeOwnedPurchaseResult> task = mClient.consumeOwnedPurchase(consumeOwnedPurchaseReq);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult consumeOwnedPurchaseResult) {
                Log.i(TAG, "成功通知华为消费掉了该笔订单");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    private void showFloatWindow(final boolean show) {
        // Posted to the UI thread because callers include task listeners and the event bus.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    Games.getBuoyClient(activity).showFloatWindow();
                } else {
                    Games.getBuoyClient(activity).hideFloatWindow();
                }
            }
        });

    }

    /***
     * EventBus callback
     * @param eventID event id
     * @param paramsObj pay event
     */
    @Override
    public void onEvent(int eventID, Object paramsObj) {
        // The superclass sees every event first, including those handled here.
        super.onEvent(eventID, paramsObj);
        switch (eventID) {
            // Events -1 and -2, registered in the constructor, show and hide the float window; -9
            // carries activity results.
            case -1:
                showFloatWindow(true);
                break;
            case -2:
                showFloatWindow(false);
                break;
            case -9:
                // Request codes 3000 and 4001 are the ones this class passes to
                // startActivityForResult and startResolutionForResult; other codes are ignored.
                if (paramsObj instanceof ActivityResult) {
                    ActivityResult res = (ActivityResult) paramsObj;
                    if (3000 == res.getRequestCode()) {
                        SdkLoginResults(res.getData());
                    } else if (4001 == res.getRequestCode()) {
                        HuaweiPayResults(res.getData());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps 1 to PURCHASED and -1 to ERROR; any other value, in practice 0, becomes CANCELED,
     * always delivered on the UI thread.
     */
    private void PayState(final String Iap_Id, final int state) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == 1) {
                    purchaseStateChange(PurchaseManager.PurchaseState.PURCHASED, Iap_Id);
                } else if (state == -1) {
                    purchaseStateChange(PurchaseManager.PurchaseState.ERROR, Iap_Id);
                } else {
                    purchaseStateChange(PurchaseManager.PurchaseState.CANCELED, Iap_Id);
                }
            }
        });

    }

    private void PayState(final int state) {
        // Uses the last product passed to buy; a lost-order error reported this way is tied to
        // that product, not the recovered one.
        PayState(lastTransaction_iapId, state);
}

    /**
     * Sign-in starts only from onUpdateInfo when no upgrade is offered; when the dialog is shown
     * or an error callback fires, sign-in waits until buy requests it.
     */
    private class UpdateCallBack implements CheckUpdateCallBack {
        private ApkUpgradeInfo apkUpgradeInfo;
        /**
         * Callback to notify the app of detection result event when calling {@code checkAppUpdate()}.
         * @param intent Response parameters.
         */

        @Override
        public void onUpdateInfo(Intent intent) {
            // A null intent does nothing, so no sign-in starts from this callback.
            if (intent != null) {
                Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                if(info instanceof ApkUpgradeInfo) {
                    Log.e(TAG, "check update success");
                    apkUpgradeInfo = (ApkUpgradeInfo) info;
                    client.showUpdateDialog(activity, apkUpgradeInfo, false);
                } else {
                    Log.e(TAG, "check update failed ,无需升级");
                    SdkLogin();
                }
            }
        }
        /**
         * Callback to notify the app of detection result event when calling {@code checkAppUpdate()}.
         * @param intent Response parameters.
         */
        @Override
        public void onMarketInstallInfo(Intent intent) {
            // Only logged; like both error callbacks below, this does not start sign-in.
            Log.e("AppUpdateManager", "info not instanceof ApkUpgradeInfo");
            Log.e(TAG, "check update failed: " + intent);
        }

        /**
         * Callback to notify the app of HMS exception event when calling {@code checkAppUpdate()}.
         * @param rtnCode HMS error code.
         */
        @Override
        public void onMarketStoreError(int rtnCode) {
            Log.e(TAG, "check update failed  onMarketStoreError : " + rtnCode);
        }

        /**
         * Callback to notify the app of update exception event when calling {@code checkAppUpdate()}.
         * @param rtnCode Error code.
         */
        @Override
        public void onUpdateStoreError(int rtnCode) {
            Log.e(TAG, "check update failed  onUpdateStoreError : " + rtnCode);
        }
    }

    /***
     * Exit Game
     * @return
     */
    @Override
    public boolean quitWithCustomAd() {
        // A second call within 2000 ms of the prompt exits: a prompt at 10000 ms and a call at
        // 11500 ms give 1500, which is not over 2000, so the process is killed; a call at 12500 ms
        // gives 2500, so the prompt shows again and the timer restarts.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - exitTime > 2000) {
                    Toast.makeText(activity, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    android.os.Process.killProcess( android.os.Process.myPid());
                    activity.finish();
                }
            }
        });
        // Returns true at once, before the posted runnable has run.
        return true;
    }
}
