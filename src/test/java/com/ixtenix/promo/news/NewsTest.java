/*
 * Drives the news feature through the game's native calls, with most tests serving a grid JSON and
 * PNG creatives from a local MockWebServer and then checking readiness, the pager views and stored
 * preferences. setUp points the backend property at the server before any test starts the game,
 * and tearDown clears it and stops the server. startGame and awaitNews count AutoNewsManager's
 * "Initing news data" log lines to learn when a grid was taken. They also wait until no
 * PromoCreativeImageHandler thread is alive and the main looper is idle. newSession fakes a 31 s
 * pause so that readiness tied to sessions can change, and two tests build a NewsVideoView or a
 * PromoCreativeHandler directly instead of going through the game.
 */
package com.ixtenix.promo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.GameRunner;
import com.ideaworks3d.marmalade.ShadowNativeLib;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.promo.news.creative.PromoCreativeHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.promo.news.ui.NewsVideoView;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPager;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.ixtenix.talkingtomcamp.NativeLib;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** News and the grid button, as the game reaches them through NativeLib, with the grid and the creatives on a local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {
    /**
     * The server picks its port when it starts, so every URL must come from server.url after setUp
     * has run; serveGrid and image rely on this.
     */
    private final MockWebServer server = new MockWebServer();
    /** Path to body; other paths answer 404. */
    private final ConcurrentHashMap<String, byte[]> files = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // The dispatcher looks up files on every request, so a test can change the served grid
        // between refreshes without restarting the server; the map is concurrent because dispatch
        // runs on the server's own threads.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the encoded path is matched, so query strings are ignored; an unlisted path
                // such as /news/missing.png answers 404, which the tests use as a failed download.
                byte[] body = files.get(request.getRequestUrl().encodedPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(body));
            }
        });
        // Port 0 on loopback lets the system choose any free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, server.url("/").toString());
        // The sizes matter: 320x180 pages are wide, and the 40x40 button is later recognised by
        // its width.
        files.put("/news/page1.png", png(320, 180));
        files.put("/news/page2.png", png(320, 180));
        files.put("/news/button.png", png(40, 40));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(FunNetworks.BACKEND_URL_PROPERTY);
        GameRunner.shutdown(server);
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap of the given size, since only its dimensions matter; PNG is
        // lossless, so the quality value has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /** A grid whose "pc" holds the auto news (nC) and the manual news (mC), each given as its creatives' JSON. */
    private void serveGrid(boolean landscape, String autoCreatives, String manualCreatives) throws Exception {
        // The auto news takes the landscape argument while the manual news is always landscape;
        // the creative lists are spliced in as raw text, so callers must pass comma-joined JSON
        // objects.
        JSONObject pc = new JSONObject()
                .put("nC", new JSONObject("{\"id\":\"n\",\"landscape\":" + landscape + ",\"creatives\":[" + autoCreatives + "]}"))
                .put("mC", new JSONObject("{\"id\":\"m\",\"landscape\":true,\"creatives\":[" + manualCreatives + "]}"));
        // Replacing this entry changes only what the next grid download returns; the app sees it
        // after a new start or libO7_ForceGridRefresh.
        files.put("/grid/android", new JSONObject().put("pc", pc).toString().getBytes("UTF-8"));
    }

    private String image(String id, String path) {
        return "{\"id\":\"" + id + "\",\"backgroundUrl\":\"" + url(path) + "\"}";
    }

    /** Starts the app as the engine does and lets the game init it; the grid and the creatives download. */
    private Activity startGame() throws Exception {
        // Counted before the start, so a log line from an earlier start in the same test (the
        // first test starts twice) is not taken as this one.
        long grids = gridsTaken();
        Activity activity = GameRunner.start();
        GameRunner.call("libO7_Init false false 0 \"\" \"\"");
        awaitNews(grids + 1);
        return activity;
    }

    /** How many grids the game has handed to the news so far. */
    private static long gridsTaken() {
        // ShadowLog keeps every log line of the test, so this count only grows within a test and
        // can serve as a progress counter.
        return ShadowLog.getLogsForTag("AutoNewsManager").stream().filter(log -> log.msg.startsWith("Initing news data")).count();
    }

    /** Lets time pass until the news have taken that many grids and no creative is loading or waiting to be handed on. */
    private static void awaitNews(long grids) throws Exception {
        // All three must hold at once: a taken grid with an image still downloading on a worker
        // thread, or a result posted to the main looper but not yet run, would leave readiness
        // unsettled.
        GameRunner.await("news took no grid " + grids + " or its creatives did not load",
                () -> gridsTaken() >= grids && !creativeLoading() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean creativeLoading() {
        // Image downloads run on threads named PromoCreativeImageHandler, so a live thread of that
        // name means a creative is still loading.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().equals("PromoCreativeImageHandler")) {
                return true;
            }
        }
        return false;
    }

    /** Back after 31 s in the background: a new session. */
    private static void newSession() throws Exception {
        GameRunner.call("pause");
        // Idling the main looper for 31 s runs every delayed task due in that span, as a real stay
        // in the background would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        GameRunner.call("resume");
    }

    private static ViewGroup softViews(Activity activity) {
        return (ViewGroup) activity.findViewById(com.ixtenix.talkingtomcamp.R.id.softViewPlaceholder);
    }

    private static List<Object> events() {
        // Only PauseApp events sent through native_libO7_SendEventToApp are returned; showing a
        // news should add exactly one.
        return ShadowNativeLib.events("native_libO7_SendEventToApp", NativeLib.NATIVELIB_EVENT_PauseApp);
    }

    @Test
    public void autoNewsIsReadyAfterANewSessionAndClosingRecordsItAsShown() throws Exception {
        serveGrid(true, image("p1", "/news/page1.png") + "," + image("p2", "/news/page2.png"), image("m", "/news/page2.png"));
        Activity activity = startGame();
        assertEquals("first session keeps it back", 0, GameRunner.call("libO7_isNewsReady"));
        newSession();
        assertEquals(1, GameRunner.call("libO7_isNewsReady"));

        // Cleared so that events() counts only the PauseApp sent by this ShowNews.
        ShadowNativeLib.calls.clear();
        GameRunner.call("libO7_ShowNews true");
        // The news pager is added as the only child of the soft view placeholder and is removed
        // again on close.
        assertEquals(1, softViews(activity).getChildCount());
        assertEquals(1, events().size());
        NewsViewPager pager = (NewsViewPager) activity.findViewById(R.id.view_pager_news);
        // The starting page is read rather than assumed, so the right arrow is checked as a step
        // of one, e.g. page 0 to page 1 of the two served.
        int page = pager.getCurrentItem();
        GameRunner.call("click image_arrow_right");
        assertEquals(page + 1, pager.getCurrentItem());
        GameRunner.waitFor(1000); // the close button of automatic news shows after a second
        GameRunner.call("click image_close");
        assertEquals(0, softViews(activity).getChildCount());
        // Closing sends one RestoreApp, pairing the PauseApp sent on show.
        assertEquals(1, ShadowNativeLib.events("native_libO7_SendEventToApp", NativeLib.NATIVELIB_EVENT_RestoreApp).size());
        assertEquals(0, GameRunner.call("libO7_isNewsReady"));
        // This flag in the "prefs" file is what later drops the same news at a new start.
        assertTrue(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("AutoNewsManager.News.Shown", false));

        // Changed news in the session the last one was shown in waits for the next session.
        serveGrid(true, image("p2", "/news/page2.png"), image("m", "/news/page2.png"));
        long grids = gridsTaken();
        // The refresh downloads the changed grid without a restart; waiting for one more taken
        // grid makes the next check see the new news.
        GameRunner.call("libO7_ForceGridRefresh");
        awaitNews(grids + 1);
        assertEquals("same session", 0, GameRunner.call("libO7_isNewsReady"));
        newSession();
        assertEquals(1, GameRunner.call("libO7_isNewsReady"));
        GameRunner.call("libO7_ShowNews true");
        GameRunner.waitFor(1000);
        GameRunner.call("click image_close");
        // Already shown: the same news is dropped at the next start.
        startGame();
        newSession();
        assertEquals(0, GameRunner.call("libO7_isNewsReady"));
    }

    @Test
    public void creativesThatFailToDownloadAreLeftOutAndNewsWithoutAnyIsNeverReady() throws Exception {
        // p1 loads and "gone" gets a 404, so the auto news keeps one page; the manual news's only
        // creative gets a 404, so it keeps none.
        serveGrid(true, image("p1", "/news/page1.png") + "," + image("gone", "/news/missing.png"), image("m", "/news/missing.png"));
        Activity activity = startGame();
        newSession();
        GameRunner.call("libO7_ShowNews true");
        assertEquals("one page: no arrows", View.GONE, activity.findViewById(R.id.image_arrow_right).getVisibility());
        GameRunner.waitFor(1000);
        GameRunner.call("click image_close");
        // Both the button and the grid view have nothing to show once the manual news has lost its
        // only page.
        GameRunner.call("libO7_AddGridButton 0 0");
        GameRunner.call("libO7_ShowGridView");
        assertEquals("the manual news has no page", View.GONE, activity.findViewById(com.ixtenix.talkingtomcamp.R.id.grid_button).getVisibility());
        assertEquals("no pager for it", 0, softViews(activity).getChildCount());

        // Now every creative fails, so no session can make the auto news ready.
        serveGrid(true, image("gone", "/news/missing.png"), image("m", "/news/missing.png"));
        long grids = gridsTaken();
        GameRunner.call("libO7_ForceGridRefresh");
        awaitNews(grids + 1);
        newSession();
        assertEquals("news without a page is never ready", 0, GameRunner.call("libO7_isNewsReady"));
    }

    @Test
    public void gridButtonShowsTheManualNewsImageAndOpensTheManualNews() throws Exception {
        serveGrid(true, image("p1", "/news/page1.png"),
                "{\"id\":\"m\",\"backgroundUrl\":\"" + url("/news/page2.png") + "\",\"buttonUrl\":\"" + url("/news/button.png") + "\"}");
        Activity activity = startGame();
        ImageView button = (ImageView) activity.findViewById(com.ixtenix.talkingtomcamp.R.id.grid_button);
        GameRunner.call("libO7_AddGridButton 20 30");
        assertEquals(View.VISIBLE, button.getVisibility());
        // 40 is the width of button.png from setUp, so the button shows the button image and not
        // the 320 px background.
        assertEquals(40, ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
        assertEquals(0, GameRunner.call("libO7_ManualNewsButtonShown"));

        GameRunner.call("click grid_button");
        assertEquals(1, softViews(activity).getChildCount());
        assertEquals("manual news closes at once", View.VISIBLE, activity.findViewById(R.id.image_close).getVisibility());
        GameRunner.call("click image_close");
        // After removal the button is hidden, yet ShowGridView below still opens the manual news
        // pager.
        GameRunner.call("libO7_RemoveGridButton");
        assertEquals(View.GONE, button.getVisibility());
        GameRunner.call("libO7_ShowGridView");
        assertEquals(1, softViews(activity).getChildCount());
    }

    @Test
    public void videoNewsStaysOpenWhenPausedBeforeItsPlayerAndClosesOnPauseAfterAClick() throws Exception {
        // Only four bytes are served for the clip; the test checks view states, not playback.
        files.put("/news/clip.mp4", new byte[] {0, 0, 0, 24});
        serveGrid(true, "{\"id\":\"v\",\"videoUrl\":\"" + url("/news/clip.mp4") + "\"}", image("m", "/news/page2.png"));
        Activity activity = startGame();
        newSession();
        GameRunner.call("libO7_ShowNews true");
        View video = activity.findViewById(R.id.news_video_texture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.news_video_container).getVisibility());

        // Pausing hides the texture view, but while no player exists the news itself stays open
        // across the pause.
        GameRunner.call("pause");
        assertEquals(View.GONE, video.getVisibility());
        GameRunner.call("resume");
        assertEquals("no player yet: still open", 1, softViews(activity).getChildCount());
        assertEquals(View.VISIBLE, video.getVisibility());

        // After a click on the video, the next pause is taken as leaving the app through that
        // click, and the news closes.
        video.performClick();
        GameRunner.call("pause");
        assertEquals("the click led out of the app", 0, softViews(activity).getChildCount());
    }

    @Test
    public void videoStartedOnASurfaceThatAlreadyExistsPlays() {
        String clip = url("/news/clip.mp4");
        // Registers a 5000 ms clip with no preparation delay under this URL, so the shadow player
        // can prepare it while nothing is served for that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(5000, 0));
        NewsVideoView video = new NewsVideoView(RuntimeEnvironment.getApplication());
        // The surface texture exists before start is called, so start has to play on it rather
        // than wait for a surface to appear.
        video.setSurfaceTexture(new SurfaceTexture(0));
        final List<String> outcome = new ArrayList<>();
        video.start(clip, new OnNewsVideoController() {
            public void onStarted() { outcome.add("started"); }
            public void onProgress(int duration) { }
            public void onError(int where) { outcome.add("error"); }
            public void onCompleted(Bitmap frame) { outcome.add("completed"); }
            public void onSound(boolean muted) { }
        });
        // Idling the main looper runs the player callbacks; the outcome must be exactly one
        // onStarted, with no error or completion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("started"), outcome);
    }

    @Test
    public void narrowNewsKeepsThePagerCentredWhenItsWidthIsAdjusted() throws Exception {
        // Square 180x180 pages in portrait news make the pager narrower than its container, so its
        // width gets adjusted.
        files.put("/news/square.png", png(180, 180));
        serveGrid(false, image("p1", "/news/square.png") + "," + image("p2", "/news/square.png"), image("m", "/news/page2.png"));
        Activity activity = startGame();
        newSession();
        GameRunner.call("libO7_ShowNews true");
        // 100 ms lets a layout pass run, after which the pager width and arrows are set.
        GameRunner.waitFor(100);
        NewsViewPager pager = (NewsViewPager) activity.findViewById(R.id.view_pager_news);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pager.getLayoutParams();
        assertTrue(params.width > 0 && params.width < activity.findViewById(R.id.view_pager_container).getWidth());
        // getRule gives 0 for a rule that is not set, so a non-zero value means the pager is
        // centred.
        assertNotEquals(0, params.getRule(RelativeLayout.CENTER_IN_PARENT));
        assertEquals("arrows shown once the width is known", View.VISIBLE, activity.findViewById(R.id.image_arrow_left).getVisibility());
    }

    @Test
    public void creativePreparationReportsAnErrorOverAFinishAndCancelsARepeat() throws Exception {
        // The background downloads but the overlay answers 404, so preparation must fail.
        PromoCreativeData data = PromoCreativeData.fromJson(new JSONObject()
                .put("id", "c").put("backgroundUrl", url("/news/page1.png")).put("overlayUrl", url("/news/missing.png")));
        PromoCreativeHandler handler = new PromoCreativeHandler(data, new PromoCreativeImageHandlerPool(),
                RuntimeEnvironment.getApplication().getCacheDir().getPath());
        final List<String> outcome = new ArrayList<>();
        TaskFeedback<byte[]> feedback = new TaskFeedback<byte[]>() {
            public void onStart() { outcome.add("start"); }
            public void onCancel() { outcome.add("cancel"); }
            public void onFinish(byte[] result) { outcome.add("finish"); }
            public void onError(Exception exception) { outcome.add("error"); }
        };
        // The second argument is false, so this is not a forced preparation; a later unforced call
        // on a handler that is done is cancelled.
        handler.prepareAsync(feedback, false);
        // Downloads run on a worker thread, so the test waits on isDone rather than for a fixed
        // time.
        GameRunner.await("the creative's preparation did not end", handler::isDone);
        // The error is reported in place of a finish even though the background image loaded.
        assertEquals(List.of("start", "error"), outcome);
        assertFalse(handler.isReady());

        outcome.clear();
        handler.prepareAsync(feedback, false);
        // The repeat reports start and then cancel at once, with no waiting in between.
        assertEquals("done: not again unless forced", List.of("start", "cancel"), outcome);
    }
}
