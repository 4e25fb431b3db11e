// Stand-in for OkGo 3.0.4's com.lzy.okgo.callback.AbsCallback: converts the OkHttp response, then reports
// onSuccess or onError on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> {
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
        if (response.getException() != null) response.getException().printStackTrace();
    }
}
