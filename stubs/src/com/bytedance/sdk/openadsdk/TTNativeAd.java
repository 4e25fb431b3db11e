// Stand-in for the CSJ (Pangle China) ad SDK's TTNativeAd, com.bytedance.sdk.openadsdk: ads are not rebuilt.
// Only the members that the app calls; the stand-in loaders never hand one out.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeAd {
    String getTitle();

    interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }
}
