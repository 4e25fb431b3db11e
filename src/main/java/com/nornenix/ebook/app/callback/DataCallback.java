package com.nornenix.ebook.app.callback;

/**
 * Hands back one result as an Object, which the receiver must cast.
 */
public interface DataCallback {
    void onData(Object data);
}
