/*
 * Parses a response by reading its whole body as text; subclasses can override parseString and
 * still implement onError and onSuccess.
 */
package com.nornenix.ebook.app.net.callback;

import okhttp3.Response;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

/**
 * 调用Callback 进行解析。
 */

public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseResponse(Response response, int id) throws IOException, EOFException, InterruptedIOException, ProtocolException {
        return parseString(response, id);
    }

    public String parseString(Response response, int id) throws IOException, EOFException, InterruptedIOException, ProtocolException {
        // The body can be read only once, and HttpManager closes it after parsing returns.
        return response.body().string();
    }
}
