/*
 * Sends requests through NativeLib's HTTP client to a loopback MockWebServer and reads the outcome
 * from the recorded SendResponseToApp callbacks. setUp starts the game, clears the recorded calls
 * and initialises the client, expecting 0. tearDown cleans the client up and stops the server.
 * Helpers build the option array, submit requests, and poll in 10 ms steps of GameRunner.waitFor
 * until enough responses, a retry log line or a server hit shows up, giving up after 1000 steps,
 * about 10 s. Response arguments are read by position: 0 the id, 1 the client code, 2 the HTTP
 * status, 3 the error, 7 the body and 9 the retry count.
 */
package com.ixtenix.talkingtomcamp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ideaworks3d.marmalade.GameRunner;
import com.ideaworks3d.marmalade.ShadowNativeLib;
import com.ixtenix.talkingtomcamp.NativeLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** The game's HTTP requests through NativeLib, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class NativeHttpTest {
    private static final String RESPONSE = "native_libO7_NativeHttpClient_SendResponseToApp";
    private final MockWebServer server = new MockWebServer();
    private NativeLib lib;
    private String url;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The path /x is appended to the server's random port. The server accepts any path.
        url = "http://127.0.0.1:" + server.getPort() + "/x";
        GameRunner.start();
        ShadowNativeLib.calls.clear();
        lib = GameRunner.nativeLib();
        // Init must answer 0 before any submit.
        assertEquals(0, lib.libO7_NativeHttpClient_Init());
    }

    @After
    public void tearDown() throws Exception {
        lib.libO7_NativeHttpClient_Cleanup();
        GameRunner.shutdown(server);
    }

    /** Options as the game passes them: timeouts, retry count, backoff 10 ms x2, retry on content-type mismatch. */
    private static int[] options(int retryCount, int contentTypeRetry) {
        int[] o = new int[12];
        // Slots not set below stay at Integer.MIN_VALUE.
        Arrays.fill(o, Integer.MIN_VALUE);
        o[0] = o[1] = 5000;
        o[5] = retryCount;
        o[6] = 0;
        o[7] = 10;
        o[8] = 2;
        o[9] = contentTypeRetry;
        return o;
    }

    private int submit(int operation, String url, String[] headers, String body, int[] options) {
        // A null body is passed as null with length 0; otherwise its UTF-8 bytes and their count
        // are passed.
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        // The client returns the request id that later callbacks and cancel use.
        return lib.libO7_NativeHttpClient_RequestSubmit(new NativeHttpClientRequest(operation, url, headers,
                headers.length, bytes, bytes == null ? 0 : bytes.length, options));
    }

    /** Lets time pass until the game has n responses; returns them. Arguments: id, client code, HTTP status, error, ... body, bodyLen, retries. */
    private static List<ShadowNativeLib.Call> responses(int n) throws Exception {
        // Waits at most 1000 × 10 ms. The count is then asserted exactly, so an extra response
        // fails as well as a missing one.
        for (int i = 0; i < 1000 && ShadowNativeLib.callsOf(RESPONSE).size() < n; i++) GameRunner.waitFor(10);
        List<ShadowNativeLib.Call> calls = ShadowNativeLib.callsOf(RESPONSE);
        assertEquals(n, calls.size());
        return calls;
    }

    /** Lets time pass until the request waits for its retry. */
    private static void awaitRetry(int id) throws Exception {
        // The trailing space in the matched prefix keeps request 1 from matching the log line of
        // request 12.
        for (int i = 0; ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith("NHC retry request " + id + " ")); i++) {
            if (i == 1000) fail("request " + id + " did not wait to retry within 10 s");
            GameRunner.waitFor(10);
        }
    }

    private void awaitServerHit() throws Exception {
        // Returns once the server has received any request, failing after about 10 s.
        for (int i = 0; server.getRequestCount() == 0; i++) {
            if (i == 1000) fail("the server got no request within 10 s");
            GameRunner.waitFor(10);
        }
    }

    @Test
    public void getAndPostReachTheGame() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        // MockWebServer answers in enqueue order, so the GET gets "got" with 200 and the POST gets
        // "posted" with 201.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("posted"));
        int get = submit(1, url, new String[0], null, options(0, 0));
        int post = submit(2, url, new String[]{"Content-Type: application/json"}, "{\"a\":1}", options(0, 0));
        List<ShadowNativeLib.Call> r = responses(2);
        // Client code 0 comes with the HTTP status, and the body arrives as bytes in argument 7.
        assertEquals(Arrays.asList(get, 0, 200, "got"), Arrays.asList(r.get(0).args[0], r.get(0).args[1], r.get(0).args[2], new String((byte[]) r.get(0).args[7], StandardCharsets.UTF_8)));
        assertEquals(Arrays.asList(post, 0, 201, "posted"), Arrays.asList(r.get(1).args[0], r.get(1).args[1], r.get(1).args[2], new String((byte[]) r.get(1).args[7], StandardCharsets.UTF_8)));
        // takeRequest returns requests in arrival order, so the GET comes first.
        assertEquals("GET", server.takeRequest().getMethod());
        RecordedRequest posted = server.takeRequest();
        assertEquals("{\"a\":1}", posted.getBody().readUtf8());
        assertEquals("application/json", posted.getHeader("Content-Type"));
    }

    /** A running, a queued and a retry-waiting request (also one that never made a call) are each reported ABORTED once; an unknown id answers -1. */
    @Test
    public void cancelReportsAbortedOrAnswersUnknown() throws Exception {
        // NO_RESPONSE leaves the first request hanging, while the second is still waiting in the
        // queue.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        int id = submit(1, url, new String[0], null, options(0, 0));
        int queued = submit(1, url, new String[0], null, options(0, 0));
        awaitServerHit();
        // Cancel answers with the id it cancelled, even for the queued request cancelled first.
        assertEquals(queued, lib.libO7_NativeHttpClient_RequestCancel(queued));
        assertEquals(id, lib.libO7_NativeHttpClient_RequestCancel(id));
        // The running request is reported before the queued one, with code 2 and the abort message
        // as its error.
        List<ShadowNativeLib.Call> r = responses(2);
        assertEquals(Arrays.asList(id, 2, "Abort! Abort! Abort!"), Arrays.asList(r.get(0).args[0], r.get(0).args[1], r.get(0).args[3]));
        assertEquals(Arrays.asList(queued, 2), Arrays.asList(r.get(1).args[0], r.get(1).args[1]));
        // A second cancel of a request already reported answers -1.
        assertEquals(-1, lib.libO7_NativeHttpClient_RequestCancel(id));

        // One retry with a 60 s backoff keeps the request waiting long enough to cancel it
        // mid-wait.
        int[] slowRetry = options(1, 0);
        slowRetry[7] = 60000;
        // Port 1 on loopback refuses the connection, so the first attempt fails and the request
        // goes to its retry wait.
        int waiting = submit(1, "http://127.0.0.1:1/", new String[0], null, slowRetry);
        awaitRetry(waiting);
        assertEquals(waiting, lib.libO7_NativeHttpClient_RequestCancel(waiting));
        r = responses(3);
        assertEquals(Arrays.asList(waiting, 2), Arrays.asList(r.get(2).args[0], r.get(2).args[1]));

        // A URL that OkHttp refuses fails before any call is made; cancelled while it waits to retry, it is ABORTED too.
        int refused = submit(1, "notaurl", new String[0], null, slowRetry);
        // A URL that OkHttp rejects also reaches the retry wait, so the cancel below meets it
        // there.
        awaitRetry(refused);
        assertEquals(refused, lib.libO7_NativeHttpClient_RequestCancel(refused));
        r = responses(4);
        assertEquals(Arrays.asList(refused, 2), Arrays.asList(r.get(3).args[0], r.get(3).args[1]));
    }

    @Test
    public void cleanupCancelsTheRunningRequest() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // The hanging request is running when Cleanup is called.
        int id = submit(1, url, new String[0], null, options(0, 0));
        awaitServerHit();
        // Cleanup answers 0, reports the running request with code 2, and leaves the queue empty.
        assertEquals(0, lib.libO7_NativeHttpClient_Cleanup());
        List<ShadowNativeLib.Call> r = responses(1);
        assertEquals(Arrays.asList(id, 2), Arrays.asList(r.get(0).args[0], r.get(0).args[1]));
        assertEquals(0, NativeHttp.getInstance(null).getQueueSize());
    }

    @Test
    public void retriesUntilSuccessOrReportsFailed() throws Exception {
        // Submitted right after init: the retry needs the polling thread's handler.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        // The first attempt is disconnected at start, and the retry gets "ok".
        server.enqueue(new MockResponse().setBody("ok"));
        submit(1, url, new String[0], null, options(3, 0));
        // With port 1 refusing, both allowed retries fail.
        submit(1, "http://127.0.0.1:1/", new String[0], null, options(2, 0));
        List<ShadowNativeLib.Call> r = responses(2);
        // The first request succeeds after one retry: code 0, status 200 and no error.
        assertEquals(Arrays.asList(0, 200, null, 1), Arrays.asList(r.get(0).args[1], r.get(0).args[2], r.get(0).args[3], r.get(0).args[9]));
        assertEquals(2, server.getRequestCount());
        // The refused request ends with code 1 after 2 retries, and no connection reaches the
        // server.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(r.get(1).args[1], r.get(1).args[9]));
    }

    @Test
    public void retriesOnlyOnContentTypeMismatch() throws Exception {
        String[] json = {"Content-Type: application/json"};
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{}"));
        submit(2, url, json, "{}", options(2, 1));
        // A response whose Content-Type matches the request's is accepted at once: 0 retries and a
        // single server request.
        assertEquals(0, responses(1).get(0).args[9]);
        assertEquals(1, server.getRequestCount());
        // Three text/plain answers cover one attempt and two retries.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("no"));
        submit(2, url, json, "{}", options(2, 1));
        assertEquals(2, responses(2).get(1).args[9]);
        // After the two retries allowed, the count is 4: one request from the first submit and
        // three from this one.
        assertEquals(4, server.getRequestCount());
    }
}
