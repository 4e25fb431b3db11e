// Part of the GDT (Tencent) ad SDK stand-in, com.qq.e: ads are not rebuilt. Every load of the stand-in
// reports "no ad" (code 5004) through the listener the app passes, on the main thread.
package com.qq.e.comm;

import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class NoAd {
    public static AdError error() {
        return new AdError(5004, "no ad");
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
