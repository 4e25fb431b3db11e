// Stand-in for the GDT (Tencent) ad SDK's RewardVideoAD, com.qq.e.ads.rewardvideo: ads are not rebuilt.
// loadAD answers onError (no ad) on the main thread; nothing is loaded, so nothing is shown or rewarded.
package com.qq.e.ads.rewardvideo;

import android.content.Context;

import com.qq.e.comm.NoAd;

public class RewardVideoAD {
    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(NoAd.error());
            }
        });
    }

    /**
     * Always false here; in the SDK it tells whether the loaded ad has already been shown.
     */
    public boolean hasShown() {
        return false;
    }

    public void showAD() {
    }
}
