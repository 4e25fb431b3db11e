// Stand-in for the GDT (Tencent) ad SDK's NativeADDataRef, com.qq.e.ads.nativ: ads are not rebuilt.
// Only the members that the app calls; the stand-in loader never hands one out.
package com.qq.e.ads.nativ;

import android.view.View;

import java.util.List;

public interface NativeADDataRef {
    void onExposured(View view);

    void onClicked(View view);

    int getAdPatternType();

    List<String> getImgList();

    String getIconUrl();

    String getImgUrl();

    String getTitle();

    String getDesc();
}
