// Stand-in for the CSJ (Pangle China) ad SDK's TTFeedAd, com.bytedance.sdk.openadsdk: ads are not rebuilt.
// Only the members that the app calls; the stand-in loaders never hand one out.
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface TTFeedAd extends TTNativeAd {
    TTImage getIcon();

    String getDescription();

    void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, View dislikeView, AdInteractionListener listener);
}
