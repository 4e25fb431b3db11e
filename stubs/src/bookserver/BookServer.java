// Stand-in for the app's own book server (which can't be had): see BookServer's class comment.
package bookserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own book server, which can't be had: a small working server on the JDK's
 * HTTP server (com.sun.net.httpserver), no framework. It answers every endpoint that
 * com.nornenix.ebook.app.app.ApiUrls builds, each answer computed from the request and from its own
 * data files (BookStore holds the data and the endpoints, WebPages the HTML pages and the files).
 *
 * Address: http://127.0.0.1:{@link #PORT}/ , the one setting that ApiUrls.HOST names.
 * Start in-process: {@code BookServer.start();} (idempotent: every test may call it; the server then
 * serves on daemon threads until the JVM ends). {@link #reset()} reloads the data files and forgets
 * what POSTs changed. If another class loader of this JVM (a second Robolectric sandbox) already serves
 * the port, start() uses that server; if another process holds the port, start() waits up to 120 s
 * for it to be free (and then uses that process's server if it answers).
 * Start from the command line: {@code java -cp <class path> bookserver.BookServer} (serves until killed).
 * Data: the directory stubs/data relative to the working directory (the project root, as in the tests
 * and the start command), or the one named by the system property "bookserver.data". Its files:
 * config.json (app and ad config), share.json, appraise.json, notice.json, news.json, update.json,
 * categories.json, books.json (the catalogue; the text of book N is in books/N.txt, chapters headed
 * "第N章 name", volumes headed "# name"), booklists.json, sources.json (change source), comments.json,
 * users.json. "{base}" in any value
 * becomes http://127.0.0.1:PORT/.
 * Answers: JSON {"status":1,"code":0,"info":..,"data":..} (failures status 0, code 1), with a
 * Last-Modified header that changes whenever a POST changes the state; a GET whose If-Modified-Since
 * matches it gets 304. Request parameters come from the query, a form body or a JSON body.
 */
public class BookServer {

    public static final int PORT = 18473;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";

    private static HttpServer server;
    private static BookStore store;
    private static long lastModifiedSeconds = System.currentTimeMillis() / 1000;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Book server stand-in serving " + BASE + " from " + dataDir().getAbsolutePath());
        Thread.currentThread().join();
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        store = new BookStore(dataDir());
        String me = jvmId();
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                s.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        serve(exchange);
                    }
                });
                s.setExecutor(Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "book-server");
                        t.setDaemon(true);
                        return t;
                    }
                }));
                s.start();
                server = s;
                // reset() in another class loader of this JVM reaches this server's data through here.
                System.getProperties().put("bookserver.reset", new Runnable() {
                    @Override
                    public void run() {
                        resetOwn();
                    }
                });
                return;
            } catch (BindException e) {
                // Another class loader of this JVM (a second Robolectric sandbox) serves the port: use it.
                // Another process may end at any time, so wait for it to free the port.
                String owner = owner();
                if (me.equals(owner)) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    if (owner != null) {
                        return;
                    }
                    throw new IllegalStateException("port " + PORT + " is taken", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One id per JVM, the same in all its class loaders: process id, host and start time. */
    static String jvmId() {
        java.lang.management.RuntimeMXBean jvm = java.lang.management.ManagementFactory.getRuntimeMXBean();
        return jvm.getName() + "/" + jvm.getStartTime();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.getProperties().remove("bookserver.reset");
        }
    }

    /** Reloads the data files of the running server: the state that POSTs changed is gone. */
    public static void reset() {
        Object other = System.getProperties().get("bookserver.reset");
        if (server == null && other instanceof Runnable) {
            ((Runnable) other).run();
        } else {
            resetOwn();
        }
    }

    private static synchronized void resetOwn() {
        store = new BookStore(dataDir());
        changed();
    }

    static File dataDir() {
        return new File(System.getProperty("bookserver.data", "stubs/data"));
    }

    /** Called on every change of the state, so the next Last-Modified differs from all before. */
    static synchronized void changed() {
        lastModifiedSeconds = Math.max(System.currentTimeMillis() / 1000, lastModifiedSeconds + 1);
    }

    static synchronized String lastModified() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(lastModifiedSeconds * 1000));
    }

    /** The JVM id of the book server that answers on the port, or null if none answers. */
    private static String owner() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "api/ping").openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(1000);
            if (c.getResponseCode() != 200) {
                return null;
            }
            String body = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            return JsonParser.parseString(body).getAsJsonObject().get("info").getAsString();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** One request: the method, the path without the query, and the merged parameters. */
    static class Request {
        String method;
        String path;
        Map<String, String> params = new LinkedHashMap<>();
        String cookie;
        /** Set by an answer that starts a session (login): sent back as the JSESSIONID cookie. */
        String setCookie;
        /** Set by an answer that changed the state. */
        boolean changed;

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** The first non-empty parameter of the given names, or "". */
        String any(String... names) {
            for (String n : names) {
                if (!get(n).isEmpty()) return get(n);
            }
            return "";
        }

        int page() {
            try {
                return Math.max(1, Integer.parseInt(any("page", "pageindex", "pageIndex")));
            } catch (NumberFormatException e) {
                return 1;
            }
        }
    }

    /** A non-JSON answer: bytes, their type, the HTTP status. */
    static class Raw {
        final int code;
        final String type;
        final byte[] bytes;

        Raw(int code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }

        static Raw html(String html) {
            return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Raw notFound() {
            return new Raw(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod().toUpperCase(Locale.US);
            r.path = ex.getRequestURI().getPath();
            r.cookie = ex.getRequestHeaders().getFirst("Cookie");
            parseQuery(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8).trim();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (text.startsWith("{")) {
                try {
                    JsonObject o = JsonParser.parseString(text).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                        r.params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                    }
                } catch (RuntimeException ignored) {
                    // not JSON after all: no parameters from the body
                }
            } else if (!text.isEmpty() && (type == null || type.contains("urlencoded"))) {
                parseQuery(text, r.params);
            }

            boolean get = "GET".equals(r.method);
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            String modified = lastModified();
            if (get && r.path.startsWith("/api/") && modified.equals(since)) {
                ex.getResponseHeaders().set("Last-Modified", modified);
                ex.sendResponseHeaders(304, -1);
                return;
            }
            Object answer;
            BookStore s;
            synchronized (BookServer.class) {
                s = store;
            }
            synchronized (s) {
                answer = r.path.startsWith("/api/") ? s.handle(r) : WebPages.handle(s, r);
            }
            Raw raw;
            if (answer instanceof Raw) {
                raw = (Raw) answer;
            } else if (answer == null) {
                raw = Raw.notFound();
            } else {
                raw = new Raw(200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (r.changed) {
                changed();
            }
            ex.getResponseHeaders().set("Content-Type", raw.type);
            ex.getResponseHeaders().set("Last-Modified", lastModified());
            if (r.setCookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.setCookie + "; Path=/");
            }
            ex.sendResponseHeaders(raw.code, raw.bytes.length == 0 ? -1 : raw.bytes.length);
            if (raw.bytes.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(raw.bytes);
                out.close();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] b = ("{\"status\":0,\"code\":1,\"info\":\"server error\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException ignored) {
                into.put(k, v);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
