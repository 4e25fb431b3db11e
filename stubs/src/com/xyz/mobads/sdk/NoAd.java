// Part of the SWL ad SDK stand-in (com.xyz.mobads.sdk): ads are not rebuilt. Each load reports "no ad" on the
// main thread; a load without a listener leaves only its slot (or the shown ad's title) in ASKED.
package com.xyz.mobads.sdk;

import android.os.Handler;
import android.os.Looper;

import com.xyz.mobads.sdk.bean.ErrorInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoAd {
    public static final List<String> ASKED = Collections.synchronizedList(new ArrayList<String>());

    public static ErrorInfo error() {
        return new ErrorInfo("no ad");
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
