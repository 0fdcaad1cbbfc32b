package com.ixtenix.talkingtomcamp.ads.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;

import com.ideaworks3d.marmalade.GameRunner;
import com.ixtenix.funnetworks.FunNetworks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        GameRunner.call("pause");
        System.clearProperty(FunNetworks.BACKEND_URL_PROPERTY);
        server.shutdown();
    }

    /** 1 when an interstitial was fetched by itself within 12 s of the grid's arrival. */
    private Object fetchedWithin12s(int sessionsBefore, long secondsPlayed, String preloadTimeout) throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        server.enqueue(new MockResponse().setBody("{\"ad\":{\"aC\":{\"iSTs\":[{\"f\":\"a\",\"t\":\"b\"}],\"iTs\":[\"60\"],"
                + "\"iPTs\":[\"" + preloadTimeout + "\"],\"fIPT\":100,\"fIPSS\":2}}}"));
        System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, server.url("/").toString());
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putInt("m_session_count", sessionsBefore).putLong("m_session_time_since_install", secondsPlayed).commit();
        GameRunner.start();
        GameRunner.call("libO7_Init false false 0 \"\" \"\"");
        for (int i = 0; i < 200 && grid() == null; i++) Thread.sleep(100);
        assertNotNull(grid());
        for (int i = 0; i < 120 && GameRunner.call("libO7_isAdReady").equals(0); i++) Thread.sleep(100);
        return GameRunner.call("libO7_isAdReady");
    }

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

    @Test
    public void noInterstitialBeforeThePreloadTimeoutPasses() throws Exception {
        assertEquals(0, fetchedWithin12s(2, 0, "30"));
    }
}
