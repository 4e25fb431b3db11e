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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpCacheTest {
    private static final String LAST_MODIFIED = "Mon, 14 Dec 2026 10:00:00 GMT";
    private HttpServer server;
    private String base;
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
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    @Subscribe
    public void onEvent(EventMessage message) {
        events.add(message);
    }

    @Test
    public void cachedGetSendsIfModifiedSinceAndAnswersA304FromTheCache() {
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
        assertEquals(1, HttpCache.getJson(base + "/never-cached", true, false, true).optInt("v"));
        assertEquals(1, events.size());
        assertEquals("SP_SEND_LOAD_STANDBY_URL_KEY", events.get(0).getKey());
        assertFalse(ShareHelper.getInstance().isAutoRefresh());
        ShareHelper.getInstance().setAutoRefresh(true);
    }
}
