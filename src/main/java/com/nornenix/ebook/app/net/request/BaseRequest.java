/*
 * Base for requests that turn a URL, tag, params, headers and timeout into an OkHttp Request. The
 * constructor stores the fields, checks the URL and seeds the shared Request.Builder with URL, tag
 * and headers. buildWithCallback then asks the subclass for a body, passes it through
 * interceptBody and has buildRequest finish the request, in that order. createHelper wraps this
 * request in a RequestCall.
 */
package com.nornenix.ebook.app.net.request;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.nornenix.ebook.app.net.callback.Callback;
import com.nornenix.ebook.app.net.utils.ExceptionUtils;

import java.util.Map;

public abstract class BaseRequest {
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;

    protected int timeout;

    /**
     * No assignment in this class, so it stays 0 unless a subclass sets it.
     */
    protected int id;

    protected Request.Builder requestBuilder = new Request.Builder();


    protected BaseRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int timeout) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.timeout = timeout;

        if (url == null) {
            ExceptionUtils.illegalArgument("url can not be null.");
        }

        // Runs inside the constructor, so an overriding applyHeaders executes before any subclass
        // field initializers or constructor body.
        prepareRequest();
    }

    private void prepareRequest() {
        requestBuilder.url(url).tag(tag);
        applyHeaders();
    }

    protected abstract Request buildRequest(RequestBody requestBody);

    public Request buildWithCallback(Callback callback) {
        RequestBody requestBody = buildBody();
        requestBody = interceptBody(requestBody,callback);
        return buildRequest(requestBody);
    }

    protected abstract RequestBody buildBody();

    /**
     * Default hook returns the body unchanged; subclasses can override it to wrap the body using
     * the callback.
     */
    protected RequestBody interceptBody(RequestBody requestBody, Callback callback) {
        return requestBody;
    }

    public RequestCall createHelper() {
        return new RequestCall(this);
    }

    protected void applyHeaders() {
        Headers.Builder builder = new Headers.Builder();
        // With null or empty headers, the builder's headers are left untouched.
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                builder.add(key, headers.get(key));
            }
            requestBuilder.headers(builder.build());
        }
    }

    public int getId() {
        return id;
    }

    public int getTimeout() {
        return timeout;
    }

}
