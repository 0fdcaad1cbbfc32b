package com.cybeto.sdk.adunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cybeto.sdk.advertiser.AdvertiserWorkerTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.ideaworks3d.marmalade.GameRunner;
import com.ixtenix.talkingtomcamp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

/** The video ad unit against a local backend: init, load, show, reward, click, close, events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdUnitManagerTest {

    /**
     * Single quotes become double quotes before the config is served. The daily cap of 3 and offer
     * cap of 1 decide capsDecideWhatLoads. With exchangeRate 2, videoReward 5 turns into the 10
     * currency units asserted after a watched video. eventsInterval 1 keeps event batches close
     * together.
     */
    static final String CONFIG = "{'ts':1000,'enabled':true,'eventsInterval':1,'eventsBatchSize':50,"
            + "'exchangeRate':2,'adUnits':{'VIDEO_AD':{'type':'VIDEO','config':{'dailyCap':3,'offerCap':1},'offers':["
            + "{'id':'com.adv.one','name':'One','campaignId':7,'videoReward':5,'videoUrl':'https://cdn.example/1.mp4','clickUrl':'https://ads.example/1'},"
            + "{'id':'com.adv.two','name':'Two','campaignId':8,'videoReward':3,'videoUrl':'https://cdn.example/2.mp4','clickUrl':'https://ads.example/2'}]}}}";

    private Application app;
    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the dispatcher adds entries on the server's thread while the test reads
     * them. Each entry is the path, a space, then the request body.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the callback names in order: loaded, failed, rewarded with app id, points and
     * currency, and closed.
     */
    private final List<String> calls = new ArrayList<String>();
    private AdUnitManager manager;
    /**
     * Volatile because the dispatcher thread decrements it while the test thread sets it.
     */
    private volatile int configErrors;  // config fetches answered with an error first

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                requests.add(path + " " + request.getBody().readUtf8());
                // Post-decrement: with configErrors at 1, the first fetch sees 1 and gets a 500,
                // the count drops to 0, and later fetches get the config. Once below 1 it keeps
                // falling, but no further error is served.
                if (path.equals("/publisher/config") && configErrors-- > 0) {
                    return new MockResponse().setResponseCode(500);
                }
                if (path.equals("/publisher/config")) {
                    return new MockResponse().setBody(CONFIG.replace('\'', '"'));
                }
                if (path.equals("/publisher/click")) {
                    // Every click gets a market URL. The click test expects the app to open that
                    // URL.
                    return new MockResponse().setBody("{\"url\":\"market://details?id=com.adv.one\"}");
                }
                return new MockResponse().setBody("{}");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The manager's requests go to the base URL in this property, so it has to be set before
        // the manager makes its first request.
        System.setProperty(AbstractBackendCommunication.PROPERTY_BASE_URL, server.url("/").toString());
        // Both singletons are cleared by reflection, so each test builds a new manager and
        // publisher instead of reusing ones configured by an earlier test.
        for (Class<?> c : new Class<?>[] {AdUnitManager.class, DefaultPublisher.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        manager = AdUnitManager.getInstance();
        manager.setAdUnitCallbacks("VIDEO_AD", new AdUnitManager.AdUnitCallbacks() {
            @Override
            public void adLoaded(String unitId) {
                calls.add("loaded");
            }

            @Override
            public void adLoadFailed(String unitId) {
                calls.add("failed");
            }

            @Override
            public void adRewarded(String unitId, Reward reward) {
                calls.add("rewarded " + reward.getAppId() + " " + reward.getBee7Points() + " " + reward.getVirtualCurrencyAmount());
            }

            @Override
            public void adUnitClosed(String unitId) {
                calls.add("closed");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property and stopping the server keeps the next test from sending to a
        // closed port.
        System.clearProperty(AbstractBackendCommunication.PROPERTY_BASE_URL);
        GameRunner.shutdown(server);
    }

    /**
     * Reports whether any recorded path or body contains text. Holding the list's lock keeps the
     * dispatcher from adding an entry in the middle of the loop.
     */
    private boolean requested(String text) {
        synchronized (requests) {
            for (String r : requests) {
                if (r.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void load() throws InterruptedException {
        // The size is taken before loading, so the wait ends on the callback this load caused,
        // whether it is loaded or failed.
        int before = calls.size();
        manager.loadUnit("VIDEO_AD");
        await(() -> calls.size() > before);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void initLoadShowRewardClickClose() throws Exception {
        manager.init(app, "key");
        load();  // queued until the fetched config enables the publisher
        assertEquals("[loaded]", calls.toString());
        assertTrue(requested("/publisher/config"));

        // showUnit returns true and posts the activity start to the main looper, which idle() then
        // runs.
        assertTrue(manager.showUnit("VIDEO_AD"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Bee7VideoUnitActivity.class.getName(), intent.getComponent().getClassName());
        // The show alone already adds one to the daily total in bee7VUTotalCap.
        assertEquals(1, app.getSharedPreferences("bee7VUTotalCap", Context.MODE_PRIVATE).getInt("totalCap", 0));

        ActivityController<Bee7VideoUnitActivity> controller = Robolectric.buildActivity(Bee7VideoUnitActivity.class, intent).setup();
        ShadowVideoView video = shadowOf((VideoView) controller.get().findViewById(R.id.bee7_video_unit_video_frame));
        assertEquals("https://cdn.example/1.mp4", video.getVideoURIString());
        // Prepared starts playback. Completion is signalled twice to check that the reward is paid
        // only once.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("[loaded, rewarded com.adv.one 5 10]", calls.toString());
        shadowOf(Looper.getMainLooper()).idle();  // lays out the end screen
        View screen = controller.get().getWindow().getDecorView();
        // Draws the decor view into a bitmap and saves it as a PNG under target/screenshots.
        // Nothing asserts on the image.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/cybeto_video_unit.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        controller.get().findViewById(R.id.bee7_video_unit_offer_button).performClick();
        // The click goes to the backend first. The activity opened afterwards carries the URL from
        // the backend's reply.
        await(() -> requested("/publisher/click"));
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, since locals captured
        // by a lambda must be effectively final.
        await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("market://details?id=com.adv.one", opened[0].getDataString());

        controller.get().findViewById(R.id.bee7_video_unit_close_icon).performClick();
        // The close click followed by destroy reports closed exactly once, after the reward.
        controller.pause().stop().destroy();
        assertEquals("[loaded, rewarded com.adv.one 5 10, closed]", calls.toString());
        await(() -> requested("VIDEO_CLOSED"));  // in the next batch, an events interval later
        // The other video events were sent in the same or earlier batches.
        assertTrue(requested("VIDEO_START") && requested("PUBLISHER_IMPRESSION") && requested("PUBLISHER_REWARD_CLAIMED"));

        // the clicked offer installed: the next refresh, an hour on, reports the conversion
        PackageInfo installed = new PackageInfo();
        // Installing com.adv.one after its click is what the conversion report picks up.
        installed.packageName = "com.adv.one";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // idleFor moves the shadow clock forward an hour, so the delayed refresh runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        await(() -> requested("/publisher/conversions {\"apps\":[\"com.adv.one\"]"));
        System.out.println("callbacks: " + calls);
    }

    @Test
    public void capsDecideWhatLoads() throws Exception {
        SharedPreferences total = app.getSharedPreferences("bee7VUTotalCap", Context.MODE_PRIVATE);
        SharedPreferences offer = app.getSharedPreferences("bee7VUOfferCap", Context.MODE_PRIVATE);
        // commit writes synchronously, so the count is in place before init reads it. A totalCap
        // of 3 with today's timestamp equals the daily cap.
        total.edit().putInt("totalCap", 3).putLong("totalCapTs", System.currentTimeMillis()).commit();
        manager.init(app, "key");
        load();
        assertEquals("[failed]", calls.toString());  // daily cap of 3 reached

        // a count of an earlier day is reset, offer counts with it
        total.edit().putLong("totalCapTs", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        // An offer count of 1 would block com.adv.one, but the day reset clears it, so the load
        // succeeds and offers com.adv.one again.
        offer.edit().putInt("com.adv.one", 1).commit();
        load();
        assertEquals("[failed, loaded]", calls.toString());
        assertTrue(offer.getAll().isEmpty());
        assertTrue(manager.showUnit("VIDEO_AD"));
        // With no cap in the way, the first offer in config order is the one shown.
        assertEquals("com.adv.one", manager.getCurrentAppOffer("VIDEO_AD").getId());

        // com.adv.one was shown once today: its offer cap of 1 leaves com.adv.two
        load();
        assertTrue(manager.showUnit("VIDEO_AD"));
        assertEquals("com.adv.two", manager.getCurrentAppOffer("VIDEO_AD").getId());
        load();
        // After two shows, com.adv.one and com.adv.two both sit at their offer cap of 1, so the
        // fourth load fails.
        assertEquals("[failed, loaded, loaded, failed]", calls.toString());  // both capped
    }

    @Test
    public void closeAt95PercentRewardsOnce() throws Exception {
        manager.init(app, "key");
        load();
        assertTrue(manager.showUnit("VIDEO_AD"));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<Bee7VideoUnitActivity> controller =
                Robolectric.buildActivity(Bee7VideoUnitActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        VideoView view = controller.get().findViewById(R.id.bee7_video_unit_video_frame);
        // A duration of 1000 with a seek to 950 puts playback at 95 percent.
        shadowOf(view).setDuration(1000);
        view.seekTo(950);
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();  // the progress reaches 95 %
        controller.get().findViewById(R.id.bee7_video_unit_close_icon).performClick();
        controller.pause().stop().destroy();
        assertEquals("[loaded, rewarded com.adv.one 5 10, closed]", calls.toString());
        await(() -> requested("VIDEO_CLOSED"));  // a batch after the watched event
        // Counts the quoted VIDEO_WATCHED across all request text. split with limit -1 keeps
        // trailing empty pieces, so the number of pieces minus one equals the number of matches.
        // Exactly one watched event was sent.
        assertEquals(1, String.join("", requests).split("\"VIDEO_WATCHED\"", -1).length - 1);
    }

    @Test
    public void loadQueuedWhileConfigFailsLoadsAfterNextFetch() throws Exception {
        // The first config fetch gets a 500.
        configErrors = 1;
        manager.init(app, "key");
        manager.loadUnit("VIDEO_AD");
        // Waits until a retry is scheduled on the main looper, which shows the failed fetch has
        // been handled.
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);  // the next fetch
        // Running an hour of looper time fires the retry. It succeeds and releases the load that
        // was queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        await(() -> !calls.isEmpty());
        assertEquals("[loaded]", calls.toString());
    }
}
