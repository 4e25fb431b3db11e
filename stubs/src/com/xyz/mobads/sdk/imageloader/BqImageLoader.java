// Stand-in for the SWL ad SDK's image loader (com.xyz.mobads.sdk.imageloader): ads are not rebuilt, so ad images
// are not fetched; an image view keeps its placeholder, and a listener hears onFailed.
package com.xyz.mobads.sdk.imageloader;

import android.widget.ImageView;

import com.xyz.mobads.sdk.bean.BqAdView;

public class BqImageLoader {

    public static void loadAdImage(String adId, BqAdView adView, ImageView imageView, int placeholder, OnLoadImageListener listener) {
        if (imageView != null && placeholder != 0) {
            imageView.setImageResource(placeholder);
        }
        if (listener != null) {
            listener.onFailed();
        }
    }

    public static void loadOtherAdImage(String url, ImageView imageView) {
    }

    public interface OnLoadImageListener {
        void onFailed();

        void onSuccess();
    }
}
