// Stand-in for the SWL ad SDK's promotion popup (com.xyz.mobads.sdk.ui.view): ads are not rebuilt, so show()
// shows nothing; it notes the ads' titles in NoAd.ASKED.
package com.xyz.mobads.sdk.ui.view;

import android.app.Activity;

import com.xyz.mobads.sdk.NoAd;
import com.xyz.mobads.sdk.bean.BqAdView;

import java.util.List;

public class ShowPopWindow {
    private final List<BqAdView> ads;

    public ShowPopWindow(Activity activity, List<BqAdView> ads, boolean closeable, String bookId) {
        this.ads = ads;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
    }

    public void show() {
        for (BqAdView ad : ads) {
            NoAd.ASKED.add(ad.getAdtitle());
        }
    }
}
