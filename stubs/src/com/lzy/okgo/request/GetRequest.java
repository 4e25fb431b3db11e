// Stand-in for OkGo 3.0.4's com.lzy.okgo.request.GetRequest: params go on the query string.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.util.Map;

import okhttp3.HttpUrl;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request build(okhttp3.Request.Builder builder) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> kv : params.entrySet()) {
            urlBuilder.addQueryParameter(kv.getKey(), kv.getValue());
        }
        return builder.url(urlBuilder.build()).get().build();
    }
}
