/*
 * Robolectric tests that start the game with GameRunner on top of the TrackSdk stub. They check
 * what startup, the real-name calls, a payment event, the notch info, an activity restart and the
 * first-run result lead to, mostly through the static TrackSdk.calls list. Tests that read that
 * list clear it first, because every test shares it. The stub answers through later handler
 * messages, so checks on an answer follow GameRunner.idle().
 */
package com.quanorix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.evlato.sdk.track.TrackSdk;
import com.ideaworks3d.marmalade.GameRunner;
import com.ixtenix.talkingfriends.GetUserConfig;
import com.ixtenix.talkingfriends.LimitUtils;
import com.ixtenix.talkingfriends.china.BradedexUserCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitializationTest {

    @Test
    public void thePluginLoadsAtStartLogsInAndAnswersNotVerified() throws Exception {
        // Cleared before start, so calls that an earlier test left in the static list cannot pass
        // the contains checks below.
        TrackSdk.calls.clear();
        Activity main = GameRunner.start();
        assertEquals("1", GetUserConfig.getInstance().get("preInit"));
        assertTrue(TrackSdk.calls.contains("onActivityCreate"));
        assertNotNull(main.getSharedPreferences("Bradedex", 0).getString("OpenId", null));
        assertTrue(TrackSdk.calls.contains("isRealNameVerification"));
        // The stub's isRealNameVerification answers verified:false, so the verify flag must still
        // read false.
        assertFalse(LimitUtils.getInstance().getSP().getBoolean("verify", false));

        LimitUtils.getInstance().showBradedexIDCardView();
        GameRunner.idle();
        assertTrue(TrackSdk.calls.contains("startVerifyActivity"));
        // startVerifyActivity in the stub answers code 1 with no real-name service, so verify
        // stays false.
        assertFalse(LimitUtils.getInstance().getSP().getBoolean("verify", false));

        BradedexUserCenter.PayState("Reques", "coins", "6", "order1", "huawei");
        // Worked number: the price string "6" appears as 600 in the event, 100 times the value
        // passed.
        assertTrue(TrackSdk.calls.contains("onEvent 118 [1, , 0, 0, 0, coins, 600, CNY, order1, huawei, 0]"));
    }

    @Test
    public void theChannelVerifiedAgeIsReportedWithEvent190() throws Exception {
        GameRunner.start();
        // Cleared after start, so the exact list holds only what the age call brings, in this
        // order.
        TrackSdk.calls.clear();
        LimitUtils.getInstance().saveVeriftStateAndAge(20);
        GameRunner.idle();
        assertEquals("[thirdVerificationInfo 20, customizeEvent [190]]", TrackSdk.calls.toString());
    }

    @Test
    public void theNotchInfoHoldsTheScreenSize() throws Exception {
        GameRunner.start();
        String bang = BradedexUserCenter.getBangScreen();
        // Checked with contains, so field order and the notch fields don't matter; the key
        // screenHeigh must match as spelled.
        assertTrue(bang, bang.contains("\"screenWidth\":800") && bang.contains("\"screenHeigh\":480"));
    }

    @Test
    public void aNewActivityAfterTheDestroyIsSetUpAgain() throws Exception {
        Activity main = GameRunner.start();
        main.finish();
        GameRunner.idle();
        TrackSdk.calls.clear();
        ShadowLog.clear();
        main.startActivity(new Intent(main, main.getClass()));
        GameRunner.idle();
        // the purchase manager lives on, so the game hands the new activity over itself
        BradedexUserCenter.Init(GameRunner.top());
        GameRunner.idle();
        assertTrue(TrackSdk.calls.toString(), TrackSdk.calls.contains("onActivityCreate"));
        assertTrue(ShadowLog.getLogsForTag("InitProxySdk").stream().anyMatch(l -> l.msg.equals("initProxy")));
    }

    @Test
    public void theFirstRunListenerCanBeClearedAfterTheResult() throws Exception {
        GameRunner.start();
        Bundle bundle = new Bundle();
        bundle.putBoolean(Initialization.IS_FIRST_RUN, true);
        Message.obtain(Initialization.mainHandler, 309, bundle).sendToTarget();
        GameRunner.idle();
        List<Boolean> told = new ArrayList<>();
        // The result was posted as message 309 before any listener existed, so [true] shows it is
        // handed to a listener set later; the null set after it must not call the old listener
        // again.
        Initialization.setIsFirstRunListener(told::add);
        Initialization.setIsFirstRunListener(null);
        assertEquals("[true]", told.toString());
    }
}
