// Stand-in for the SWL ad SDK's text-link ad view (com.xyz.mobads.sdk.ui): ads are not rebuilt. loadAd fetches
// nothing, so the view stays empty.
package com.xyz.mobads.sdk.ui;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdTextView extends LinearLayout {
    private int txtGravity;

    public AdTextView(Activity activity, String slotId) {
        super(activity);
    }

    public void setTxtGravity(int gravity) {
        txtGravity = gravity;
    }

    public void loadAd() {
    }

    public void onDestroy() {
        removeAllViews();
    }
}
