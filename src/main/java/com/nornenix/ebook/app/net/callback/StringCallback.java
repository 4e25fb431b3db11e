package com.nornenix.ebook.app.net.callback;

import b.a.e.o;
import b.ac;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

/**
 * 调用Callback 进行解析。
 */

public abstract class StringCallback extends Callback {

    @Override
    public Object parseResponse(ac response, int id) throws o, EOFException, InterruptedIOException, ProtocolException {
        return parseString(response, id);
    }

    public String parseString(ac response, int id) throws o, EOFException, InterruptedIOException, ProtocolException {
        // Reads the whole body as a string. HttpManager closes the body after this returns.
        return response.g().e();
    }
}
