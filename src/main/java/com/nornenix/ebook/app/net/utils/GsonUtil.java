/*
 * Gson is thread-safe, so every parser can share this one instance.
 */
package com.nornenix.ebook.app.net.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for the parsers.
 */
public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
