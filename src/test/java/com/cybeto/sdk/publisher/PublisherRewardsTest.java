/*
 * Runs the publisher worker's reward claims and backend reports against the shared Backend from
 * AdvertiserWorkerTest. setUp installs five advertiser packages, builds a PublisherConfiguration
 * from CONFIG with this app's package in place of PKG, and starts a worker. Tests post tasks with
 * Recorder feedback and await the recorder's end. Claims are paid or refused according to the
 * configured strategies, the points cap and the signature, and claim-all merges pending, click,
 * server and direct rewards. The report tests check what reaches the metrics, advertisers,
 * conversions and device clear paths. The last test opens a game wall offer's click URL after an
 * earlier offer was cancelled.
 */
package com.cybeto.sdk.publisher;

import static com.cybeto.sdk.advertiser.AdvertiserWorkerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Pair;

import com.cybeto.sdk.advertiser.AdvertiserWorkerTest;
import com.cybeto.sdk.advertiser.AdvertiserWorkerTest.Backend;
import com.cybeto.sdk.advertiser.AdvertiserWorkerTest.Recorder;
import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.ClaimRewardStrategyMismatchException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.util.Utils;
import com.ideaworks3d.marmalade.GameRunner;

import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The publisher worker's rewards and backend reports against a local backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublisherRewardsTest {

    /**
     * maxPointsPerReward caps each claim at 100. Each installed advertiser allows one strategy.
     * com.adv.b is installed but not listed here, and com.adv.d's click rewards are capped at a
     * value of 6. appMetrics and advertisersQuery both list com.adv.none, which is never
     * installed.
     */
    private static final String CONFIG = "{'enabled':true,'maxPointsPerReward':100,'disabledAdvertisers':['com.adv.off'],"
            + "'rewardStrategies':['LOCAL_SYNC','LOCAL_ASYNC','SERVER_ASYNC','LOCAL_REWARDING_CLICK'],'installedAdvertisers':["
            + "{'id':'PKG','rewardStrategies':['LOCAL_SYNC']},{'id':'com.adv.a','rewardStrategies':['LOCAL_ASYNC']},"
            + "{'id':'com.adv.c','rewardStrategies':['SERVER_ASYNC']},{'id':'com.adv.d','rewardStrategies':"
            + "['LOCAL_REWARDING_CLICK'],'clickRewardMaxTime':1000,'clickRewardMaxValue':6}],"
            + "'advertisersQuery':{'enabled':true,'advertisers':['com.adv.a','com.adv.none'],'details':['STATE']},"
            + "'appMetrics':{'state':'CONTEXT_ENABLED','apps':['com.adv.a','com.adv.none']}}";

    private Application app;
    private Backend backend;
    private PublisherConfiguration config;
    private PublisherWorker worker;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new Backend();
        // com.adv.none stays uninstalled so reports can show a missing app. com.adv.gone is
        // neither installed nor configured.
        for (String pkg : new String[] {"com.adv.a", "com.adv.b", "com.adv.c", "com.adv.d", "com.adv.off"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        config = new PublisherConfiguration(app,
                new JSONObject(CONFIG.replace('\'', '"').replace("PKG", app.getPackageName())), 0);
        worker = new PublisherWorker();
        worker.setContext(app);
        worker.setApiKey("key");
        worker.init();
        worker.start();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /**
     * Builds a claim URL with Base64 JSON claim data for appId, with this app as publisher.
     */
    private Uri claim(String appId, int points) {
        return Uri.parse("pub://start?bee7claimdata="
                + Utils.encodeToBase64(new ClaimData(appId, app.getPackageName(), points).toJson().toString()));
    }

    /**
     * Posts the claim and hands back its recorder for the caller to inspect.
     */
    private Recorder<Reward> claimReward(Uri uri) {
        Recorder<Reward> feedback = new Recorder<Reward>();
        worker.postClaimReward(uri, config, feedback);
        return feedback;
    }

    @Test
    public void advertiserClaimIsPaidOnceCappedAndTamperingIsRefused() throws Exception {
        // 150 points through the advertiser worker, beyond the cap of 100.
        String url = AdvertiserWorkerTest.claimUrl(app, 150);

        Reward reward = claimReward(Uri.parse(url)).finished;
        // Paid at the cap of 100, with the cap flag set.
        assertEquals(100, reward.getBee7Points());
        assertTrue(reward.isCapExceeded());
        // The same URL a second time is refused.
        assertEquals("Already claimed data", claimReward(Uri.parse(url)).error.getMessage());

        String data = Utils.decodeFromBase64(Uri.parse(url).getQueryParameter("bee7claimdata"));
        // Changing the points in the decoded data without signing it again makes the signature
        // check fail.
        String tampered = Utils.encodeToBase64(data.replace("\"points\":150", "\"points\":15"));
        assertTrue(claimReward(Uri.parse("pub://start?bee7claimdata=" + tampered)).error instanceof SignatureException);
    }

    @Test
    public void claimRefusesDisabledMissingUnconfiguredAndMismatchedAdvertisers() throws Exception {
        // Each claim fails for a different reason: disabled in the config, not installed,
        // installed but not configured, and configured only for SERVER_ASYNC.
        assertEquals("Advertiser disabled", claimReward(claim("com.adv.off", 5)).error.getMessage());
        assertTrue(claimReward(claim("com.adv.gone", 5)).error instanceof ClaimRewardNotInstalledException);
        assertEquals("Advertiser not configured", claimReward(claim("com.adv.b", 5)).error.getMessage());
        assertTrue(claimReward(claim("com.adv.c", 5)).error instanceof ClaimRewardStrategyMismatchException);
    }

    @Test
    public void claimAllGathersEverySourceAndTotalsMatchTheSums() throws Exception {
        // Two pending claims for com.adv.a, worth 5 and 3, sum to 8.
        app.getSharedPreferences("pendingRewards", Context.MODE_PRIVATE).edit()
                .putLong(claim("com.adv.a", 5).toString(), 1).putLong(claim("com.adv.a", 3).toString(), 2).commit();
        // A click recorded 5 seconds ago for com.adv.d yields its maximum value of 6.
        new PublisherDatabase(app, "key").put("click.COMMON.com.adv.d", String.valueOf(System.currentTimeMillis() - 5000));
        // The server adds 4 points for com.adv.c.
        backend.answers.put("/publisher/rewards", new MockResponse().setBody("{\"rewards\":{\"com.adv.c\":4}}"));

        Recorder<RewardCollection> feedback = new Recorder<RewardCollection>();
        // The URL's own claim gives this app 2 points.
        worker.postClaimAllRewards(claim(app.getPackageName(), 2), config, false, feedback);
        await(() -> feedback.end != null);

        TreeMap<String, Integer> sums = new TreeMap<String, Integer>();
        for (RewardCollection results : feedback.results) {
            assertEquals(1, results.size());  // one source, one app each here
            // merge adds up the points per app across the partial results.
            sums.merge(results.get(0).getAppId(), results.get(0).getBee7Points(), Integer::sum);
        }
        TreeMap<String, Integer> total = new TreeMap<String, Integer>();
        for (Reward r : feedback.finished) {
            total.put(r.getAppId(), r.getBee7Points());
        }
        assertEquals("{com.adv.a=8, com.adv.c=4, com.adv.d=6, " + app.getPackageName() + "=2}", sums.toString());
        // The final collection's points per app equal the sums of the partial results.
        assertEquals(sums, total);
        // Pending claims are removed once gathered.
        assertTrue(app.getSharedPreferences("pendingRewards", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void delayedClaimAllAddsServerRewardsToTheGatheredOnesOrCancelsWithNone() throws Exception {
        backend.answers.put("/publisher/rewards", new MockResponse().setBody("{\"rewards\":{\"com.adv.c\":4}}"));
        SharedPreferences claimed = app.getSharedPreferences("claimedRewards", Context.MODE_PRIVATE);
        // The 5 points gathered for com.adv.c plus the server's 4 give the 9 in the final result.
        ArrayList<Reward> gathered = new ArrayList<Reward>(Arrays.asList(new Reward(5, "com.adv.c", 0)));
        Recorder<RewardCollection> feedback = new Recorder<RewardCollection>();
        worker.postDelayedClaimAllRewards(config, claimed, new HashMap<String, Object>(), new HashMap<String, Long>(), gathered, false, feedback, true);
        await(() -> feedback.end != null);
        // The partial result carries only the server's 4 points.
        assertEquals(4, feedback.results.get(0).get(0).getBee7Points());
        assertEquals(9, feedback.finished.get(0).getBee7Points());

        Recorder<RewardCollection> none = new Recorder<RewardCollection>();
        // Nothing is gathered, and the one-time rewards answer is already used, so the server
        // returns {} and the task ends in cancel.
        worker.postDelayedClaimAllRewards(config, claimed, new HashMap<String, Object>(), new HashMap<String, Long>(), new ArrayList<Reward>(), false, none, false);
        await(() -> none.end != null);
        assertEquals("cancel", none.end);
    }

    @Test
    public void trackConversionsReportsInstalledPendingApps() throws Exception {
        PublisherStateStore store = new PublisherStateStore(new PublisherDatabase(app, "key"));
        // The configuration and the pending ids are saved before postLoadState, so the worker
        // loads both.
        store.saveConfiguration(config.getConfigJOr());
        store.savePendingInstallAppIds(new HashSet<String>(Arrays.asList("com.adv.a", "com.adv.none")));
        Recorder<Pair<PublisherConfiguration, Set<String>>> load = new Recorder<Pair<PublisherConfiguration, Set<String>>>();
        worker.postLoadState(load);
        await(() -> load.end != null);

        // com.adv.a is installed and com.adv.none is not, so only com.adv.a is reported.
        worker.postTrackConversions();
        // The tracking preferences gain com.adv.a once its conversion has been handled.
        await(() -> app.getSharedPreferences("bee7TrackingServiceConf", Context.MODE_PRIVATE).contains("com.adv.a"));
        assertEquals(1, backend.count("/publisher/conversions", "[\"com.adv.a\"]"));
    }

    @Test
    public void appMetricsReportInstallStates() throws Exception {
        // The apps come from CONFIG's appMetrics list. The lastSentTS key appears once the report
        // was sent.
        worker.postAppMetrics(config);
        await(() -> app.getSharedPreferences(PublisherWorker.PREF_SESSION_TRACKING_CONF, Context.MODE_PRIVATE).contains("lastSentTS"));
        // A single request carries both the installed and the not-installed state.
        assertEquals(1, backend.count("/publisher/metrics", "\"com.adv.a\":{\"installed\":true",
                "\"com.adv.none\":{\"installed\":false"));
    }

    @Test
    public void queryAdvertisersReportsInstalledOnes() throws Exception {
        worker.postQueryAdvertisers(config);
        await(() -> backend.count("/publisher/advertisers") == 1);
        // Of the queried apps, only com.adv.a is installed. com.adv.none is left out of the
        // request rather than reported.
        assertEquals(1, backend.count("\"com.adv.a\":{\"STATE\":\"installed\"}"));
        assertEquals(0, backend.count("/publisher/advertisers", "com.adv.none"));
    }

    @Test
    public void clearDeviceStateReachesTheBackendThatForceRefreshPointsAt() throws Exception {
        Recorder<String> first = new Recorder<String>();
        worker.postClearDeviceState("vk", "vid", first);
        await(() -> first.end != null);
        assertEquals(1, backend.count("/publisher/device/clear", "\"vendorId\":\"vid\""));

        // Constructing a Backend sets the base URL property to the new server.
        Backend other = new Backend();  // points the setting at another server
        try {
            // After this call the worker's requests go to the new server's URL.
            worker.forceRefresheUrls();
            Recorder<String> second = new Recorder<String>();
            worker.postClearDeviceState("vk", "vid", second);
            await(() -> second.end != null);
            assertEquals("finish", second.end);
            // The clear request reached the new server.
            assertEquals(1, other.count("/publisher/device/clear"));
        } finally {
            // Only this server is shut down here. tearDown clears the property and stops the first
            // backend.
            GameRunner.shutdown(other.server);
        }
    }

    @Test
    public void gameWallOfferOpensItsClickUrlAfterAnEarlierOfferWasCancelled() throws Exception {
        PublisherConfiguration wall = new PublisherConfiguration(app, new JSONObject(("{'enabled':true,'adUnits':{'GAMEWALL_AD':"
                + "{'type':'GAMEWALL','config':{'redirectingTimeout':60000,'tutorialRedirecting':true}}}}").replace('\'', '"')), 0);
        PublisherConfiguration.Advertiser adv = new PublisherConfiguration.Advertiser(
                new JSONObject("{\"id\":\"com.adv.new\",\"clickUrl\":\"http://127.0.0.1/click\"}"));
        // the native offer waits for the game wall redirect and is cancelled meanwhile
        worker.postStartAppOffer("com.adv.new", adv, null, wall, System.currentTimeMillis(), "GAMEWALL_AD", new Recorder<Boolean>());
        // Cancelling the first offer must not stop the later offer started below.
        worker.cancelAppOffer();

        // The click reply supplies the market URL that the second offer opens.
        backend.answers.put("/publisher/click", new MockResponse().setBody("{\"url\":\"market://details?id=com.adv.new\"}"));
        Recorder<Boolean> html = new Recorder<Boolean>();
        worker.postStartAppOffer(adv, wall, "GAMEWALL_AD", html);
        await(() -> html.end != null);
        // The offer reports true and opens the market URL from the click reply.
        assertEquals(Boolean.TRUE, html.finished);
        assertEquals("market://details?id=com.adv.new", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
