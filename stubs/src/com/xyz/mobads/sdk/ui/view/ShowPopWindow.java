// Stand-in for the SWL ad SDK's promotion popup (com.xyz.mobads.sdk.ui.view): ads are not rebuilt, so show()
// shows nothing.
package com.xyz.mobads.sdk.ui.view;

import android.app.Activity;

import com.xyz.mobads.sdk.bean.BqAdView;

import java.util.List;

public class ShowPopWindow {

    public ShowPopWindow(Activity activity, List<BqAdView> ads, boolean closeable, String bookId) {
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
    }

    public void show() {
    }
}
