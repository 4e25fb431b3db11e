// Part of the SWL ad SDK stand-in (com.xyz.mobads.sdk): ads are not rebuilt. Each load reports "no ad" on the
// main thread.
package com.xyz.mobads.sdk;

import android.os.Handler;
import android.os.Looper;

import com.xyz.mobads.sdk.bean.ErrorInfo;

public class NoAd {
    public static ErrorInfo error() {
        return new ErrorInfo("no ad");
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
