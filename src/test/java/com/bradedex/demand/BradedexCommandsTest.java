/*
 * Drives the game's native bridge commands through GameRunner under Robolectric and checks what
 * each one leaves behind: log lines written only after storage access is granted, the one-line
 * game cache and the sign string, the backend page opened in a web view, and a notice form posted
 * to a local server whose reply items come back to the game as events. Every test starts the game
 * activity first. GameRunner.call takes the command and its arguments as one string, quoting an
 * argument that holds a space, while nativeLib() calls the bridge methods with separate arguments.
 * Tests that touch JVM-wide state, TtcLog's statics or the backend system property, reset or
 * restore it themselves.
 */
package com.bradedex.demand;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ideaworks3d.marmalade.GameRunner;
import com.ideaworks3d.marmalade.ShadowNativeLib;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingtomcamp.TtcLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NativeLib_BradedexCall / NativeLib_BradedexGetString as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class BradedexCommandsTest {

    @Test
    public void logStartsOnceTheStoragePermissionIsGrantedAndAppendsTimestampedLines() throws Exception {
        // TtcLog keeps its path for the JVM: forget the one an earlier test's start may have set
        for (String name : new String[] {"mTtcLog", "Path"}) {
            Field field = TtcLog.class.getDeclaredField(name);
            field.setAccessible(true);
            // Path gets an empty string and mTtcLog null, the values a fresh JVM would have, so
            // this start behaves the same whichever test ran before it.
            field.set(null, name.equals("Path") ? "" : null);
        }
        Activity game = GameRunner.start();
        File log = new File(Environment.getExternalStorageDirectory(), "TTC.log");
        GameRunner.call("NativeLib_BradedexCall LogCache before");
        // Before any grant, LogCache writes nothing, so the log file must not exist yet.
        assertFalse(log.exists());

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Starting the game already asked for storage access with request code 100, the same code
        // handed back to the activity below.
        assertEquals(100, shadowOf(game).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Both the shadow grant and the activity's result callback are given, so the log can start
        // whichever of the two the code checks.
        game.onRequestPermissionsResult(100, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        GameRunner.call("NativeLib_BradedexCall LogCache \"level 3\"");
        TtcLog.writeLog("second");
        // The file is split on CRLF. Two lines in all show that the call made before the grant
        // left nothing behind.
        String[] lines = new String(Files.readAllBytes(log.toPath())).split("\r\n");
        assertEquals(2, lines.length);
        // The first line is a date and time, then a fixed prefix, then the message with its quotes
        // removed, so "level 3" arrives as level 3.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d :  Unity: level 3"));
        // writeLog called directly uses the same timestamp and separator but adds no prefix before
        // the text.
        assertTrue(lines[1], lines[1].endsWith(" : second"));
    }

    @Test
    public void gameCacheKeepsOneLineAndSignIsTheHmac() throws Exception {
        GameRunner.start();
        // Before anything is stored, the GameCache getter gives back {"a":"b"}.
        assertEquals("{\"a\":\"b\"}", GameRunner.call("NativeLib_BradedexGetString GameCache \"\""));
        // The stored JSON holds newlines, for example {"coins":\n10}\n, and it reads back as
        // {"coins":10} on a single line.
        GameRunner.nativeLib().NativeLib_BradedexCall("GameCache", "{\"coins\":\n10}\n");
        assertEquals("{\"coins\":10}", GameRunner.call("NativeLib_BradedexGetString GameCache \"\""));
        // HMAC-SHA1 with the code's key, Base64
        assertEquals("QLwI0u/eQvCeMmsN05hg8LicWSo=", GameRunner.call("NativeLib_BradedexGetString sign t=1&u=p42"));
    }

    @Test
    public void showUrlViewOpensThePageOnTheBackendSettingAndBackClosesIt() throws Exception {
        String before = System.getProperty(FunNetworks.BACKEND_URL_PROPERTY);
        // Port 9 on the loopback address works because nothing is fetched. Only the URL handed to
        // the web view is checked.
        System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, "http://127.0.0.1:9/");
        try {
            Activity game = GameRunner.start();
            // The privacy_policy argument resolves to privacy.html appended to the backend
            // setting.
            GameRunner.call("NativeLib_BradedexCall showUrlView privacy_policy");
            Activity page = GameRunner.top();
            assertTrue(page instanceof TheLawWebview);
            // The web view is the first child of the page's content view.
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://127.0.0.1:9/privacy.html", shadowOf(web).getLastLoadedUrl());
            // The back command finishes the page, so the game activity is on top again.
            GameRunner.call("back");
            assertEquals(game, GameRunner.top());
        } finally {
            // Puts the property back as it was, clearing it when it had no value, so later tests
            // see the default backend.
            if (before == null) System.clearProperty(FunNetworks.BACKEND_URL_PROPERTY);
            else System.setProperty(FunNetworks.BACKEND_URL_PROPERTY, before);
        }
    }

    @Test
    public void noticePostsTheFormAndSendsEachItemAsEvent1000() throws Exception {
        MockWebServer server = new MockWebServer();
        // The reply's data array holds an object and a string. Each item reaches the game as its
        // own event.
        server.enqueue(new MockResponse().setBody("{\"code\":\"200\",\"data\":[{\"id\":1},\"two\"]}"));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            GameRunner.start();
            // Calls made while the game started are dropped, so only the notice's events are
            // counted.
            ShadowNativeLib.calls.clear();
            // The form's sign value holds +, / and =. These must reach the server percent-encoded.
            String message = "{\"url\":\"" + server.url("/notice") + "\",\"data\":\"t=1&sign=a+b/c=\"}";
            // The call returns an empty string at once. The reply reaches the game later on
            // another path, hence the wait below.
            assertEquals("", GameRunner.nativeLib().NativeLib_BradedexGetString("notice", message));
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            // Only the values are encoded: a+b/c= becomes a%2Bb%2Fc%3D, while & and the = after
            // each name stay as separators.
            assertEquals("t=1&sign=a%2Bb%2Fc%3D", request.getBody().readUtf8());
            GameRunner.await("the notice's two items did not reach the game",
                    () -> ShadowNativeLib.callsOf("native_NativeLib_Bradedex_SendEventToApp").size() >= 2);
            // The object arrives as its JSON text and the string as plain text, both under event
            // id 1000.
            assertEquals(Arrays.asList("{\"id\":1}", "two"), ShadowNativeLib.events("native_NativeLib_Bradedex_SendEventToApp", 1000));
        } finally {
            // Runs in finally, so the server is stopped even when an assertion failed.
            GameRunner.shutdown(server);
        }
    }
}
