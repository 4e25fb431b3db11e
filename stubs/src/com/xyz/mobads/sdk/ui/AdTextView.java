// Stand-in for the SWL ad SDK's text-link ad view (com.xyz.mobads.sdk.ui): ads are not rebuilt. loadAd fetches
// nothing (it only notes the slot in NoAd.ASKED), so the view stays empty.
package com.xyz.mobads.sdk.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import com.xyz.mobads.sdk.NoAd;

public class AdTextView extends LinearLayout {
    private final String slotId;
    private int txtGravity;

    public AdTextView(Activity activity, String slotId) {
        super(activity);
        this.slotId = slotId;
    }

    public void setTxtGravity(int gravity) {
        txtGravity = gravity;
    }

    public void loadAd() {
        NoAd.ASKED.add(slotId);
    }

    public void onDestroy() {
        removeAllViews();
    }
}
