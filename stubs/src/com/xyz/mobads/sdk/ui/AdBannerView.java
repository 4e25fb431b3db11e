// Stand-in for the SWL ad SDK's banner view (com.xyz.mobads.sdk.ui): ads are not rebuilt. loadAd answers
// onFailure (no ad) on the main thread; the view stays empty. The ad item is the app's own AdItem.
package com.xyz.mobads.sdk.ui;

import android.app.Activity;
import android.widget.FrameLayout;

import com.xyz.mobads.sdk.NoAd;
import com.xyz.mobads.sdk.listener.OnAdViewListener;

public class AdBannerView extends FrameLayout {
    private OnAdViewListener listener;

    public AdBannerView(Activity activity, Object adItem, long intervalMillis, boolean autoClose) {
        super(activity);
    }

    public void setAdViewListener(OnAdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(NoAd.error());
                }
            }
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
