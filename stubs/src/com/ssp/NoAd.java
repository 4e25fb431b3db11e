// Part of the SSP ad SDK stand-in (com.ssp): ads are not rebuilt. Each load reports "no ad" on the main thread.
package com.ssp;

import android.os.Handler;
import android.os.Looper;

public class NoAd {
    public static final String MESSAGE = "no ad";

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
