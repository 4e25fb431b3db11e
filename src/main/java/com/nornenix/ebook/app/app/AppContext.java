package com.nornenix.ebook.app.app;

import android.app.Application;
import android.content.Context;

import org.litepal.LitePal;

/**
 * The Application: sets up the LitePal store and knows whether the splash screen is up.
 */
public class AppContext extends Application {
    private static AppContext instance;
    private boolean welcomeActive;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LitePal.initialize(this);
    }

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
