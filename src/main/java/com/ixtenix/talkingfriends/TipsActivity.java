/*
 * Shows a centred dialog-style activity built from the "bundle" extra: a title, a content text,
 * and either one labelled button or a cancel/confirm pair. Confirm routes to LimitUtils, and so
 * does the single button when its label is "实名认证". If the stored "isChannelVerfy" flag is set, the
 * registered channel-verify callback runs; otherwise LimitUtils shows its ID card view. The single
 * button labelled "知道了" ends the app. Back and home key presses are consumed so the dialog is left
 * through its buttons.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtenix.talkingfriends.billing.impl.R;

public class TipsActivity extends Activity implements OnClickListener {
    /**
     * Static, so the last shown title stays readable from other code after this activity finishes.
     */
    public static String mTitle = ""; 
    public static String TAG = "LIBADS_LimitUtils_Tips";
    private Button single;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_tips);
        // 300 dp wide; at a density factor of 2.0 this becomes 600 pixels.
        getWindow().setLayout(toPixels(300), LinearLayout.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        
        Bundle bundle = getIntent().getBundleExtra("bundle");
        TextView title = findViewById(R.id.title);
        TextView content = findViewById(R.id.content);
        LinearLayout ll_button = findViewById(R.id.ll_button);
        Button cancel = findViewById(R.id.cancel);
        Button confirm = findViewById(R.id.confirm);
        single = findViewById(R.id.single);
        // Listeners are set before the bundle check, which finishes the activity when the intent
        // carries no "bundle" extra.
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        single.setOnClickListener(this);
        if (bundle == null) {
            finish();
            return;
        }
        mTitle = bundle.getString("titleText");
        String contentTxt = bundle.getString("contentText");
        // The single-button form is used when this extra is missing.
        boolean showSingleBtn = bundle.getBoolean("showSingleButton", true);
        String singleTxt = bundle.getString("singleText");
        
        Log.d(TAG, mTitle + " " + contentTxt+ " "+ showSingleBtn+ " " + singleTxt);
        title.setText(mTitle);
        content.setText(contentTxt);
        if (showSingleBtn) {
            single.setVisibility(View.VISIBLE);
            single.setText(singleTxt);
        } else {
            // Only one of the two button groups is made visible here; the other keeps whatever
            // visibility the layout gives it.
            ll_button.setVisibility(View.VISIBLE);
        }
        
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            finish();
        } else if (v.getId() == R.id.confirm) {
            if (isGotoChannelVerify()) {
                LimitUtils.ChannelVerifyInterface verifyInterface = LimitUtils.getInstance().getChannelVerifyInterface();
                if (verifyInterface != null) {
                    verifyInterface.channelVerify(this);
                } else {
                    Log.e(TAG, "请设置回调 setChannelVerifyInterface,在回调里实现渠道实名接口调用");
                }
                
                // The dialog closes whether or not a channel callback was registered.
                finish();
            } else {
                // Without a LimitUtils activity the ID card view is not shown; a toast is raised
                // and the dialog closes.
                if (LimitUtils.getInstance().getActivity() == null) {
                    Toast.makeText(this, "程序出现异常，即将退出", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                
                LimitUtils.getInstance().showBradedexIDCardView();
                finish();
            }
        } else if (v.getId() == R.id.single) {
            // The label text decides the action, so these literals must match the text passed as
            // "singleText".
            if (single.getText().equals("实名认证")) {
                // Unlike the confirm path, this channel branch leaves the dialog open after
                // calling the callback.
                if (isGotoChannelVerify()) {
                    LimitUtils.ChannelVerifyInterface verifyInterface =
                            LimitUtils.getInstance().getChannelVerifyInterface();
                    if (verifyInterface != null) {
                        verifyInterface.channelVerify(this);
                    } else {
                        Log.e(TAG, "请设置回调 setChannelVerifyInterface,在回调里实现渠道实名接口调用");
                    }
                } else {
                    if (LimitUtils.getInstance().getActivity() == null) {
                        Toast.makeText(this, "程序出现异常，即将退出", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    
                    LimitUtils.getInstance().showBradedexIDCardView();
                    finish();
                }
            } else if (single.getText().equals("知道了")) {
                finish();
                // This branch ends the app: it closes this dialog and the host activity, if one is
                // set, then kills the process.
                if (LimitUtils.getInstance().getActivity() != null) {
                    LimitUtils.getInstance().getActivity().finish();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                finish();
            }
        }
    }
    
    private boolean isGotoChannelVerify() {
        boolean isChannelVerfy = false;
        // The flag is read only when LimitUtils holds an activity; otherwise the result is false
        // and the ID card path is taken.
        if (LimitUtils.getInstance().getActivity() != null) {
            isChannelVerfy = LimitUtils.getInstance().getSP().getBoolean("isChannelVerfy", false);
            Log.d(TAG, "是否走渠道实名 " + isChannelVerfy);
        }
        
        return isChannelVerfy;
    }
    
    private int toPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so back does not dismiss the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "huawei tipsActivity  " + requestCode);
        // Request code 1000 is the only one handled; it triggers the verify callback from
        // LimitUtils and ignores resultCode and data.
        if (requestCode == 1000) {
            LimitUtils.HuaweiVerifyInterface huaweiVerifyInterface =  LimitUtils.getInstance().getHuaweiVerifyInterface();
            if (huaweiVerifyInterface != null) {
                    huaweiVerifyInterface.huaweiVerify();
            } else {
                Log.e(TAG, " 请正确设置华为实名认证结果查询回调 ");
            }
        }
    }
    
}
