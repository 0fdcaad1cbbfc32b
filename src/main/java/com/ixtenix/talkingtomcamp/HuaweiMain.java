/*
 * Huawei build of the Main activity that adds the channel's real-name verification and starts the
 * Huawei purchase SDK. onCreate registers two callbacks on the LimitUtils singleton. One opens the
 * Huawei certification screen on top of the Activity that LimitUtils hands over; the other queries
 * the player's certification status. Each path builds and connects a fresh HuaweiApiClient and,
 * once connected, asks HuaweiGame for an intent or for certification info. Depending on the status
 * code, it then passes a value to LimitUtils.saveVeriftStateAndAge and closes the tips Activity.
 * The purchase SDK is initialized on the first updatePrices call.
 */
package com.ixtenix.talkingtomcamp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.game.CertificateIntentResult;
import com.huawei.hms.support.api.game.HuaweiGame;
import com.huawei.hms.support.api.game.PlayerCertificationInfo;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.LimitUtils;

import java.util.List;

public class HuaweiMain extends Main {
    private static final String TAG = "LIBADS_" + HuaweiMain.class.getName();
    /**
     * Replaced by each verification call; the connection callbacks read this field rather than a
     * local, so they use the most recently built client.
     */
    private HuaweiApiClient mApiClient;

    /**
     * Set only by the channelVerify callback; it stays null if queryHuaweiVerifyInfo runs first,
     * which is why the finish calls check it.
     */
    private Activity mTipsActivity;
    private Activity tipsActivity;
    /**
     * Guards updatePrices so the HMS application and the purchase SDK are set up once per activity
     * instance.
     */
    private boolean isInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only stores callbacks on the LimitUtils singleton; the Huawei calls happen later, when
        // LimitUtils invokes them.
        bradedexRealName();//实名认证
    }

    @Override
    public void updatePrices(List<String> mgmtProductIds) {
        // The base price update runs on every call; the SDK setup below runs only on the first.
        super.updatePrices(mgmtProductIds);
        if (!isInit) {
            isInit = true;
            HuaweiMobileServicesUtil.setApplication(getApplication());
            mPurchaseManagerImpl.initSDK();
        }
    }

    //防沉迷接口
    private void bradedexRealName() {
        LimitUtils.getInstance().setChannelVerifyInterface(new LimitUtils.ChannelVerifyInterface() {
            @Override
            public void channelVerify(Activity activity) {
                // Kept so the later result handling can start the certification screen from, and
                // finish, the Activity that asked for verification.
                mTipsActivity = activity;
                Log.d(TAG,"调用渠道的防沉迷接口");
                huaweiIDCardActivity();//弹出实人认证界面
            }
        });

        LimitUtils.getInstance().setHuaweiVerifyInterface(new LimitUtils.HuaweiVerifyInterface() {
            @Override
            public void huaweiVerify() {
                Log.d(TAG,"华为实名查询结果回调游戏 ");
                queryHuaweiVerifyInfo();//查询华为是否实名认证
            }
        });
    }

    //拉起华为实名认证界面
    private void huaweiIDCardActivity() {
        // The certification request is made from onConnected because it needs a connected client;
        // connect(this) at the end starts that connection.
        mApiClient = new HuaweiApiClient.Builder(this)
                .addApi(HuaweiGame.GAME_API)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        PendingResult<CertificateIntentResult> pendingResult = HuaweiGame.HuaweiGameApi.getPlayerCertificationIntent(mApiClient);
                        //异步接口
                        pendingResult.setResultCallback(new ResultCallback<CertificateIntentResult>() {
                            @Override
                            public void onResult(CertificateIntentResult certificateIntentResult) {
                                // A null result or null status only logs; nothing is saved.
                                if (certificateIntentResult != null && certificateIntentResult.getStatus() != null) {
                                    int statusCode = certificateIntentResult.getStatus().getStatusCode();
                                    if (statusCode == 0) {
                                        Intent intent = certificateIntentResult.getCertificationIntent();
                                        if (intent != null) {
                                            // Started from the tips Activity with request code
                                            // 1000, so that Activity, not HuaweiMain, receives the
                                            // result.
                                            mTipsActivity.startActivityForResult(intent, 1000);
                                        } else {
                                            Log.e(TAG, "华为实名界面拉起失败1: " + statusCode);
                                        }
                                    } else if (statusCode == 7016) {
                                        // For status 7016 the tips Activity is closed and 17 is
                                        // passed to saveVeriftStateAndAge. A toast is shown only
                                        // if LimitUtils' preferences then hold verify=true. Other
                                        // non-zero codes are ignored.
                                        if (mTipsActivity != null) {
                                            mTipsActivity.finish();
                                        }
                                        LimitUtils.getInstance().saveVeriftStateAndAge(17);
                                        // Read back from LimitUtils' preferences after the save,
                                        // defaulting to false when the key is absent.
                                        boolean state = LimitUtils.getInstance().getSP().getBoolean("verify",false);
                                        if (state){
                                            Toast.makeText(HuaweiMain.this, "实名认证成功", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "result is null");
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.e(TAG, "onConnectionSuspended : " + i);
                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.e(TAG, "onConnectionFailed : " + connectionResult);
                    }
                })
                .build();
        // Connects asynchronously; connection failures and suspensions are only logged, so
        // LimitUtils gets no answer on those paths.
        mApiClient.connect(this);
    }

    /**
     * 查询华为是否实名认证 通过apiclient去连接
     */
    private void queryHuaweiVerifyInfo() {
        // Built anew, as in huaweiIDCardActivity, overwriting any client that call left in
        // mApiClient.
        mApiClient = new HuaweiApiClient.Builder(this)
                .addApi(HuaweiGame.GAME_API)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        PendingResult<PlayerCertificationInfo> playerCertificationInfoPendingResult = HuaweiGame.HuaweiGameApi.getPlayerCertificationInfo(mApiClient);
                        playerCertificationInfoPendingResult.setResultCallback(new ResultCallback<PlayerCertificationInfo>() {
                            @Override
                            public void onResult(PlayerCertificationInfo playerCertificationInfo) {
                                if (playerCertificationInfo != null && playerCertificationInfo.getStatus() != null) {
                                    int statusCode = playerCertificationInfo.getStatus().getStatusCode();
                                    // Status 0 only means the query succeeded; hasAdault() decides
                                    // what is saved. A value of 1 saves 20 and 0 saves 17, and
                                    // both close the tips Activity. Any other status or hasAdault
                                    // value saves nothing.
                                    if (statusCode == 0) {
                                        //获取接口调用成功 但是不代表实名了
                                        Log.e(TAG, "huawei hasAdault  " + playerCertificationInfo.hasAdault());
                                        if (playerCertificationInfo.hasAdault() == 1) {
                                            if (mTipsActivity != null) {
                                                mTipsActivity.finish();
                                            }
                                            //获取年龄并保存到本地
                                            LimitUtils.getInstance().saveVeriftStateAndAge(20);

                                        } else if (playerCertificationInfo.hasAdault() == 0) {
                                            //表示未成年
                                            if (mTipsActivity != null) {
                                                mTipsActivity.finish();
                                            }
                                            Log.e(TAG, "未实名");
                                            LimitUtils.getInstance().saveVeriftStateAndAge(17);
                                        }
                                    }
                                }
                                Log.e(TAG, "没有回调数据");
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.e(TAG, "onConnectionSuspended : " + i);
                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.e(TAG, "onConnectionFailed : " + connectionResult);
                    }
                })
                .build();
        // Same asynchronous connect; the result arrives through the callbacks above.
        mApiClient.connect(this);
    }
}
