package com.nornenix.ebook.app.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "ebook";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
