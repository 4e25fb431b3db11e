/*
 * Keeps one shared instance holding the reader screen's activity and two flags that the page view
 * and the reader set and read. init starts a new screen with both flags false, and onDestroy
 * clears them again. release also drops the preloaded video through AdPreloader.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;

/**
 * The reader's side of its in-page ads: which reader screen they belong to, whether an ad page is on screen
 * (the page view reports it while pages are drawn and dragged, and the reader then keeps its volume-key
 * shortcuts from turning pages), and whether auto reading runs, during which no ad page counts as shown.
 */
public class AdController {
    private static AdController instance;

    private Activity activity;
    private boolean adPageShowing;
    private boolean autoReading;

    public static synchronized AdController getInstance() {
        if (instance == null) {
            instance = new AdController();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
        adPageShowing = false;
        autoReading = false;
    }

    /**
     * Null before init and after release; AdPreloader.preload then loads nothing.
     */
    Activity getActivity() {
        return activity;
    }

    public void onDrawMove(boolean showing) {
        adPageShowing = showing;
    }

    public void setAutoReading(boolean autoReading) {
        this.autoReading = autoReading;
    }

    /**
     * Auto reading only masks the flag: with both true this returns false, yet adPageShowing keeps
     * its value, so ending auto reading makes a displayed ad page count again.
     */
    public boolean isShowing() {
        return adPageShowing && !autoReading;
    }

    public void onDestroy() {
        adPageShowing = false;
        autoReading = false;
    }

    /** Drops the reader screen and the video that was loaded for it. */
    public void release() {
        activity = null;
        AdPreloader.getInstance().release();
    }
}
