// Stand-in for the GDT (Tencent) ad SDK's legacy NativeAD, com.qq.e.ads.nativ: ads are not rebuilt.
// loadAD answers onNoAD on the main thread.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.NoAd;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeAD {
    private final NativeAdListener listener;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAD(int count) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(NoAd.error());
            }
        });
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onADStatusChanged(NativeADDataRef ref);

        void onADError(NativeADDataRef ref, AdError error);

        void onNoAD(AdError error);
    }
}
