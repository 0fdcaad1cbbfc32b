/*
 * Starts a loopback MockWebServer as the backend and starts the game. Each test then installs a
 * dispatcher that answers grid requests from a fixed queue and drives downloads through NativeLib.
 * The tests check the requests the server received, the grid stored under "jsonResponse" in the
 * default shared preferences, and the native callbacks recorded by ShadowNativeLib. The grid
 * served is read from the file at run/grid/android, so assertions on its values depend on that
 * file.
 */
package com.ixtenix.funnetworks.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.ideaworks3d.marmalade.GameRunner;
import com.ideaworks3d.marmalade.ShadowNativeLib;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingtomcamp.NativeLib;
import com.ixtenix.talkingtomcamp.R;
import com.ixtenix.talkingtomcamp.billing.NativeBillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The grid: downloaded from the backend setting (a local server), stored, handed on; failures reach the game. */
@RunWith(RobolectricTestRunner.class)
public class GridManagerTest {
    /** The README run's grid. */
    public static final File GRID = new File("run/grid/android");
    private final MockWebServer server = new MockWebServer();
    private NativeLib lib;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The code under test uses this property for its backend. It is set before the game starts
        // and cleared in tearDown.
        System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, server.url("/").toString());
        GameRunner.start();
        // Cleared after start, so only callbacks caused by the test body are recorded.
        ShadowNativeLib.calls.clear();
        lib = GameRunner.nativeLib();
    }

    @After
    public void tearDown() throws Exception {
        GameRunner.call("pause");
        System.clearProperty(FunNetworks.BACKEND_URL_PROPERTY);
        GameRunner.shutdown(server);
    }

    /** Gives the answers in turn to grid requests; anything else (the news' images) gets 404. */
    public static Dispatcher gridAnswers(final MockResponse... answers) {
        return new Dispatcher() {
            // Index of the next queued answer. dispatch is synchronized because the server may
            // call it from several threads.
            private int next;

            @Override
            public synchronized MockResponse dispatch(RecordedRequest request) {
                // Once the queue is used up, later grid requests also get 404.
                boolean grid = request.getPath().startsWith("/grid/android") && next < answers.length;
                return grid ? answers[next++] : new MockResponse().setResponseCode(404);
            }
        };
    }

    /** The next request for the grid. */
    private RecordedRequest takeGridRequest() throws Exception {
        RecordedRequest request;
        do {
            // takeRequest blocks until the next request arrives. Non-grid requests are skipped,
            // and grid requests are consumed in arrival order.
            request = server.takeRequest();
        } while (!request.getPath().startsWith("/grid/android"));
        return request;
    }

    /** Lets time pass until the game got the named callback. */
    public static void awaitNative(String name) throws Exception {
        GameRunner.await("the game got no " + name, () -> !ShadowNativeLib.callsOf(name).isEmpty());
    }

    private static String grid() throws Exception {
        // The file is read again on each call, as UTF-8.
        return new String(Files.readAllBytes(GRID.toPath()), StandardCharsets.UTF_8);
    }

    private static String storedGrid() {
        // Returns null when no grid has been stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("jsonResponse", null);
    }

    @Test
    public void initDownloadsTheGridWithTheGamesParametersAndHandsItOn() throws Exception {
        server.setDispatcher(gridAnswers(new MockResponse().setBody(grid())));
        // Parameters added before Init end up in the grid request: the body parameter in the JSON
        // body and the query parameter in the URL.
        lib.libO7_AddGridRequestBodyParameter("pid", "player-1");
        lib.libO7_UserServices_AddGridRequestQueryParameter("gameVersion", "7");
        lib.libO7_Init(false, false, 0, "", "");
        // The privacy banner callback is used as the sign that the downloaded grid was handed on.
        awaitNative("native_libO7_SendPrivacyBannerAdIdToApp");

        RecordedRequest request = takeGridRequest();
        assertEquals("7", request.getRequestUrl().queryParameter("gameVersion"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("player-1", body.getString("pid"));
        assertEquals("android", body.getString("platform"));
        // Both sides are parsed and reserialized, so formatting differences in the file do not
        // matter.
        assertEquals(new JSONObject(grid()).toString(), new JSONObject(storedGrid()).toString());
        // handed on: privacy banner fields, the IAP list, special offers
        assertEquals("[native_libO7_SendPrivacyBannerAdIdToApp(\"privacy-1\")]", ShadowNativeLib.callsOf("native_libO7_SendPrivacyBannerAdIdToApp").toString());
        assertEquals(3, ShadowNativeLib.callsOf("native_libO7_SendPrivacyBannerImpCountToApp").get(0).args[0]);
        assertTrue(NativeBillingClient.gridIAP.contains("gems_30"));
        // Cleared so that only the callbacks of the special-offer update are compared: event 7,
        // the offer from the grid, then event 8.
        ShadowNativeLib.calls.clear();
        lib.libO7_UpdateSpecialOffers();
        assertEquals("[native_libO7_SendEventToApp(7), native_libO7_SendSpecialOfferToApp(\"{\"id\":\"gems_30\",\"discount\":50}\", 1), native_libO7_SendEventToApp(8)]",
                ShadowNativeLib.calls.toString());
    }

    /** libO7_Init and libO7_UpdatePlayerData send the device data; the custom post JSON and the grid request carry the same. */
    @Test
    public void initSendsTheDeviceData() throws Exception {
        server.setDispatcher(gridAnswers(new MockResponse().setBody(grid())));
        // Init and UpdatePlayerData each send the device data, so every callback below is expected
        // twice.
        lib.libO7_Init(false, false, 0, "", "");
        lib.libO7_UpdatePlayerData();
        JSONObject json = new JSONObject(lib.libO7_GetCustomPostJSONString());
        String[] keys = {"model", "os", "appVersion", "appId", "timestamp", "platform", "lv", "lc", "wifi", "tzo"};
        String[] natives = {"Model", "Os", "AppVersion", "AppId", "Timestamp", "Platform", "Lv", "Lc", "Wifi", "Tzo"};
        for (int i = 0; i < keys.length; i++) {
            List<ShadowNativeLib.Call> calls = ShadowNativeLib.callsOf("native_libO7_Send" + natives[i] + "ToApp");
            assertEquals(2, calls.size());
            // The timestamp can change between the calls, so only the other fields are compared
            // with the first call's value.
            if (!keys[i].equals("timestamp")) assertEquals(json.getString(keys[i]), calls.get(0).args[0]);
        }
        assertEquals("com.ixtenix.talkingtomcamp", json.getString("appId"));
        assertEquals("12.8.1", json.getString("lv"));
        // The grid request body must carry the same model value as the custom post JSON.
        assertEquals(json.getString("model"), new JSONObject(takeGridRequest().getBody().readUtf8()).getString("model"));
    }

    @Test
    public void aFailedDownloadReachesTheGameAndForceRefreshDownloadsAgain() throws Exception {
        // The three queued answers are served in order: HTTP 500, an unparsable body, then a valid
        // grid with a privacyUrl added.
        server.setDispatcher(gridAnswers(new MockResponse().setResponseCode(500), new MockResponse().setBody("not json"),
                new MockResponse().setBody(new JSONObject(grid()).put("privacyUrl", "http://127.0.0.1/privacy").toString())));
        lib.libO7_Init(false, false, 0, "", "");
        awaitNative("native_libO7_ReportGridDownloadErrorToApp");
        assertEquals("[native_libO7_ReportGridDownloadErrorToApp(\"HTTP 500\")]", ShadowNativeLib.callsOf("native_libO7_ReportGridDownloadErrorToApp").toString());
        // The first download failure is reported with the text "HTTP 500", and event 15 is sent to
        // the game.
        assertEquals(15, ShadowNativeLib.callsOf("native_libO7_SendEventToApp").get(0).args[0]);

        ShadowNativeLib.calls.clear();
        // This refresh gets the unparsable body, so it is also reported as an error and nothing is
        // stored.
        lib.libO7_ForceGridRefresh();
        awaitNative("native_libO7_ReportGridDownloadErrorToApp");
        assertEquals(null, storedGrid());
        String defaultPrivacy = "https://static.vendor.example/privacy.html";
        // With no grid stored, the privacy URL falls back to the default.
        assertEquals("no grid: the default", defaultPrivacy, lib.libO7_GetPrivacyURLString(false));

        lib.libO7_ForceGridRefresh();
        awaitNative("native_libO7_SendPrivacyBannerAdIdToApp");
        // Three takes drain the three grid requests made so far, in order.
        takeGridRequest();
        takeGridRequest();
        takeGridRequest();
        assertTrue(storedGrid().contains("privacy-1"));
        assertEquals("http://127.0.0.1/privacy", lib.libO7_GetPrivacyURLString(false));
        // Passing true returns the default URL even though the stored grid has its own.
        assertEquals(defaultPrivacy, lib.libO7_GetPrivacyURLString(true));
    }

    @Test
    public void aFailedDownloadHandsOnTheGridStoredByAnEarlierStartOnce() throws Exception {
        // This grid is stored beforehand as if an earlier start had saved it. It differs from the
        // file in its iap list, now just gems_50, and an extra entry under ad.aC naming shop.
        JSONObject stored = new JSONObject(grid()).put("iap", new JSONArray("[{\"id\":\"gems_50\"}]"));
        stored.getJSONObject("ad").getJSONObject("aC").put("b", new JSONObject("{\"sOSs\":[\"shop\"]}"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("jsonResponse", stored.toString()).commit();
        // Both queued downloads fail, so anything handed on must come from the stored grid.
        server.setDispatcher(gridAnswers(new MockResponse().setResponseCode(500), new MockResponse().setResponseCode(500)));
        lib.libO7_Init(false, false, 0, "", "");
        awaitNative("native_libO7_SendPrivacyBannerAdIdToApp");
        // The error report is located in the full call list; the event 15 and the stored grid's
        // privacy banner callback must follow it directly.
        int error = ShadowNativeLib.calls.indexOf(ShadowNativeLib.callsOf("native_libO7_ReportGridDownloadErrorToApp").get(0));
        assertEquals("native_libO7_SendEventToApp(15)", ShadowNativeLib.calls.get(error + 1).toString());
        assertEquals("native_libO7_SendPrivacyBannerAdIdToApp(\"privacy-1\")", ShadowNativeLib.calls.get(error + 2).toString());
        GameRunner.call("NativeLib_IAP_UpdatePrices \"\"");
        // A price update sends event 37 once, for the single product in the stored iap list.
        List<Object> prices = ShadowNativeLib.events("native_NativeLib_IAP_SendEventToApp", 37);
        assertEquals(1, prices.size());
        assertEquals("gems_50", new JSONObject((String) prices.get(0)).getString("productID"));
        // Showing the banner for shop makes the banner layout visible, which relies on the entry
        // added to the stored grid.
        GameRunner.call("libO7_ShowBanner shop 400 470");
        assertEquals(View.VISIBLE, GameRunner.top().findViewById(R.id.layout_banner).getVisibility());

        ShadowNativeLib.calls.clear();
        lib.libO7_ForceGridRefresh();
        awaitNative("native_libO7_ReportGridDownloadErrorToApp");
        // A second failed download does not hand the stored grid on again.
        assertTrue(ShadowNativeLib.callsOf("native_libO7_SendPrivacyBannerAdIdToApp").isEmpty());
    }
}
