/*
 * Provides the same main-thread posting helpers as BaseActivity on a plain Activity, without
 * EventBus, ImmersionBar or a top bar. onDestroy removes every pending runnable, so none of them
 * runs after the screen is gone.
 */
package com.nornenix.ebook.app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain Activity base for the splash-like screens, with a main-thread handler behind post,
 * postDelayed and removeCallbacks.
 */
public class CommonsActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
