/*
 * Tests the advertiser worker against a local MockWebServer and provides public helpers that the
 * publisher and ad unit tests import. Recorder captures a task's callbacks. Backend serves
 * one-time answers per path and logs every request. await polls a condition while idling the main
 * looper. startWorker builds a running worker, and claimUrl runs a reward claim and returns the
 * URL from the resulting broadcast. setUp creates a Backend, which also sets the base URL property
 * the workers send to, and tearDown stops it and clears that property.
 */
package com.cybeto.sdk.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.AbstractConfiguration.RewardStrategy;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;
import com.ideaworks3d.marmalade.GameRunner;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The advertiser worker against a local backend; its helpers serve the publisher's reward tests too. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdvertiserWorkerTest {

    /** Records a task's callbacks. */
    public static class Recorder<T> implements TaskFeedback<T> {
        /**
         * Each onResults call is appended in order. Tests sum these partial results or index into
         * them.
         */
        public final List<T> results = new ArrayList<T>();
        /**
         * Null until the task ends, then cancel, finish or error. Tests poll it to know the task
         * is done.
         */
        public String end;
        public T finished;
        public Exception error;

        public void onStart() {}

        public void onCancel() {
            end = "cancel";
        }

        public void onResults(T result) {
            results.add(result);
        }

        public void onFinish(T result) {
            finished = result;
            end = "finish";
        }

        public void onError(Exception e) {
            error = e;
            end = "error";
        }
    }

    /** A backend on 127.0.0.1: each answer set for a path is given once, else "{}"; requests are kept as "path body". */
    public static class Backend extends Dispatcher {
        /**
         * Uses a random port on 127.0.0.1. The constructor publishes the resulting URL through the
         * base URL property.
         */
        public final MockWebServer server = new MockWebServer();
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        public final Map<String, MockResponse> answers = new ConcurrentHashMap<String, MockResponse>();

        public Backend() throws Exception {
            server.setDispatcher(this);
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            System.setProperty(AbstractBackendCommunication.PROPERTY_BASE_URL, server.url("/").toString());
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            requests.add(request.getPath() + " " + request.getBody().readUtf8());
            // remove makes each canned answer single-use: a second request to the same path gets
            // {}.
            MockResponse answer = answers.remove(request.getPath());
            return answer != null ? answer : new MockResponse().setBody("{}");
        }

        /**
         * Counts recorded requests whose text contains every given text. With no texts, every
         * request counts.
         */
        public int count(String... texts) {
            int n = 0;
            synchronized (requests) {
                for (String r : requests) {
                    boolean all = true;
                    for (String t : texts) {
                        all &= r.contains(t);
                    }
                    n += all ? 1 : 0;
                }
            }
            return n;
        }

        public void stop() throws Exception {
            System.clearProperty(AbstractBackendCommunication.PROPERTY_BASE_URL);
            GameRunner.shutdown(server);
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 10 seconds before failing with timed out.
        long end = System.currentTimeMillis() + 10000;
        // Idles once up front, so tasks already posted to the main looper run before the first
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping gives worker and server threads time to progress between checks.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));  // also moves the workers' clock
        }
    }

    /**
     * Sets the context and API key, then calls init and start. Every test here uses this sequence
     * to get a running worker.
     */
    static AdvertiserWorker startWorker(Context context) {
        AdvertiserWorker worker = new AdvertiserWorker();
        worker.setContext(context);
        worker.setApiKey("key");
        worker.init();
        worker.start();
        return worker;
    }

    /** Claims points in the publisher (this app) through the advertiser worker; the claim URL it broadcast. */
    public static String claimUrl(Application app, int points) throws Exception {
        // The publisher entry names this app, so the claim broadcast and start URI target this
        // package.
        AdvertiserConfiguration.Publisher publisher = new AdvertiserConfiguration.Publisher(new JSONObject()
                .put("id", app.getPackageName()).put("lv", "2.11.8").put("startUri", "pub://start"));
        Recorder<Void> feedback = new Recorder<Void>();
        startWorker(app).postClaimReward(points, publisher, RewardStrategy.LOCAL_SYNC, feedback);
        // The claim has to end in finish, not cancel or error.
        await(() -> feedback.end != null);
        assertEquals("finish", feedback.end);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is taken as the one this claim sent.
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Utils.ACTION_REWARD, broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());
        return broadcast.getStringExtra(Utils.EXTRA_CLAIM_URL);
    }

    private Application app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new Backend();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    @Test
    public void claimRewardBroadcastsSignedUrlAndOpensPublisher() throws Exception {
        String url = claimUrl(app, 7);

        // The claim data rides as a Base64 query parameter on the publisher's startUri.
        assertTrue(url, url.startsWith("pub://start?bee7claimdata="));
        // Decoding with this app as publisher gives back 7 points and this app's id.
        ClaimData data = new ClaimData(Utils.decodeFromBase64(Uri.parse(url).getQueryParameter("bee7claimdata")),
                app.getPackageName());
        assertEquals(7, data.getPoints());
        assertEquals(app.getPackageName(), data.getAppId());
        // The same URL is also opened as an activity.
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void fetchesConfigAndLoadsStoredState() throws Exception {
        // Served once. Its ts of 5 becomes the configuration timestamp checked after the state
        // loads.
        backend.answers.put("/advertiser/config", new MockResponse().setBody("{\"ts\":5,\"publishers\":[{\"id\":\"com.pub\"}]}"));
        AdvertiserWorker worker = startWorker(app);
        Recorder<AdvertiserConfiguration> fetch = new Recorder<AdvertiserConfiguration>();
        worker.postRefreshConfig(null, fetch);
        await(() -> fetch.end != null);
        assertEquals("com.pub", fetch.finished.getPublishers().get("com.pub").getId());
        // With nothing stored yet, the single config request carries configTs 0.
        assertEquals(1, backend.count("/advertiser/config", "\"configTs\":0"));

        // Stores the fetched configuration directly, so the load below finds it.
        new AdvertiserStateStore(new AdvertiserDatabase(app, "key")).saveConfiguration(fetch.finished.getConfigJOr());
        // Posted before postLoadState on the same worker. The load then returns this session's 3
        // points.
        worker.postSaveSession(new RewardedSession("com.pub", 3, 100));
        Recorder<Pair<RewardedSession, AdvertiserConfiguration>> load = new Recorder<Pair<RewardedSession, AdvertiserConfiguration>>();
        worker.postLoadState(load);
        await(() -> load.end != null);
        assertEquals(3, load.finished.first.getPoints());
        assertEquals(5, load.finished.second.getConfigurationTimestamp());
    }

    @Test
    public void rejectionIsStoredAndCancelsLoadState() throws Exception {
        // A 403 answer ends the fetch with cancel rather than error.
        backend.answers.put("/advertiser/config", new MockResponse().setResponseCode(403));
        AdvertiserWorker worker = startWorker(app);
        Recorder<AdvertiserConfiguration> fetch = new Recorder<AdvertiserConfiguration>();
        worker.postRefreshConfig(null, fetch);
        await(() -> fetch.end != null);
        assertEquals("cancel", fetch.end);

        worker = startWorker(app);  // a new worker reads the stored rejection
        Recorder<Pair<RewardedSession, AdvertiserConfiguration>> load = new Recorder<Pair<RewardedSession, AdvertiserConfiguration>>();
        worker.postLoadState(load);
        await(() -> load.end != null);
        assertEquals("cancel", load.end);
        assertTrue(worker.isRejected());
    }

    @Test
    public void rewardEarnAndSessionEventsAreSent() throws Exception {
        AdvertiserWorker worker = startWorker(app);
        worker.postRewardEarnEvent(new Reward(5, "com.pub", 9), 9);
        worker.postAppSessionEvent("com.pub", 1000, 4000);
        // true sends the pending events now. Both earlier events go out in one request.
        worker.postSendEventsToBackEnd(true);
        await(() -> backend.count("/advertiser/events", "ADVERTISER_REWARD_EARN", "ADVERTISER_APP_SESSION") == 1);
    }

    @Test
    public void gmsFailureIsReportedOncePerFiveDays() throws Exception {
        AdvertiserWorker worker = startWorker(app);  // start() reports the missing Play services
        // The preference gets a timestamp once start has reported the failure event.
        await(() -> app.getSharedPreferences("bee7gmsevent", Context.MODE_PRIVATE).getLong("LAST_EVENT_TS", 0) > 0);
        // Reporting again right away adds no request: only one CLIENT_GMS_FAILED request is
        // recorded.
        worker.reportGMSFailure(1);
        assertEquals(1, backend.count("/advertiser/events", "CLIENT_GMS_FAILED"));
    }
}
