// Stand-in for the SWL ad SDK's native-info listener (com.xyz.mobads.sdk.listener, name as the app spells it):
// ads are not rebuilt.
package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.BqAdView;

public interface OnNetiveInfoListener {
    void onInfo(BqAdView adView);

    void onFailed();
}
