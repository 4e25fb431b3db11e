// Stand-in for the CSJ (Pangle China) ad SDK's TTNativeExpressAd, com.bytedance.sdk.openadsdk: ads are not rebuilt.
// Only the members that the app calls; the stand-in loaders never hand one out.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeExpressAd {
    void render();

    void destroy();

    void setExpressInteractionListener(ExpressAdInteractionListener listener);

    interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
