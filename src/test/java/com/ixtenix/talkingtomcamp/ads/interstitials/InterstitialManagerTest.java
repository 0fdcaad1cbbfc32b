package com.ixtenix.talkingtomcamp.ads.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.ideaworks3d.marmalade.GameRunner;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingtomcamp.MainActivity;
import com.ixtenix.talkingtomcamp.R;
import com.ixtenix.talkingtomcamp.ads.O7AdsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The pacing of the automatic interstitial fetch: the first one waits for enough sessions or play
 * time since install, then for the preload timeout since the session's start. The fetcher checks
 * every 5 s, so each case watches it for 12 s, two checks and time to spare.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {
    /**
     * The server is started in startWith, so each test can give the grid its own pacing values.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * An optional "b" banner object, put into the ad config ahead of the pacing values.
     */
    private String banner = "";

    @After
    public void tearDown() throws Exception {
        GameRunner.call("pause");
        System.clearProperty(FunNetworks.BACKEND_URL_PROPERTY);
        GameRunner.shutdown(server);
    }

    /** Starts the game with a grid of these pacing values (JSON array items) and waits for the grid. */
    private void startWith(int sessionsBefore, long secondsPlayed, String preloadTimeouts, String timeouts) throws Exception {
        // One transition a to b. fIPSS 2 and fIPT 100 end the silence at 2 sessions or more than
        // 100 s played: 1 session with 50 s stays silent, 2 sessions or 150 s fetch.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Only one response is queued, so the game gets the grid once.
        server.enqueue(new MockResponse().setBody("{\"ad\":{\"aC\":{" + banner + "\"iSTs\":[{\"f\":\"a\",\"t\":\"b\"}],\"iTs\":[" + timeouts + "],"
                + "\"iPTs\":[" + preloadTimeouts + "],\"fIPT\":100,\"fIPSS\":2}}}"));
        System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, server.url("/").toString());
        // The counters are committed synchronously before start, so the manager reads them at
        // startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putInt("m_session_count", sessionsBefore).putLong("m_session_time_since_install", secondsPlayed).commit();
        GameRunner.start();
        GameRunner.call("libO7_Init false false 0 \"\" \"\"");
        // Waits up to 20 s (200 x 100 ms) for the grid to be stored.
        for (int i = 0; i < 200 && grid() == null; i++) Thread.sleep(100);
        assertNotNull(grid());
    }

    /** 1 when an interstitial was fetched by itself within 12 s of the grid's arrival. */
    private Object fetchedWithin12s(int sessionsBefore, long secondsPlayed, String preloadTimeout) throws Exception {
        startWith(sessionsBefore, secondsPlayed, "\"" + preloadTimeout + "\"", "\"60\"");
        // Up to 12 s (120 x 100 ms), enough for two 5 s checks of the fetcher.
        for (int i = 0; i < 120 && GameRunner.call("libO7_isAdReady").equals(0); i++) Thread.sleep(100);
        return GameRunner.call("libO7_isAdReady");
    }

    /**
     * The grid is stored under "jsonResponse" in the default preferences; this is null until it
     * arrives.
     */
    private static String grid() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("jsonResponse", null);
    }

    @Test
    public void noInterstitialBeforeTheInitialSilenceEnds() throws Exception {
        assertEquals(0, fetchedWithin12s(1, 50, "0"));
    }

    @Test
    public void enoughSessionsEndTheSilence() throws Exception {
        assertEquals(1, fetchedWithin12s(2, 0, "0"));
    }

    @Test
    public void enoughPlayTimeEndsTheSilence() throws Exception {
        assertEquals(1, fetchedWithin12s(1, 150, "0"));
    }

    /** A banner object without its screens ("sOSs") shows the banner nowhere and keeps the interstitials going. */
    @Test
    public void bannerWithoutScreensKeepsTheInterstitials() throws Exception {
        banner = "\"b\":{},";
        assertEquals(1, fetchedWithin12s(2, 0, "0"));
        GameRunner.call("libO7_ShowBanner main 400 470");
        assertEquals(View.GONE, GameRunner.top().findViewById(R.id.layout_banner).getVisibility());
    }

    @Test
    public void noInterstitialBeforeThePreloadTimeoutPasses() throws Exception {
        assertEquals(0, fetchedWithin12s(2, 0, "30"));
    }

    /**
     * Reads a private field by reflection.
     */
    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Intervals (iTs) 0 s, then 60 s: the first show passes once a second is over, the next waits for 60 s after it. */
    @Test
    public void noSecondInterstitialBeforeTheIntervalAfterAShow() throws Exception {
        startWith(2, 0, "\"60\"", "\"0\",\"60\"");  // preload 60 s: the fetcher fetches nothing by itself
        O7AdsManager ads = (O7AdsManager) get(MainActivity.class, MainActivity.getInstance(), "o7AdsManager");
        InterstitialManager manager = (InterstitialManager) get(O7AdsManager.class, ads, "mInterstitialManager");
        // Fetched by hand, since with a 60 s preload the fetcher fetches nothing.
        ads.fetchInterstitial(GameRunner.top(), false);
        GameRunner.waitFor(1100);
        // After 1.1 s the first interval's one second is over.
        assertTrue(manager.showInterstitial("a", "b"));
        GameRunner.idle();
        assertEquals("shown", 0, GameRunner.call("libO7_isAdReady"));
        ads.fetchInterstitial(GameRunner.top(), false);
        GameRunner.waitFor(1100);  // past the first interval again
        assertTrue(manager.showInterstitial("a", "b"));
        GameRunner.idle();
        // The second show is refused within 60 s of the first, so the loaded ad stays ready.
        assertEquals("kept for later", 1, GameRunner.call("libO7_isAdReady"));
    }
}
