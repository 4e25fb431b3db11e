// Stand-in for the SSP ad SDK's native ad view (com.ssp.view, names as the app's code has them): ads are not
// rebuilt. a(Activity, posId, listener) loads and answers a(String) (no ad) on the main thread; a() releases.
package com.ssp.view;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ssp.NoAd;

public class SspAdNativeView extends FrameLayout {

    public SspAdNativeView(Activity activity) {
        super(activity);
    }

    public void setBigStyle(boolean big) {
    }

    public void setShelfNative(boolean shelf) {
    }

    public void a(Activity activity, String posId, final com.ssp.a.a_2 listener) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.a(NoAd.MESSAGE);
            }
        });
    }

    public void a() {
        removeAllViews();
    }
}
