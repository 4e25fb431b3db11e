package com.nornenix.ebook.app.utils;

import android.content.Context;

import java.io.File;

/** Empties the app's cache folder. */
public class CacheCleaner {
    public static void clear(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                FileUtils.delete(file);
            }
        }
    }
}
