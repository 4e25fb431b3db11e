/*
 * A plain LinearLayout whose size getters don't measure the view. Each getter returns a value from
 * the shared AdConfig instance, so every banner container reports the same size whatever its own
 * layout. The dp values come from AdConfig as well, so no conversion happens here.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.ad.AdConfig;

/**
 * Container of a banner ad. It tells the SDKs the banner size: the screen's short side wide and a banner's
 * height (AdConfig's banner size), in pixels and in dp.
 */
public class AdBannerLayout extends LinearLayout {

    public AdBannerLayout(Context context) {
        super(context);
    }

    public AdBannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLayoutWidth() {
        return AdConfig.getInstance().getScreenWidth();
    }

    public int getLayoutHeight() {
        return AdConfig.getInstance().getScreenHeight();
    }

    public float getLayoutWidthDP() {
        return AdConfig.getInstance().getScreenWidthDp();
    }

    public float getLayoutHeightDP() {
        return AdConfig.getInstance().getScreenHeightDp();
    }
}
