// Stand-in for the GDT (Tencent) ad SDK's NativeExpressAD, com.qq.e.ads.nativ: ads are not rebuilt.
// loadAD answers onNoAD on the main thread.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.NoAd;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeExpressAD {
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize size, String appId, String posId, NativeExpressADListener listener) {
        this.listener = listener;
    }

    /**
     * This stub drops the option; in the SDK it sets how loaded video ads play.
     */
    public void setVideoOption(VideoOption option) {
    }

    public void loadAD(int count) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(NoAd.error());
            }
        });
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError error);

        void onADLoaded(List<NativeExpressADView> views);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADOpenOverlay(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);
    }
}
