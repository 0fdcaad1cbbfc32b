/*
 * Application subclass that, after the base onCreate, calls Initialization.init, logs a marker and
 * initializes LitePal with this context.
 */
package com.ixtenix.talkingtomcamp;

import android.util.Log;

import com.quanorix.Initialization;

import org.litepal.LitePal;

public class ChannelApplication extends TalkingTomCampApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        Initialization.init(this);
        Log.e("LCAO","-----------ChannelApplication-----------");
        LitePal.initialize(this);
    }
}
