// Stand-in for the SSP ad SDK's banner view (com.ssp.view): ads are not rebuilt.
// loadAd answers onAdFailed on the main thread; the view stays empty.
package com.ssp.view;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ssp.NoAd;
import com.ssp.listener.SspAdListener;

public class SspAdBanner extends FrameLayout {

    public SspAdBanner(Activity activity) {
        super(activity);
    }

    public void loadAd(Activity activity, String posId, final SspAdListener listener) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(NoAd.MESSAGE);
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
