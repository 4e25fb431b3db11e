/*
 * Passes a click to onNoDoubleClick only when timeOut ms (1000 unless set) have gone by since the
 * last passed click. Time comes from elapsedRealtime, so wall-clock changes don't matter, and a
 * dropped click doesn't restart the wait.
 */
package com.nornenix.ebook.app.utils;

import android.os.SystemClock;
import android.view.View;

/** A click listener that drops a click coming sooner than the time-out after the last one it passed. */
public abstract class NoDoubleClickListener implements View.OnClickListener {
    private int timeOut = 1000;
    private long lastClickTime;

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime == 0 || now - lastClickTime >= timeOut) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}
