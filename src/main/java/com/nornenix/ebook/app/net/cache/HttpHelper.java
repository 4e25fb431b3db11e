/*
 * Sends one HTTP request set up through chained setters and reports the parsed JSON result to a
 * JsonCallback. execute dispatches on the HttpMethod given at construction. get and the fallback
 * case use OkGo requests. put and delete go through HttpManager builders with a string body, and
 * postString is routed through getJson. Every network callback ends in handleResponse or
 * handleError, which first dismiss any loading dialog the request opened and then pass the result
 * on. The dialog field is instance state shared by all helpers, and execute reads the fields as
 * they are at call time, so setters must run before it.
 */
package com.nornenix.ebook.app.net.cache;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.net.HttpManager;
import com.nornenix.ebook.app.net.builder.GetRequestBuilder;
import com.nornenix.ebook.app.net.builder.MethodRequestBuilder;
import com.nornenix.ebook.app.net.callback.StringCallback;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    private Context context;
    /**
     * Set only by showDialog and checked before a new one is created, so one instance tracks at
     * most one visible dialog.
     */
    private LoadingDialog dialog;
    /**
     * Fixed at construction with no setter, so one instance always sends with the same method.
     */
    private HttpCache.HttpMethod httpMethod;


    private Map<String,String> headers;
    /**
     * Passed whole to OkGo for get and the fallback post, added entry by entry for put and delete,
     * and not used by postString.
     */
    private Map<String,String> params;
    /**
     * Read only by the postString, put and delete paths; the get and fallback post paths ignore
     * it.
     */
    private String body;
    private String url;
    /**
     * Defaults to false, so no dialog appears unless setShowLoading(true) is called.
     */
    private boolean showLoading;

    /**
     * execute picks the request helper by httpMethod.
     */
    public HttpHelper(Context context, HttpCache.HttpMethod httpMethod) {
        this.context = context;
        this.httpMethod = httpMethod;
    }

    /**
     * Public and static, so other code can apply the same success rule to a string it already
     * holds. It returns the parsed object even when the status means failure, and returns null
     * only when parsing throws. Example: {"status":0,"info":""} gives status 0 and an empty
     * message, so onFailure receives the whole object text. {"code":0} gives status -1, then 1, so
     * onSuccess runs.
     */
    public static JSONObject parseResponse(String response, JsonCallback callback) {
        int status;
        JSONObject jsonObject = null;
        try {
            // Newlines are stripped before parsing.
            jsonObject = new JSONObject(response.replace("\n", ""));
            // A default of -1 marks a missing status, which the code check below relies on.
            status = jsonObject.optInt("status", -1);
            // responses without a status field count as successful when code is 0
            if (status == -1 && jsonObject.has("code") && jsonObject.optInt("code", -1) == 0) {
                status = 1;
            }
            // optString returns "" when "info" is absent, which the empty check below then
            // replaces.
            String message = jsonObject.optString("info");
            if (1 == status) {
                if (callback != null) {
                    callback.onSuccess(jsonObject);
                }
            }else{
                if(TextUtils.isEmpty(message)){
                    message = jsonObject.toString();
                }
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(response);
            }
        }
        return jsonObject;
    }

    /**
     * Exceptions from dismissing are logged and swallowed, so the parsing and callback that follow
     * in handleResponse and handleError still run.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A null context skips the dialog silently. If a dialog is already showing, it returns early,
     * so overlapping requests on one instance share a single dialog.
     */
    private void showDialog(Context context) {
        if (context != null) {
            try {
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                dialog = LoadingDialog.create(context, false);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries in headers become HTTP headers and entries in params become request params. An
     * empty or null body is sent as "{}".
     */
    private void putJson(Context context, String url, String postData, Map<String,String> params, Map<String,String> headers, boolean showLoading, final JsonCallback callback) {
        if (showLoading) {
            showDialog(context);
        }
        // The URL also serves as the request tag.
        MethodRequestBuilder builder = HttpManager.put().url(url).tag(url);
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> kv : headers.entrySet()) {
                builder.addHeader(kv.getKey(), kv.getValue());
            }
        }
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> kv : params.entrySet()) {
                builder.addParam(kv.getKey(), kv.getValue());
            }
        }
        if (TextUtils.isEmpty(postData)) {
        	postData="{}";
        }
        builder.body(postData);
        // Both outcomes funnel into handleError or handleResponse, so the dialog is dismissed on
        // either path.
        builder.build().execute( new StringCallback() {

            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                handleError(e.getMessage(),callback);
            }

            @Override
            public void onSuccess(String response, int id) {
                handleResponse(response,callback);
            }
        });
    }

    /**
     * postString requests reuse getJson, so params are dropped and the body goes to the get
     * builder's content.
     */
    private void sendJson(Context context, String url, String postData, Map<String,String> headers, boolean showLoading, final JsonCallback callback) {
        getJson(context, url, postData, headers, showLoading, callback);
    }

    /**
     * Headers are copied into an OkGo HttpHeaders. The params map is passed straight to OkGo
     * rather than looped over like the headers.
     */
    private void getForm(Context context, String url, Map<String,String> headers, Map<String,String> params, boolean showLoading, final JsonCallback callback) {

        if (showLoading) {
            showDialog(context);
        }
        HttpHeaders httpHeaders = new HttpHeaders();
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> kv : headers.entrySet()) {
                httpHeaders.put(kv.getKey(), kv.getValue());
            }
        }
        OkGo.<String>get(url).headers(httpHeaders).params(params).execute(new com.lzy.okgo.callback.StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                handleResponse(response.body(),callback);
            }

            @Override
            public void onError(Response<String> response) {
                // The base OkGo handler runs first, then the failure message comes from the
                // exception carried by the response.
                super.onError(response);
                handleError(response.getException().getMessage(),callback);
            }
        });
    }

    /**
     * Dismisses the dialog before parsing, so it is already gone when callback code runs. Callers
     * ignore the returned object.
     */
    private JSONObject handleResponse(String response, JsonCallback callback) {
        dismissDialog();
        return parseResponse(response, callback);
    }

    private void deleteJson(Context context, String url, String postData, Map<String,String> params, Map<String,String> headers, boolean showLoading, final JsonCallback callback) {
        if (showLoading) {
            showDialog(context);
        }
        // Same flow as putJson, except the builder comes from HttpManager.delete().
        MethodRequestBuilder builder = HttpManager.delete().url(url).tag(url);
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> kv : headers.entrySet()) {
                builder.addHeader(kv.getKey(), kv.getValue());
            }
        }
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> kv : params.entrySet()) {
                builder.addParam(kv.getKey(), kv.getValue());
            }
        }
        if (TextUtils.isEmpty(postData)) {
        	postData="{}";
        }
        builder.body(postData);
        builder.build().execute( new StringCallback() {

            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                handleError(e.getMessage(),callback);
            }

            @Override
            public void onSuccess(String response, int id) {
                handleResponse(response,callback);
            }
        });
    }

    /**
     * Takes headers and a body only; there is no params argument, so get-style parameters have to
     * be in the URL.
     */
    private void getJson(Context context, String url, String postData, Map<String,String> headers, boolean showLoading, final JsonCallback callback) {
        if (showLoading) {
            showDialog(context);
        }
        GetRequestBuilder builder = HttpManager.get().url(url).tag(url);
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> kv : headers.entrySet()) {
                builder.addHeader(kv.getKey(), kv.getValue());
            }
        }
        if (TextUtils.isEmpty(postData)) {
        	postData="{}";
        }
        builder.content(postData).build();
        builder.build().execute( new StringCallback() {

            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                handleError(e.getMessage(),callback);
            }

            @Override
            public void onSuccess(String response, int id) {
                handleResponse(response,callback);
            }
        });
    }

    /**
     * Mirrors getForm, but through OkGo.post, with params handed over as the request parameters.
     */
    private void postForm(Context context, String url, Map<String,String> headers, Map<String,String> params, boolean showLoading, final JsonCallback callback) {
        if (showLoading) {
            showDialog(context);
        }
        HttpHeaders httpHeaders = new HttpHeaders();
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> kv : headers.entrySet()) {
                httpHeaders.put(kv.getKey(), kv.getValue());
            }
        }
        OkGo.<String>post(url).headers(httpHeaders).params(params).execute(new com.lzy.okgo.callback.StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                handleResponse(response.body(),callback);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                handleError(response.getException().getMessage(),callback);
            }
        });
    }

    /**
     * A null callback still dismisses the dialog. A null message, such as from an exception
     * created without one, becomes "", so onFailure never receives null.
     */
    private void handleError(String errorMsg, JsonCallback callback) {
        dismissDialog();
        if (callback == null) {
            return;
        }
        if (errorMsg == null) {
            errorMsg = "";
        }
        callback.onFailure(errorMsg);
    }


    /**
     * Each setter returns this for chaining, e.g. new HttpHelper(ctx,
     * HttpCache.HttpMethod.put).setUrl(u).setBody(b).execute(cb).
     */
    public HttpHelper setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpHelper setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public HttpHelper setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpHelper setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpHelper setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
        return this;
    }

    /**
     * Each HttpMethod value calls a specific helper. Any value not listed here, including null,
     * falls through to postForm. showLoading alone decides whether a dialog is shown.
     */
    public void execute(JsonCallback callback) {
        if (httpMethod == HttpCache.HttpMethod.get) {
            // In the get branch, params are sent through OkGo and body is ignored.
            getForm(context, url, headers, params, showLoading, callback);
        } else if (httpMethod == HttpCache.HttpMethod.postString) {
            // postString passes only body and headers.
            sendJson(context, url, body, headers, showLoading, callback);
        } else if (httpMethod == HttpCache.HttpMethod.put) {
            putJson(context, url, body, params, headers, showLoading, callback);
        } else if (httpMethod == HttpCache.HttpMethod.delete) {
            deleteJson(context, url, body, params, headers, showLoading, callback);
        }else {
            postForm(context, url, headers, params, showLoading, callback);
        }
    }
}
