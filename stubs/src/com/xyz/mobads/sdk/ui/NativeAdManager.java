// Stand-in for the SWL ad SDK's NativeAdManager (com.xyz.mobads.sdk.ui, names as the app spells them): ads are
// not rebuilt. getNetiveInfo answers onFailed (no ad) on the main thread.
package com.xyz.mobads.sdk.ui;

import com.xyz.mobads.sdk.NoAd;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;

public class NativeAdManager {
    private static final NativeAdManager INSTANCE = new NativeAdManager();

    public static NativeAdManager getInstance() {
        return INSTANCE;
    }

    public void getNetiveInfo(String slotId, final OnNetiveInfoListener listener) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed();
            }
        });
    }
}
