/*
 * Collects the url, tag, headers and optional content, then build wraps them in an anonymous
 * BaseRequest and returns its RequestCall. The choice of body and request kind is made inside that
 * subclass: null content gives a GET, and any content turns the request into a JSON POST.
 */
package com.nornenix.ebook.app.net.builder;

import com.nornenix.ebook.app.net.request.BaseRequest;
import com.nornenix.ebook.app.net.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A GET; with content set, the content is posted as a JSON string instead.
 */
public class GetRequestBuilder {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private String url;
    private Object tag;
    private String content;
    private Map<String, String> headers = new LinkedHashMap<>();

    public GetRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public GetRequestBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public GetRequestBuilder addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public GetRequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    public RequestCall build() {
        // Copied into a final local so the anonymous class sees the content as it was at build
        // time. Later content calls do not change requests already built.
        final String body = content;
        // Params are null and the timeout is 0 here. RequestCall treats 0 as keeping the shared
        // client's timeouts.
        return new BaseRequest(url, tag, null, headers, 0) {
            @Override
            protected RequestBody buildBody() {
                return body == null ? null : RequestBody.create(JSON, body);
            }

            @Override
            protected Request buildRequest(RequestBody requestBody) {
                return requestBody == null ? requestBuilder.get().build() : requestBuilder.post(requestBody).build();
            }
        }.createHelper();
    }
}
