// Stand-in for the SWL ad SDK's OnAdViewListener (com.xyz.mobads.sdk.listener): ads are not rebuilt.
package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.ErrorInfo;

public interface OnAdViewListener {
    void onSuccess(String response);

    void onFailure(ErrorInfo errorInfo);

    void onAdSwitch(int imageSize);

    void onAdShow();

    void onAdClose();

    void onAdClick();
}
