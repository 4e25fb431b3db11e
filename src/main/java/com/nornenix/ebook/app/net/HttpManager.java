/*
 * Runs OkHttp calls asynchronously and routes each outcome to a Callback through a shared
 * Dispatcher. A response is checked for cancellation, then validated and parsed by the callback.
 * The result or error is handed to the Dispatcher, which runs onSuccess or onError and then
 * onAfter. Successful responses also update sessionId, which is shared by every request made
 * through one instance.
 */
package com.nornenix.ebook.app.net;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import com.nornenix.ebook.app.net.builder.GetRequestBuilder;
import com.nornenix.ebook.app.net.builder.MethodRequestBuilder;
import com.nornenix.ebook.app.net.callback.Callback;
import com.nornenix.ebook.app.net.request.RequestCall;
import com.nornenix.ebook.app.net.utils.Dispatcher;

import java.io.IOException;
import java.util.List;

/**
 * 此类为单例，可以定义多个request但是只能有一个client
 */

public class HttpManager {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile HttpManager instance;
    /**
     * Whole Set-Cookie value, attributes included, of the last JSESSIONID cookie from a successful
     * response; null until one arrives.
     */
    public String sessionId;
    private OkHttpClient client;
    private Dispatcher executor;

    /**
     * A null client gets a default OkHttpClient. The constructor is public, so an instance made here is
     * separate from the shared one.
     */
    public HttpManager(OkHttpClient client) {
        if (client == null) {
            this.client = new OkHttpClient();
        } else {
            this.client = client;
        }
        this.executor = Dispatcher.getInstance();
    }

    public static HttpManager getInstance() {
        return getInstance(null);
    }

    /**
     * Only the first call's client is used; once the shared instance exists, later arguments are
     * ignored.
     */
    public static HttpManager getInstance(OkHttpClient client) {

        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager(client);
                }
            }
        }
        return instance;
    }

    public static GetRequestBuilder get() {
        return new GetRequestBuilder();
    }

    public static MethodRequestBuilder put() {
        return new MethodRequestBuilder("PUT");
    }

    public static MethodRequestBuilder delete() {
        return new MethodRequestBuilder("DELETE");
    }

    public void onFailure(final Call call, final Exception e, final Callback callback, final int id) {
        if (callback == null) return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
                callback.onAfter(id);
            }
        });
    }

    public void enqueue(RequestCall requestCall, Callback callback) {
        // The no-op EMPTY callback lets the code below call hooks without null checks.
        if (callback == null) callback = Callback.EMPTY;
        final Callback finalCallback = callback;
        final int id = requestCall.getRequest().getId();

        requestCall.getCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // A canceled call is reported as an error with an empty-message IOException
                    // instead of being parsed.
                    if (call.isCanceled()) {
                        HttpManager.this.onFailure(call, new IOException(""), finalCallback, id);
                        return;
                    }
                    // By default validate rejects non-2xx codes, so those reach onError without
                    // being parsed.
                    if (!finalCallback.validate(response, id)) {
                        HttpManager.this.onFailure(call, new IOException(""), finalCallback, id);
                        return;
                    }
                    // Exceptions thrown while parsing fall to the catch below and are reported
                    // through onError.
                    Object o = finalCallback.parseResponse(response, id);
                    onSuccess(o, finalCallback, id);
                    // onSuccess is queued before cookies are read, so a callback may not yet see
                    // this response's sessionId.
                    if (response.isSuccessful()) {
                        try {
                            List<String> cookies = response.headers().values("Set-Cookie");
                            for (String c : cookies) {
                                if (c.startsWith("JSESSIONID")) {
                                    sessionId = c;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    HttpManager.this.onFailure(call, e, finalCallback, id);
                } finally {
                    // The body is closed here whatever happened, so callbacks must read it inside
                    // parseResponse.
                    if (response.body() != null) response.body().close();
                }

            }

            @Override
            public void onFailure(final Call call, final IOException e) {
                HttpManager.this.onFailure(call, e, finalCallback, id);
            }
        });
    }

    public void onSuccess(final Object o, final Callback callback, final int id) {
        if (callback == null) return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(o, id);
                callback.onAfter(id);
            }
        });
    }

    public OkHttpClient getClient() {
        return client;
    }
}
