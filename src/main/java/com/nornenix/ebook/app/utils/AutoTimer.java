package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the reader's screen awake while asked to, and lets it sleep again when paused.
 */
public class AutoTimer {
    private final Activity activity;
    private boolean keepScreenOn;

    public AutoTimer(Activity activity) {
        this.activity = activity;
    }

    public void setKeepScreenOn(boolean on) {
        keepScreenOn = on;
        refresh();
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    /** Applies the keep-awake state to the window again, e.g. after a settings change. */
    public void refresh() {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void onPause() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
