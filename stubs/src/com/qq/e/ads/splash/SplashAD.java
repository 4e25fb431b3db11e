// Stand-in for the GDT (Tencent) ad SDK's SplashAD, com.qq.e.ads.splash: ads are not rebuilt.
// Like the SDK it fetches as soon as it is built; the stand-in answers onNoAD on the main thread.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.NoAd;

public class SplashAD {

    public SplashAD(Activity activity, ViewGroup container, View skipView, String appId, String posId, final SplashADListener listener, int fetchDelay) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(NoAd.error());
            }
        });
    }
}
