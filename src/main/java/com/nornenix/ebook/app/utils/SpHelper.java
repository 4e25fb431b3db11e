/*
 * Reads and writes the app's settings in one private SharedPreferences file named app_settings,
 * through one shared instance. Writes use apply, so they return at once and reach disk in the
 * background, while reads already see the new value.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenix.ebook.app.app.AppContext;

/** The app's settings, kept in one SharedPreferences file. */
public class SpHelper {
    private static final String FILE_NAME = "app_settings";
    private static SpHelper instance;
    private final Context context;
    private final SharedPreferences preferences;

    private SpHelper(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The settings of the running Application (a new one, as in tests, gets its own). */
    public static synchronized SpHelper getInstance() {
        Context context = AppContext.getContext();
        // Compared by identity: when AppContext returns a different Context than the instance was
        // built with, a new instance with its own preferences handle replaces the old one. The
        // method is synchronized, so two threads can't build two instances at once.
        if (instance == null || instance.context != context) {
            instance = new SpHelper(context);
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }
}
