// Stand-in for the SWL ad SDK's OnSplashAdListener (com.xyz.mobads.sdk.listener): ads are not rebuilt.
package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.ErrorInfo;

public interface OnSplashAdListener {
    void onSuccess(String response);

    void onAdClick();

    void onAdDismissed();

    void onFailure(ErrorInfo errorInfo);

    void onAdShow();
}
