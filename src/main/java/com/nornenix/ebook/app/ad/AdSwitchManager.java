/*
 * Keeps one process-wide deadline in epoch milliseconds. grantAdFree sets it to now plus the given
 * length, isAdFree compares the clock against it, and reset sets it to zero so every later check
 * is false.
 */
package com.nornenix.ebook.app.ad;

/**
 * Session switch of the reader's ads. A rewarded video ("jilivideo") earns an ad-free stretch of reading:
 * while it lasts the reader's page ads, its bottom banner and the back-to-foreground ad stay off. A new
 * jilivideo slot from the config resets it.
 */
public class AdSwitchManager {
    private static AdSwitchManager instance;

    private long adFreeUntil;

    public static synchronized AdSwitchManager getInstance() {
        if (instance == null) {
            instance = new AdSwitchManager();
        }
        return instance;
    }

    /** Called when the user has watched a rewarded video to its reward. */
    public void grantAdFree(long millis) {
        // A new grant replaces the deadline instead of adding to it. Granting 60000 ms twice, ten
        // seconds apart, ends 60 s after the second grant, not 110 s after the first.
        adFreeUntil = System.currentTimeMillis() + millis;
    }

    public boolean isAdFree() {
        return System.currentTimeMillis() < adFreeUntil;
    }

    public void reset() {
        adFreeUntil = 0;
    }
}
