/*
 * Runs the ad manager against a local MockWebServer whose dispatcher, from GridManagerTest, serves
 * the grid file as the backend answer. setUp points FunNetworks at the server through a system
 * property, starts and initialises the game, and waits for the privacy banner id callback before
 * clearing the recorded calls. Each test then issues ad commands and checks the banner views, the
 * ready flags, or the exact native callbacks. tearDown pauses the game, drops the property and
 * stops the server, so no backend URL leaks into later test classes.
 */
package com.ixtenix.talkingtomcamp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.ideaworks3d.marmalade.GameRunner;
import com.ideaworks3d.marmalade.ShadowNativeLib;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridManagerTest;
import com.ixtenix.talkingtomcamp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Banners, interstitials, rewarded videos and the ad flags, as the game calls them once the README's grid is in. */
@RunWith(RobolectricTestRunner.class)
public class O7AdsManagerTest {
    /**
     * One server per test instance, since JUnit creates a new instance for each test.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, so parallel runs do not
        // clash.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        server.setDispatcher(GridManagerTest.gridAnswers(new MockResponse().setBody(new String(Files.readAllBytes(GridManagerTest.GRID.toPath()), "UTF-8"))));
        // The URL is set before the game starts and inits, and it carries the server's random
        // port.
        System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, server.url("/").toString());
        GameRunner.start();
        GameRunner.call("libO7_Init false false 0 \"\" \"\"");
        // Setup blocks until this callback has been recorded, so the tests start only after it has
        // arrived.
        GridManagerTest.awaitNative("native_libO7_SendPrivacyBannerAdIdToApp");
        // Cleared so that tests comparing the whole call list, such as the rewarded video test,
        // see only their own calls.
        ShadowNativeLib.calls.clear();
    }

    @After
    public void tearDown() throws Exception {
        GameRunner.call("pause");
        // System properties are JVM-wide, so clearing this keeps the local URL from reaching other
        // tests.
        System.clearProperty(FunNetworks.BACKEND_URL_PROPERTY);
        GameRunner.shutdown(server);
    }

    @Test
    public void bannerShowsOnlyOnScreensTheGridAllows() throws Exception {
        FrameLayout banner = GameRunner.top().findViewById(R.id.layout_banner);
        // "main" is an allowed screen, so the container shows with exactly one child. "shop" is
        // not, so the same call hides it.
        GameRunner.call("libO7_ShowBanner main 400 470");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        GameRunner.call("libO7_ShowBanner shop 400 470");
        assertEquals(View.GONE, banner.getVisibility());
        GameRunner.call("libO7_ShowBanner main 400 470");
        GameRunner.call("libO7_HideBanner");
        assertEquals(View.GONE, banner.getVisibility());
        // Hiding also removes the ad view, leaving the container empty, not just invisible.
        assertEquals(0, banner.getChildCount());
    }

    /** Within the first minute a transition only fetches; a plain show shows the loaded ad. */
    @Test
    public void interstitialIsFetchedOnATransitionAndShown() throws Exception {
        GameRunner.call("libO7_ShowAdWithTransitions main game");
        // The transition from main to game left an interstitial loaded but not shown.
        assertEquals(1, GameRunner.call("libO7_isAdReady"));
        GameRunner.call("libO7_ShowAd");
        // Showing consumes the loaded ad, so the flag drops back to 0.
        assertEquals(0, GameRunner.call("libO7_isAdReady"));
    }

    /** A rewarded video is ready after a load, rewards when shown, and is not fetched again for 7 minutes. */
    @Test
    public void rewardedVideoLoadsShowsAndRewards() throws Exception {
        GameRunner.call("libO7_LoadVideoRewardedAd");
        // A load reports readiness exactly once, as the only recorded call.
        assertEquals("[native_libO7_RewardedVideoAdReady()]", ShadowNativeLib.calls.toString());
        assertEquals(1, GameRunner.call("libO7_isVideoRewardedAdReady"));
        GameRunner.call("libO7_ShowVideoRewardedAd");
        // The second recorded call is the shown callback with true and "plain"; the shown ad is no
        // longer ready.
        assertEquals("native_libO7_OnVideoRewardedAdShown(true, \"plain\")", ShadowNativeLib.calls.get(1).toString());
        assertEquals(0, GameRunner.call("libO7_isVideoRewardedAdReady"));
        // Reloading within the 7 minutes records no callback: the list stays at two calls and the
        // flag at 0.
        GameRunner.call("libO7_LoadVideoRewardedAd");
        assertEquals(0, GameRunner.call("libO7_isVideoRewardedAdReady"));
        assertEquals(2, ShadowNativeLib.calls.size());
    }

    @Test
    public void interestBasedAdsFlagIsKeptWhereTheAdsReadIt() throws Exception {
        assertEquals(0, GameRunner.call("libO7_AreInterestBasedAdsDisabled"));
        // The setter answers 1, and the flag lands in the "com.ixtenix.agegate" preferences under
        // adTrackingDisabled, where the check below reads it.
        assertEquals(1, GameRunner.call("libO7_SetInterestBasedAdsDisabled true"));
        assertEquals(1, GameRunner.call("libO7_AreInterestBasedAdsDisabled"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.ixtenix.agegate", 0).getBoolean("adTrackingDisabled", false));
    }
}
