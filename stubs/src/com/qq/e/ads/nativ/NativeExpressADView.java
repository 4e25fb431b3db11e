// Stand-in for the GDT (Tencent) ad SDK's NativeExpressADView, com.qq.e.ads.nativ: ads are not rebuilt.
// The stand-in loader never hands one out; it draws nothing.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {

    public NativeExpressADView(Context context) {
        super(context);
    }

    public void render() {
    }

    public void destroy() {
        removeAllViews();
    }
}
