// Stand-in for the GDT (Tencent) ad SDK's UnifiedBannerView, com.qq.e.ads.banner2: ads are not rebuilt.
// loadAD answers onNoAD on the main thread; the view stays empty.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.NoAd;

public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    /**
     * This stub ignores the interval; in the SDK it sets how many seconds pass between automatic
     * refreshes of the banner.
     */
    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(NoAd.error());
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
