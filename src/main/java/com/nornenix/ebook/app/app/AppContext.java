/*
 * Application subclass that sets up the app-wide pieces at process start and keeps a static
 * reference to itself, so code without a Context can reach one. It counts started activities to
 * tell when the whole app goes to the background and when it comes back, and drives the foreground
 * ad from those two edges. welcomeActive is set by the splash screen and read back through
 * isKeepAlive.
 */
package com.nornenix.ebook.app.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.nornenix.ebook.app.ad.AdVideoManager;

import org.litepal.LitePal;

import skin.support.SkinCompatManager;

/**
 * The Application: sets up the LitePal store and the skins (loading the skin chosen last), and knows whether the
 * splash screen is up.
 */
public class AppContext extends Application {
    private static AppContext instance;
    private boolean welcomeActive;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first in onCreate so getInstance and getContext already work for the setup calls
        // below. Both return null before onCreate has run.
        instance = this;
        LitePal.initialize(this);
        SkinCompatManager.withoutActivity(this).loadSkin();
        // A start is no return to the foreground: the app has not been away yet.
        AdVideoManager.getInstance().setLastShowTime(0);
        registerActivityLifecycleCallbacks(foregroundWatcher);
    }

    /**
     * When the app leaves the screen, the back-to-foreground ad is preloaded and the time noted; when it comes
     * back, AdVideoManager shows that ad if the app was away long enough.
     */
    private final ActivityLifecycleCallbacks foregroundWatcher = new ActivityLifecycleCallbacks() {
        // Number of activities between onStart and onStop, where 0 means none of the app's
        // activities is visible. When one activity opens another, the new one starts before the
        // old one stops, so the count does not drop to 0 in between.
        private int startedCount;

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment compares the old value, so the ad is tried only on the step from 0 to
            // 1 started activities.
            if (startedCount++ == 0) {
                AdVideoManager.getInstance().tryShowAd(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Pre-decrement makes this run on the step from 1 to 0, when the last visible activity
            // has stopped.
            if (--startedCount == 0) {
                AdVideoManager.getInstance().setLastShowTime(System.currentTimeMillis());
                AdVideoManager.getInstance().preloadAd(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public void setWelcomeActive(boolean welcomeActive) {
        this.welcomeActive = welcomeActive;
    }

    /** While the splash screen is up it restarts the main screen, so the process must not end. */
    public boolean isKeepAlive() {
        return welcomeActive;
    }
}
