/*
 * Defines the hooks that HttpManager.enqueue calls for one request. validate decides whether a
 * response is parsed, and parseResponse turns it into T. Then onSuccess or onError runs, followed
 * by onAfter. Every hook receives the request's id.
 */
package com.nornenix.ebook.app.net.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

/**
 * 内置解析模板
 */
public abstract class Callback<T> {
    //执行
    public void onResponse(Request request, int id) {
    }

    //失败
    public abstract void onError(Call call, Exception e, int id);

    //拦截
    public boolean validate(Response response, int id) {
        return response.isSuccessful();
    }

    //解析数据
    public abstract T parseResponse(Response response, int id) throws IOException, EOFException, InterruptedIOException, ProtocolException;

    //解析成功
    public abstract void onSuccess(T response, int id);

    //解析完成
    public void onAfter(int id) {

    }

    /**
     * No-op callback that enqueue uses when none is given; its parseResponse returns null.
     */
    public static Callback EMPTY = new Callback() {
        @Override
        public void onError(Call call, Exception e, int id) {
        }

        @Override
        public void onSuccess(Object response, int id) {
        }

        @Override
        public Object parseResponse(Response response, int id) {
            return null;
        }
    };
}
