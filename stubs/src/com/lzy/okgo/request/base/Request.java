// Stand-in for OkGo 3.0.4's com.lzy.okgo.request.base.Request: url, tag, headers and params of one call,
// run on OkGo's OkHttpClient.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public abstract class Request<T, R extends Request> {
    protected String url;
    protected Object tag;
    protected final HttpHeaders headers = new HttpHeaders();
    protected final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(HttpHeaders headers) {
        if (headers != null) this.headers.headersMap.putAll(headers.headersMap);
        return (R) this;
    }

    /** A null or empty map adds nothing; a key given again replaces the earlier value. */
    @SuppressWarnings("unchecked")
    public R params(Map<String, String> params, boolean... isReplace) {
        // isReplace is ignored here, so a key given again always replaces its value; in OkGo,
        // passing false keeps the earlier value and adds the new one beside it.
        if (params != null) this.params.putAll(params);
        return (R) this;
    }

    public String getUrl() {
        return url;
    }

    /** The OkHttp request, with this request's headers and tag; the subclass adds the verb and params. */
    public okhttp3.Request generateRequest() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().tag(tag);
        for (Map.Entry<String, String> kv : headers.headersMap.entrySet()) {
            builder.header(kv.getKey(), kv.getValue());
        }
        return build(builder);
    }

    protected abstract okhttp3.Request build(okhttp3.Request.Builder builder);

    public Call getRawCall() {
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest());
    }

    /** Runs the call on this thread. */
    public okhttp3.Response execute() throws IOException {
        return getRawCall().execute();
    }

    /** Runs the call in the background; a 404 or 5xx answer, a failure or a failed conversion is an error. */
    public void execute(final AbsCallback<T> callback) {
        // Only onSuccess or onError reaches the callback here; OkGo also calls the callback's
        // onStart before the call and onFinish after it.
        getRawCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                int code = response.code();
                if (code == 404 || code >= 500) {
                    response.close();
                    deliver(callback, null, new IOException("HTTP " + code));
                    return;
                }
                try {
                    deliver(callback, callback.convertResponse(response), null);
                } catch (Throwable e) {
                    deliver(callback, null, e);
                }
            }
        });
    }

    private void deliver(final AbsCallback<T> callback, final T body, final Throwable e) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (e == null) {
                    callback.onSuccess(new Response<T>(body, null));
                } else {
                    callback.onError(new Response<T>(null, e));
                }
            }
        });
    }
}
