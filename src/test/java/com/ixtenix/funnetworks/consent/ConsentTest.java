/*
 * Each test starts a loopback MockWebServer whose dispatcher serves whatever grid JSON the test
 * last stored in a field. It points the backend URL property at that server, rebuilds the
 * ConsentTool singleton and starts the game runner. Tests swap in a grid made by the grid helper,
 * force a refresh and wait until ConsentTool holds a new grid object. They then call NativeLib
 * methods and check the int or string results, the recorded native callbacks, or the calls
 * recorded on the AppsFlyerLib instance. Tests that answer consent first deliver a grid and select
 * a birth year thirty years back.
 */
package com.ixtenix.funnetworks.consent;

import static com.ixtenix.funnetworks.consent.ConsentToolShow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.ideaworks3d.marmalade.GameRunner;
import com.ideaworks3d.marmalade.ShadowNativeLib;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingtomcamp.NativeLib;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Consent, age gate, country override and AppsFlyer as the game calls them through NativeLib. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * Gives consent for both providers of the two-provider grids used below.
     */
    private static final String ANSWERS = "[{\"id\":\"AdWords\",\"consentProvided\":true},{\"id\":\"FbCustomAudiences\",\"consentProvided\":true}]";
    /**
     * Taken from the clock, so YEAR - 30 passes the age gate and YEAR - 10 fails it whatever year
     * the tests run in.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Already in sorted order, matching what ids returns.
     */
    private static final List<String> BOTH = Arrays.asList("AdWords", "FbCustomAudiences");
    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because MockWebServer dispatches on its own threads while the test thread writes
     * new grids. It starts as an empty object.
     */
    private volatile String currentGrid = "{}";
    private NativeLib lib;
    /**
     * The live list the AppsFlyerLib instance records into, so calls made later still appear here.
     */
    private List<String> appsFlyer;

    @Before
    public void setUp() throws Exception {
        // Only grid requests get the current grid; every other path gets 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/grid/android") ? new MockResponse().setBody(currentGrid) : new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The code under test uses this property for its backend. It is set before the game starts
        // and cleared again in tearDown.
        System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, server.url("/").toString());
        // Every test starts with a freshly built ConsentTool, before the game runner starts.
        restartConsentTool();
        GameRunner.start();
        // Cleared after start, so only callbacks caused by the test body are recorded.
        ShadowNativeLib.calls.clear();
        appsFlyer = AppsFlyerLib.getInstance().calls;
        appsFlyer.clear();
        lib = GameRunner.nativeLib();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property keeps later test classes from inheriting this server's URL.
        System.clearProperty(FunNetworks.BACKEND_URL_PROPERTY);
        GameRunner.shutdown(server);
    }

    /** A new process: ConsentTool reads its grid and providers back from the preferences. */
    private static void restartConsentTool() throws Exception {
        // Nulling the static field by reflection makes the next getInstance construct a new
        // instance, while the application's preferences stay as they were.
        Field singleton = ConsentTool.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        ConsentTool.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * For example, grid(0, 0, "A", "B") gives a consent section with period 0, base time 0 and
     * consentForAdNetworks [{"id":"A"},{"id":"B"}]. The age, gender and ePrivacy flags are always
     * true, childSafe is always false and consent is always required.
     */
    private static String grid(long period, long base, String... ids) {
        StringBuilder providers = new StringBuilder();
        for (String id : ids) {
            // A comma is prepended to every provider except the first, which is detected by the
            // builder still being empty.
            providers.append(providers.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\"}");
        }
        return "{\"ageGate\":true,\"genderGate\":true,\"ePrivacy\":true,\"childSafe\":false,\"iGC\":{\"consentRequired\":true,"
                + "\"consentValidPeriod\":" + period + ",\"consentBaseTime\":" + base + ",\"consentForAdNetworks\":[" + providers + "]}}";
    }

    /** The backend serves a new grid and the game asks for it; returns once ConsentTool has its consent part. */
    private void gridArrives(String grid) throws Exception {
        ConsentTool consentTool = ConsentTool.getInstance(RuntimeEnvironment.getApplication());
        // The wait below compares by reference, so a newly parsed grid counts even when its
        // content equals the old one.
        ConsentGrid old = consentTool.getGrid();
        // Set before the refresh, so the dispatcher serves this grid to the request the refresh
        // triggers.
        currentGrid = grid;
        lib.libO7_ForceGridRefresh();
        GameRunner.await("ConsentTool got no new grid", () -> consentTool.getGrid() != old);
    }

    private void answer(String providers) {
        // The call returns 1 even for the malformed inputs in the malformed test; GameRunner is
        // then idled before the caller asserts anything.
        assertEquals(1, lib.libO7_SetGdprConsentProviders(providers));
        GameRunner.idle();
    }

    /**
     * Parses a provider array and returns the ids sorted, so comparisons ignore the order the code
     * under test lists them in. A missing id or a non-object entry throws.
     */
    private static List<String> ids(String providers) throws Exception {
        JSONArray array = new JSONArray(providers);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getJSONObject(i).getString("id"));
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Scans every recorded call and keeps the latest one starting with setDeviceTrackingDisabled;
     * returns null when there is none.
     */
    private String lastTrackingDisabled() {
        String last = null;
        for (String call : appsFlyer) {
            last = call.startsWith("setDeviceTrackingDisabled") ? call : last;
        }
        return last;
    }

    /** Asked once the age gate is passed, with the grid's providers kept across a restart; answered per provider. */
    @Test
    public void consentIsAskedAndAnswered() throws Exception {
        gridArrives(grid(0, 0, "AdWords", "FbCustomAudiences"));
        lib.libO7_AgeSelected(YEAR - 30);
        // Restarting after the age selection checks that the grid's providers and the passed age
        // gate are read back from storage.
        restartConsentTool();
        assertEquals(1, lib.libO7_IsGdprConsentRequired());
        assertEquals(1, lib.libO7_MustShowGdprConsent());
        // Scene 0 lists both providers here because neither has been answered yet.
        assertEquals(BOTH, ids(lib.libO7_GetGdprConsentProvidersString(0)));
        final List<Integer> events = new ArrayList<Integer>();
        // The listener records every event with id -1300, and the answer below must fire exactly
        // one.
        com.ixtenix.talkingfriends.event.EventBus.getInstance().addListener(-1300, (id, data) -> events.add(id));
        answer("[{\"id\":\"AdWords\",\"consentProvided\":true},{\"id\":\"FbCustomAudiences\",\"consentProvided\":false}]");
        assertEquals(Arrays.asList(-1300), events);
        assertEquals(0, lib.libO7_MustShowGdprConsent());
        assertEquals(1, lib.libO7_HaveConsentForProvider("AdWords"));
        assertEquals(0, lib.libO7_HaveConsentForProvider("FbCustomAudiences"));
    }

    @Test
    public void ageAndGenderGates() throws Exception {
        gridArrives(grid(0, 0));
        assertEquals(1, lib.libO7_isMustShowAgeGateSet());
        assertEquals(1, lib.libO7_isMustShowGenderGateSet());
        assertEquals(0, lib.libO7_didUserPassAgeGate());
        lib.libO7_AgeSelected(YEAR - 30);
        lib.libO7_GenderSelected(2);
        assertEquals(0, lib.libO7_isMustShowAgeGateSet());
        assertEquals(0, lib.libO7_isMustShowGenderGateSet());
        assertEquals(1, lib.libO7_didUserPassAgeGate());
        assertEquals(YEAR - 30, lib.libO7_GetUserBirthYear());
        assertEquals(2, lib.libO7_GetUserGender());
    }

    @Test
    public void countryCodeOverride() {
        // With no override set, the update call returns 0. After setting DE, it returns 1 and
        // sends DE to the game once.
        assertEquals(0, lib.libO7_UpdateCountryCodeOverride());
        assertEquals(1, lib.libO7_SetCountryCodeOverride("DE"));
        assertEquals(1, lib.libO7_IsCountryCodeOverrideEnabled());
        assertEquals(1, lib.libO7_UpdateCountryCodeOverride());
        assertEquals("[native_NativeLib_CountryCodeOverride_SendCountryToApp(\"DE\")]", ShadowNativeLib.calls.toString());
        // An empty string turns the override off.
        lib.libO7_SetCountryCodeOverride("");
        assertEquals(0, lib.libO7_IsCountryCodeOverrideEnabled());
    }

    /** libO7_UpdatePlayerData sends the player's id, its hash and country (the override when set, else the device's) first. */
    @Test
    public void updatePlayerDataSendsThePlayersIdHashAndCountry() {
        lib.libO7_SetCountryCodeOverride("FR");
        lib.libO7_UpdatePlayerData();
        String udid = FunNetworks.getUDID();
        assertEquals("[native_libO7_SendPlayerUidToApp(\"" + udid + "\"), native_libO7_SendPlayerUdidHashToApp(\"" + DigestUtils.sha1Hex(udid)
                + "\"), native_libO7_SendPlayerCountryCodeToApp(\"FR\")]", ShadowNativeLib.calls.subList(0, 3).toString());
        lib.libO7_SetCountryCodeOverride("");
        lib.libO7_UpdatePlayerData();
        // With the override cleared, the second update sends the default locale's country; index 1
        // is the callback from that second update.
        assertEquals(Locale.getDefault().getCountry(), ShadowNativeLib.callsOf("native_libO7_SendPlayerCountryCodeToApp").get(1).args[0]);
    }

    @Test
    public void appsFlyerTracksOnlyAfterAgeGateAndConsent() throws Exception {
        gridArrives(grid(0, 0, "AdWords", "FbCustomAudiences"));
        // Init starts tracking at once, but device tracking stays disabled until the age gate is
        // passed and consent is answered.
        lib.libO7_Init(false, false, 0, "devKey", "appId");
        assertTrue(appsFlyer.toString(), appsFlyer.containsAll(Arrays.asList("init devKey", "startTracking")));
        assertEquals("setDeviceTrackingDisabled true", lastTrackingDisabled());
        lib.libO7_AgeSelected(YEAR - 30);
        assertEquals("setDeviceTrackingDisabled true", lastTrackingDisabled());
        answer(ANSWERS);
        assertEquals("setDeviceTrackingDisabled false", lastTrackingDisabled());
        // Cleared so that indices 0 to 2 refer to the three calls below.
        appsFlyer.clear();
        lib.libO7_AppsFlyerEvent("level_up", "level|3");
        // Parameter strings such as "level|3" or "k|v" become the maps {level=3} and {k=v}.
        lib.libO7_AppsFlyerPurchaseEvent("pk", "sig", "data", "0.99", "EUR", "k|v");
        // Reporting 1990 in EUR is expected to produce an af_purchase event whose revenue reads
        // 1.99.
        lib.libO7_ReportPurchase(1990, "EUR");
        assertEquals("trackEvent level_up {level=3}", appsFlyer.get(0));
        assertEquals("validateAndTrackInAppPurchase data 0.99 EUR {k=v}", appsFlyer.get(1));
        assertTrue(appsFlyer.get(2), appsFlyer.get(2).startsWith("trackEvent af_purchase") && appsFlyer.get(2).contains("af_revenue=1.99"));
    }

    @Test
    public void privacyFlagsComeFromTheGrid() throws Exception {
        // ePrivacy reads 0 before any grid arrives, then takes the grid's true; childSafe takes
        // its false.
        assertEquals(0, lib.libO7_isEprivacyEnabled());
        gridArrives(grid(0, 0));
        assertEquals(1, lib.libO7_isEprivacyEnabled());
        assertEquals(0, lib.libO7_isChildSafeEnabled());
    }

    @Test
    public void malformedProvidersAreRefusedKeepingStoredOnes() throws Exception {
        gridArrives(grid(0, 0, "AdWords", "FbCustomAudiences"));
        lib.libO7_AgeSelected(YEAR - 30);
        answer(ANSWERS);
        // The three inputs are not JSON, an entry without an id, and a null entry. After the
        // restart, both earlier consents must still read 1.
        for (String bad : new String[] {"not json", "[{\"consentProvided\":false}]", "[null]"}) {
            answer(bad);
        }
        restartConsentTool();
        assertEquals(1, lib.libO7_HaveConsentForProvider("AdWords"));
        assertEquals(1, lib.libO7_HaveConsentForProvider("FbCustomAudiences"));
    }

    @Test
    public void failedAgeGateWithholdsConsentAndTracking() throws Exception {
        gridArrives(grid(0, 0, "AdWords", "FbCustomAudiences"));
        lib.libO7_InitAppsFlyer("devKey", "appId", false);
        lib.libO7_AgeSelected(YEAR - 30);
        answer(ANSWERS);
        // Selecting a birth year ten years back after consenting fails the gate. Tracking is
        // disabled again, consent is neither required nor shown, the scene-1 list is empty, and
        // the stored consent reads 0.
        lib.libO7_AgeSelected(YEAR - 10);
        assertEquals("setDeviceTrackingDisabled true", lastTrackingDisabled());
        assertEquals(0, lib.libO7_MustShowGdprConsent());
        assertEquals(0, lib.libO7_IsGdprConsentRequired());
        assertEquals("[]", lib.libO7_GetGdprConsentProvidersString(1));
        assertEquals(0, lib.libO7_HaveConsentForProvider("AdWords"));
    }

    @Test
    public void showConsentReasons() throws Exception {
        ConsentTool consentTool = ConsentTool.getInstance(RuntimeEnvironment.getApplication());
        gridArrives(grid(0, 0, "AdWords", "FbCustomAudiences"));
        // Before the age gate is passed, the tool is not shown, and the flag says why.
        assertEquals(EnumSet.of(NO_SHOW, AGE_GATE_FAIL), consentTool.getShowConsentTool());
        lib.libO7_AgeSelected(YEAR - 30);
        // After the age is selected, showing is due because it is the first time and the providers
        // are new.
        assertEquals(EnumSet.of(SHOW, FIRST_TIME, NEW_PROVIDER), consentTool.getShowConsentTool());
        answer(ANSWERS);
        assertEquals(EnumSet.of(NO_SHOW), consentTool.getShowConsentTool());
        // A third provider in the grid makes showing due again with NEW_PROVIDER, and
        // MustShowGdprConsent then returns 2 instead of 1.
        gridArrives(grid(0, 0, "AdWords", "FbCustomAudiences", "Extra"));
        assertEquals(EnumSet.of(SHOW, NEW_PROVIDER), consentTool.getShowConsentTool());
        assertEquals(2, lib.libO7_MustShowGdprConsent());
        answer("[{\"id\":\"Extra\"}]");
        // A base time 60000 ms in the future marks the stored consent time as invalid.
        gridArrives(grid(0, System.currentTimeMillis() + 60000, "AdWords", "FbCustomAudiences", "Extra"));
        assertEquals(EnumSet.of(SHOW, INVALID_CONSENT_TIME), consentTool.getShowConsentTool());
        gridArrives(grid(1, 0, "AdWords", "FbCustomAudiences", "Extra"));
        // With a validity period of 1 and a 5 ms sleep, the stored consent counts as expired.
        Thread.sleep(5);
        assertEquals(EnumSet.of(SHOW, EXPIRED_CONSENT_TIME), consentTool.getShowConsentTool());
    }

    @Test
    public void providerListByScene() throws Exception {
        gridArrives(grid(0, 0, "AdWords", "FbCustomAudiences"));
        lib.libO7_AgeSelected(YEAR - 30);
        answer("[{\"id\":\"AdWords\",\"consentProvided\":true}]");
        // Scene 0 lists only providers still unanswered, while scene 1 lists every provider in the
        // grid.
        assertEquals(Arrays.asList("FbCustomAudiences"), ids(lib.libO7_GetGdprConsentProvidersString(0)));
        assertEquals(BOTH, ids(lib.libO7_GetGdprConsentProvidersString(1)));
        gridArrives(grid(0, System.currentTimeMillis() + 60000, "AdWords", "FbCustomAudiences"));
        // Once the future base time invalidates the earlier answer, scene 0 lists both providers
        // again and neither is marked as consented.
        String all = lib.libO7_GetGdprConsentProvidersString(0);
        assertEquals(BOTH, ids(all));
        assertTrue(all, !all.contains("\"consentProvided\":true"));
    }
}
