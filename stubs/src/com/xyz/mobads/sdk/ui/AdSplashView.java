// Stand-in for the SWL ad SDK's splash ad (com.xyz.mobads.sdk.ui): ads are not rebuilt. Like the SDK it fetches as
// soon as it is built, and answers onFailure (no ad) on the main thread. The ad item is the app's own AdItem.
package com.xyz.mobads.sdk.ui;

import android.app.Activity;
import android.view.ViewGroup;

import com.xyz.mobads.sdk.NoAd;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;

public class AdSplashView {

    public AdSplashView(Activity activity, ViewGroup container, Object adItem, final OnSplashAdListener listener) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(NoAd.error());
            }
        });
    }

    public void onDestroy() {
    }
}
