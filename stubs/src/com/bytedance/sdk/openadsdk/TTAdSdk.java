// Stand-in for the CSJ (Pangle China) ad SDK's entry point, com.bytedance.sdk.openadsdk: ads are not rebuilt.
// init only records the config; getAdManager hands out the manager whose loaders report "no ad".
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();
    private static TTAdConfig config;

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
