// Stand-in for the SWL ad SDK's popup ad (com.xyz.mobads.sdk.ui, names as the app spells them): ads are not
// rebuilt. load answers onFailure (no ad) on the main thread and shows nothing.
package com.xyz.mobads.sdk.ui;

import android.app.Activity;

import com.xyz.mobads.sdk.NoAd;
import com.xyz.mobads.sdk.listener.OnAdViewListener;

public class AdShowPopupView {

    public void load(Activity activity, String slotId, final OnAdViewListener listener) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(NoAd.error());
            }
        });
    }

    public void onDestory() {
    }
}
