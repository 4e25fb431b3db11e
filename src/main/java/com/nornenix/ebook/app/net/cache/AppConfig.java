/*
 * Gives app-wide folder paths through one eagerly created instance: the app's private files folder
 * and the shared Downloads folder.
 */
package com.nornenix.ebook.app.net.cache;

import android.os.Environment;

import com.nornenix.ebook.app.app.AppContext;

/**
 * Where the app keeps and looks for files.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    /** The app's private files folder. */
    public String getFilesDir() {
        return AppContext.getContext().getFilesDir().getAbsolutePath();
    }

    /** The folder the file picker falls back to: the shared download folder. */
    public String getDefaultPath() {
        // The path is returned even when the folder does not exist yet.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }
}
