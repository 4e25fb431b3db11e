// Stand-in for the CSJ (Pangle China) ad SDK's TTFullScreenVideoAd, com.bytedance.sdk.openadsdk: ads are not rebuilt.
// Only the members that the app calls; the stand-in loaders never hand one out.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTFullScreenVideoAd {
    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);

    void showFullScreenVideoAd(Activity activity);

    interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
