/*
 * Wraps a BaseRequest until execute turns it into an okhttp Call. execute builds the request with
 * the callback and picks the shared client or a copy with the request's timeout. It then tells the
 * callback, stores the Call and enqueues itself with HttpManager.
 */
package com.nornenix.ebook.app.net.request;

import com.nornenix.ebook.app.net.HttpManager;
import com.nornenix.ebook.app.net.callback.Callback;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One request ready to run: execute builds the okhttp Call and hands it to HttpManager.
 */
public class RequestCall {
    private BaseRequest baseRequest;
    private Call call;

    public RequestCall(BaseRequest request) {
        this.baseRequest = request;
    }

    public BaseRequest getRequest() {
        return baseRequest;
    }

    public Call getCall() {
        return call;
    }

    public void execute(Callback callback) {
        Request request = baseRequest.buildWithCallback(callback);
        OkHttpClient client = HttpManager.getInstance().getClient();
        // A timeout of 0, as both builders pass, keeps the shared client. A timeout of 5000, for
        // example, sets read, write and connect timeouts of 5 seconds on a derived client.
        if (baseRequest.getTimeout() > 0) {
            client = client.newBuilder()
                    .readTimeout(baseRequest.getTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(baseRequest.getTimeout(), TimeUnit.MILLISECONDS)
                    .connectTimeout(baseRequest.getTimeout(), TimeUnit.MILLISECONDS)
                    .build();
        }
        // call stays null until execute runs, so getCall returns null before then.
        call = client.newCall(request);
        if (callback != null) {
            callback.onResponse(request, baseRequest.getId());
        }
        HttpManager.getInstance().enqueue(this, callback);
    }
}
