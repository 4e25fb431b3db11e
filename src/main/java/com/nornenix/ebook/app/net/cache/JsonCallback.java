/*
 * Implemented by callers of HttpCache tasks; BookModel.post, for example, passes one through.
 */
package com.nornenix.ebook.app.net.cache;

import org.json.JSONObject;

/**
 * The answer of an HttpHelper task: onSuccess with the parsed JSON when its status means success,
 * onFailure with the server's message or the error text otherwise.
 */
public interface JsonCallback {
    void onSuccess(JSONObject jsonObject);

    void onFailure(String msg);
}
