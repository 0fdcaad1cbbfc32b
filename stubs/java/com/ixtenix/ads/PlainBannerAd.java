// Stand-in for the maker's ad library (O7 Ads): a plain banner, a labelled placeholder put into the
// app's banner container.
package com.ixtenix.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;

import java.util.List;

class PlainBannerAd implements O7BannerAd, O7AdInfo {
    private O7AdCallbacks callback;
    private List<String> manuallySelected;
    private BaseAdapter adapter;
    private TextView view;

    @Override
    public void setCallback(O7AdCallbacks callback) {
        this.callback = callback;
    }

    /** Called on the main thread. */
    @Override
    public void show(Activity activity, FrameLayout container) {
        adapter = O7Ads.selectProvider(manuallySelected);
        if (adapter == null) {
            if (callback != null) callback.onAdLoadFail(O7AdType.BANNER);
            return;
        }
        if (view == null || view.getParent() != container) {
            hide();
            float density = activity.getResources().getDisplayMetrics().density;
            view = new TextView(activity);
            view.setText("AD");
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
            view.setGravity(Gravity.CENTER);
            container.addView(view, new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density), Gravity.CENTER));
        }
        if (callback != null) {
            callback.onAdLoadSuccess(this);
            callback.onAdShowSuccess(this);
        }
    }

    @Override
    public void hide() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    @Override
    public void setManuallySelectedProviders(List<String> providers) {
        manuallySelected = providers;
    }

    @Override
    public O7AdType getAdType() {
        return O7AdType.BANNER;
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }
}
