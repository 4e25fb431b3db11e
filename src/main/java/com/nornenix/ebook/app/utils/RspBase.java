/*
 * A typed holder for one server reply, read only through getters. The caller picks data's type T,
 * and status and code are separate fields that stay 0 when a reply leaves them out.
 */
package com.nornenix.ebook.app.utils;

/** The server's envelope: status (or code), info and data. */
public class RspBase<T> {
    private int status;
    private int code;
    private String info;
    private T data;

    public int getStatus() { return status; }
    public int getCode() { return code; }
    public String getInfo() { return info; }
    public T getData() { return data; }
}
