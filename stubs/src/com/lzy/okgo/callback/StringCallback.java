// Stand-in for OkGo 3.0.4's com.lzy.okgo.callback.StringCallback: the body as a string.
package com.lzy.okgo.callback;

public abstract class StringCallback extends AbsCallback<String> {
    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        String body = response.body().string();
        response.close();
        return body;
    }
}
