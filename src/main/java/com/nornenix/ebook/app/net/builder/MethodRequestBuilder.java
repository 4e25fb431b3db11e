/*
 * Builds a request with a method the caller chooses, such as PUT or DELETE, from the url, tag,
 * headers, query params and a JSON body. build merges the params into the URL query, then returns
 * the RequestCall of an anonymous BaseRequest whose body is always the JSON text.
 */
package com.nornenix.ebook.app.net.builder;

import com.nornenix.ebook.app.net.request.BaseRequest;
import com.nornenix.ebook.app.net.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A PUT or DELETE with a JSON string body; params go on the URL's query.
 */
public class MethodRequestBuilder {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String method;
    private String url;
    private Object tag;
    private String body;
    private Map<String, String> headers = new LinkedHashMap<>();
    private Map<String, String> params = new LinkedHashMap<>();

    public MethodRequestBuilder(String method) {
        this.method = method;
    }

    public MethodRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public MethodRequestBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public MethodRequestBuilder addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public MethodRequestBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public MethodRequestBuilder body(String body) {
        this.body = body;
        return this;
    }

    public RequestCall build() {
        String fullUrl = url;
        // A null or unparsable url skips the merge and is passed on unchanged.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        // For example, a url ending in /a?x=1 with param y=2 ends in /a?x=1&y=2, and HttpUrl
        // percent-encodes the values.
        if (parsed != null && !params.isEmpty()) {
            HttpUrl.Builder urlBuilder = parsed.newBuilder();
            for (Map.Entry<String, String> kv : params.entrySet()) {
                urlBuilder.addQueryParameter(kv.getKey(), kv.getValue());
            }
            fullUrl = urlBuilder.build().toString();
        }
        // A missing body becomes an empty string, so every request still carries a body, which
        // okhttp requires for methods such as PUT.
        final String content = body == null ? "" : body;
        // The params are also handed to BaseRequest, besides being on the URL.
        return new BaseRequest(fullUrl, tag, params, headers, 0) {
            @Override
            protected RequestBody buildBody() {
                return RequestBody.create(JSON, content);
            }

            @Override
            protected Request buildRequest(RequestBody requestBody) {
                return requestBuilder.method(method, requestBody).build();
            }
        }.createHelper();
    }
}
