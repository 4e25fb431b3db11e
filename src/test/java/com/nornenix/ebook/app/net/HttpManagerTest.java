/*
 * Checks the HttpManager builders against a JDK HttpServer on a free loopback port that echoes
 * each request's method, path and query and answers 404 under /missing. A Recorder callback notes
 * the body or error and the thread that delivered it, and await pumps the main looper until
 * onAfter has run.
 */
package com.nornenix.ebook.app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.nornenix.ebook.app.net.callback.StringCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below into base; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                // A request without a query echoes the word null after the question mark.
                byte[] body = (ex.getRequestMethod() + " " + path + "?" + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static class Recorder extends StringCallback {
        String body;
        Exception error;
        Thread thread;
        /**
         * Counts onAfter calls, which ends await and lets the tests check it runs exactly once per
         * request.
         */
        int after;

        @Override
        public void onError(Call call, Exception e, int id) {
            error = e;
            thread = Thread.currentThread();
        }

        @Override
        public void onSuccess(String response, int id) {
            body = response;
            thread = Thread.currentThread();
        }

        @Override
        public void onAfter(int id) {
            after++;
        }
    }

    /**
     * Results are posted to the main looper, which a Robolectric test must run by hand, so this
     * idles it every 20 ms until onAfter has run or 10 s pass; a timeout is left for the following
     * asserts to catch.
     */
    private void await(Recorder r) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (r.after == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void successAndErrorReachTheCallbackOnTheMainThread() throws Exception {
        Recorder ok = new Recorder();
        HttpManager.put().url(base + "/books").addParam("id", "7").body("{}").build().execute(ok);
        await(ok);
        // The param lands in the query string even though the PUT also carries a body.
        assertEquals("PUT /books?id=7", ok.body);
        assertSame(Looper.getMainLooper().getThread(), ok.thread);
        assertEquals(1, ok.after);

        Recorder bad = new Recorder();
        HttpManager.get().url(base + "/missing").build().execute(bad);
        await(bad);
        // A 404 ends in onError, still delivered on the main thread.
        assertNotNull(bad.error);
        assertSame(Looper.getMainLooper().getThread(), bad.thread);
        assertEquals(1, bad.after);
    }

    @Test
    public void contentTurnsTheRequestIntoAPost() throws Exception {
        Recorder r = new Recorder();
        HttpManager.get().url(base + "/json").content("{\"a\":1}").build().execute(r);
        await(r);
        assertTrue(r.body, r.body.startsWith("POST /json"));
    }
}
