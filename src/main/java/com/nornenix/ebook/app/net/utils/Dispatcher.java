/*
 * Posts runnables to the main thread's looper through one shared instance.
 */
package com.nornenix.ebook.app.net.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the HTTP callbacks on the main thread.
 */
public class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        // The runnable runs later, even when execute is called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
