// Stand-in for OkGo 3.0.4's com.lzy.okgo.request.PostRequest: params go in a form body.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.util.Map;

import okhttp3.FormBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request build(okhttp3.Request.Builder builder) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> kv : params.entrySet()) {
            form.add(kv.getKey(), kv.getValue() == null ? "" : kv.getValue());
        }
        return builder.url(url).post(form.build()).build();
    }
}
