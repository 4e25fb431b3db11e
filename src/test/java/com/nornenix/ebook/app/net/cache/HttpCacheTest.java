/*
 * Drives HttpCache.getJson and its request tasks against a loopback server whose every path
 * answers {"v":value} with one fixed Last-Modified, a 304 when the request carries that date in
 * If-Modified-Since, and a 500 while failing is set. Tests flip value and failing between calls
 * and count requests to tell cached answers from server ones; events posted on the default
 * EventBus are collected through onEvent.
 */
package com.nornenix.ebook.app.net.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.utils.EventMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HttpCacheTest {
    private static final String LAST_MODIFIED = "Mon, 14 Dec 2026 10:00:00 GMT";
    private HttpServer server;
    private String base;
    /**
     * These are volatile because the server's handler threads read value and failing and bump
     * requests while the test thread changes and reads them.
     */
    private volatile int value = 1;
    private volatile boolean failing;
    private volatile int requests;
    private final List<EventMessage> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                requests++;
                if (failing) {
                    ex.sendResponseHeaders(500, -1);
                    ex.close();
                    return;
                }
                // Only the exact date this server sends matches, so only a request replaying a
                // stored Last-Modified gets the 304.
                if (LAST_MODIFIED.equals(ex.getRequestHeaders().getFirst("If-Modified-Since"))) {
                    ex.sendResponseHeaders(304, -1);
                    ex.close();
                    return;
                }
                byte[] body = ("{\"v\":" + value + "}").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
                ex.sendResponseHeaders(200, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        // Unregistered before the server stops, so the bus keeps no subscriber from a finished
        // test.
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread.
     */
    @Subscribe
    public void onEvent(EventMessage message) {
        events.add(message);
    }

    @Test
    public void cachedGetSendsIfModifiedSinceAndAnswersA304FromTheCache() {
        // The first call stores v=1 with its Last-Modified; the second sends that date back, gets
        // a 304 and answers from the stored row although the server now holds 2.
        assertEquals(1, HttpCache.getJson(base + "/a", true).optInt("v"));
        value = 2;
        assertEquals(1, HttpCache.getJson(base + "/a", true).optInt("v"));
        assertEquals(2, requests);
        // Forced data younger than a week is served without asking the server.
        assertEquals(1, HttpCache.getJson(base + "/a", true, true).optInt("v"));
        assertEquals(2, requests);
        // Without the cache flag the server's current body comes back.
        assertEquals(2, HttpCache.getJson(base + "/b").optInt("v"));
    }

    @Test
    public void finalCacheKeepsTheLastAnswerForWhenTheServerFails() {
        // The fifth flag keeps /config's last good answer: once the server returns 500 it still
        // yields 1, while /plain, fetched without it, gives null.
        assertEquals(1, HttpCache.getJson(base + "/config", false, false, false, true).optInt("v"));
        assertEquals(1, HttpCache.getJson(base + "/plain").optInt("v"));
        failing = true;
        assertEquals(1, HttpCache.getJson(base + "/config", false, false, false, true).optInt("v"));
        assertNull(HttpCache.getJson(base + "/plain"));
    }

    @Test
    public void whitelistRequestWithNothingCachedFallsBackToTheDefaultCopy() {
        assertEquals(1, HttpCache.getJson(base + "/white", true, false, true).optInt("v"));
        failing = true;
        // This URL was never fetched and the server fails, yet the answer is 1; one event with the
        // standby-url key is posted and auto-refresh reads as off.
        assertEquals(1, HttpCache.getJson(base + "/never-cached", true, false, true).optInt("v"));
        assertEquals(1, events.size());
        assertEquals("SP_SEND_LOAD_STANDBY_URL_KEY", events.get(0).getKey());
        assertFalse(ShareHelper.getInstance().isAutoRefresh());
        // Puts the shared flag back on for later tests.
        ShareHelper.getInstance().setAutoRefresh(true);
    }

    @Test
    public void helperSendsHeadersAsHeadersAndParamsAndBodyInTheirPlaces() throws Exception {
        // Added to the running server; HttpServer routes by the longest matching path, so /echo
        // wins over the root handler.
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Echoes the method, the query, the Token header and the whole body, which the \\A
                // delimiter lets next() read as one token.
                String text = ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + ex.getRequestHeaders().getFirst("Token")
                        + " " + new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                byte[] body = ("{\"status\":1,\"info\":" + JSONObject.quote(text) + "}").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        assertEquals("PUT id=7 t1 {\"a\":1}", send(HttpCache.HttpMethod.put));
        assertEquals("DELETE id=7 t1 {\"a\":1}", send(HttpCache.HttpMethod.delete));
        // postString sends the body by POST but leaves the param out of the query, which prints as
        // null.
        assertEquals("POST null t1 {\"a\":1}", send(HttpCache.HttpMethod.postString));
    }

    /**
     * Runs one task with the shared url, param, header and body, then idles the main looper every
     * 20 ms for up to 500 rounds, about 10 s; the result is the echoed info, the failure message,
     * or null on timeout.
     */
    private String send(HttpCache.HttpMethod method) throws InterruptedException {
        final String[] answer = new String[1];
        HttpCache.createTask(null, method).setUrl(base + "/echo").setParams(Collections.singletonMap("id", "7"))
                .setHeaders(Collections.singletonMap("Token", "t1")).setBody("{\"a\":1}").execute(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                answer[0] = json.optString("info");
            }

            @Override
            public void onFailure(String msg) {
                answer[0] = msg;
            }
        });
        for (int i = 0; answer[0] == null && i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return answer[0];
    }
}
