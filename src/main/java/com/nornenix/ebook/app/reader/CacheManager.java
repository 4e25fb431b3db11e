/*
 * A lazily created singleton over the private "cache_manager" preferences file. put picks a typed
 * setter from the value's runtime class, while get returns whatever type was stored, so a caller
 * must cast to the type it put.
 */
package com.nornenix.ebook.app.reader;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenix.ebook.app.app.AppContext;

/**
 * Small settings of the cache screens (such as CACHE_DOWNLOAD_4G, downloading over mobile data
 * allowed), kept across starts.
 */
public class CacheManager {
    private static CacheManager instance;
    private final SharedPreferences prefs;

    private CacheManager() {
        prefs = AppContext.getContext().getSharedPreferences("cache_manager", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads asking at the same moment cannot build two instances over the
     * same file.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public Object get(String key) {
        // An absent key gives null, and a value put as text comes back as a String: put(k, 2.5d)
        // then get(k) yields "2.5".
        return prefs.getAll().get(key);
    }

    /** Stores a Boolean, Integer, Long or Float as itself and anything else as its text. */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value also lands here and is kept as the text "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory map at once and writes to disk later, so get sees the new
        // value straight away.
        editor.apply();
    }
}
