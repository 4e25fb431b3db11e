/*
 * Two static pass-throughs to TTAdSdk. init gives the SDK only the app id. getInstance returns the
 * SDK's ad manager, from which CsjAdRectview creates a loader for each request.
 */
package com.nornenix.ebook.app.ad.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Holds the CSJ SDK: AdConfig initializes it with the app id from the config, and the ad screens create their
 * loaders through getInstance().createAdNative(activity).
 */
public class CsjAdManager {

    public static void init(Context context, String appId) {
        TTAdSdk.init(context, new TTAdConfig.Builder().appId(appId).build());
    }

    public static TTAdManager getInstance() {
        return TTAdSdk.getAdManager();
    }
}
