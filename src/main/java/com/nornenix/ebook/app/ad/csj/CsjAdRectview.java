/*
 * loadAd builds a one-ad slot sized from the screen width, asks the SDK for an express ad and
 * renders it once it arrives. Only a successful render puts the ad view into this frame and calls
 * onAdLoaded. A load error, an empty result or a render failure calls onAdFailed. The frame holds
 * at most one express ad, destroyed when a new one arrives or by destroy.
 */
package com.nornenix.ebook.app.ad.csj;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.nornenix.ebook.app.ad.AdConfig;

import java.util.List;

/**
 * A rectangle (express) ad of the CSJ SDK in a frame. The frame shows the ad once it has rendered and reports
 * the result to its listener; while the page under it is being dragged it lets the touches through.
 */
public class CsjAdRectview extends FrameLayout {
    private TTNativeExpressAd expressAd;
    /**
     * Must be set before loadAd, which reads it to pick the ad's height.
     */
    private boolean detailView;
    /**
     * While true, touch events are not dispatched to this frame or its children.
     */
    private boolean drawMove;

    public CsjAdRectview(Activity activity, boolean night) {
        super(activity);
        setDayNightTheme(night);
    }

    public void setDetailView(boolean detailView) {
        this.detailView = detailView;
    }

    public void loadAd(Activity activity, String codeId, final CsjRectAdListener listener) {
        // The detail page shows a full-width square; the reader page a 3:2 rectangle.
        float widthDp = AdConfig.getInstance().getScreenWidthDp();
        // On a 360 dp wide screen, this asks for 360 × 360 dp on the detail page and 360 × 240 dp
        // on the reader page.
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(widthDp, detailView ? widthDp : widthDp * 2 / 3)
                .build();
        CsjAdManager.getInstance().createAdNative(activity).loadNativeExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                listener.onAdFailed(message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty result is reported as a failure, so callers move on to their next
                // entry.
                if (ads == null || ads.isEmpty()) {
                    listener.onAdFailed("no ad");
                    return;
                }
                // The previous express ad is destroyed before the new one is kept.
                destroyAd();
                expressAd = ads.get(0);
                expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        listener.onAdFailed(msg);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // Clears the frame first, so it holds only the freshly rendered ad view.
                        removeAllViews();
                        addView(view);
                        listener.onAdLoaded();
                    }
                });
                expressAd.render();
            }
        });
    }

    public void setDayNightTheme(boolean night) {
        setBackgroundColor(night ? Color.parseColor("#26252A") : Color.TRANSPARENT);
    }

    public void setDrawMove(boolean drawMove) {
        this.drawMove = drawMove;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When drawMove is true, the && short-circuits: super is never called, no child sees the
        // event, and false is returned.
        return !drawMove && super.dispatchTouchEvent(ev);
    }

    private void destroyAd() {
        if (expressAd != null) {
            expressAd.destroy();
            expressAd = null;
        }
    }

    /**
     * Besides destroying the ad, removes its view so the frame is empty.
     */
    public void destroy() {
        destroyAd();
        removeAllViews();
    }
}
