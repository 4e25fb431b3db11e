/*
 * Changes how an Activity's status and navigation bars show, by setting window flags and the decor
 * view's system UI visibility. Each call replaces the whole visibility value rather than adding to
 * it, so the latest call decides the look.
 */
package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Shows, hides or clears the status bar of an Activity's window. */
public class StatusBarHelper {
    private final Activity activity;

    public StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    /** Lets the content draw under a see-through status bar. */
    public void setTransparent(boolean transparent) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        if (transparent) {
            // The window has to draw the system bar backgrounds for setStatusBarColor to take
            // effect. LAYOUT_FULLSCREEN then lets content reach under the bar, and LAYOUT_STABLE
            // keeps the insets from jumping as bars show or hide.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // VISIBLE clears the layout flags, but the transparent color set earlier stays on the
            // status bar.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /** Hides the status bar; with navigation also the navigation bar. */
    public void hideStatusBar(boolean navigation) {
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (navigation) {
            // IMMERSIVE_STICKY lets a swipe show the bars for a moment and then hides them again,
            // instead of a touch bringing them back for good.
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public void showStatusBar() {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
