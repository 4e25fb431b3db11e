// Stand-in for the GDT (Tencent) ad SDK's SplashADListener, com.qq.e.ads.splash: ads are not rebuilt.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADClicked();

    void onADDismissed();

    void onNoAD(AdError error);

    void onADPresent();

    void onADTick(long millisUntilFinished);

    void onADExposure();
}
