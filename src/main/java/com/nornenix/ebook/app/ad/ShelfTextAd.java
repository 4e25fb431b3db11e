/*
 * Rotates text ads in a shelf layout. start() reads the ad list, the interval and the close option
 * from the given config on a background thread. It then finds the container inside parentView and
 * posts the first tick and the close-button setup to the handler. Each tick replaces the
 * container's content with a new AdTextView for the next "swl" item and loads it. A close tap
 * sends event 40 to the AdCallback.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.xyz.mobads.sdk.ui.AdTextView;

import java.util.List;

import org.json.JSONObject;

public class ShelfTextAd {
    /**
     * Runs the ticks and the close-button setup. release() sets it to null, and start() checks for
     * that.
     */
    private Handler handler = new Handler();
    private AdTextView adTextView;
    private Activity activity;
    private boolean paused;
    private List<AdItem> adItems;
    private long intervalMs;
    private int adIndex;
    private LinearLayout container;
    private boolean closeEnabled;
    private View parentView;
    // 按间隔轮流展示文字广告
    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            if (intervalMs != 0 && handler != null) {
                // Reschedules first, so ticks go on while paused until release() clears the
                // handler. An interval of 0 means the text is loaded once.
                handler.postDelayed(rotateRunnable, intervalMs);
            }
            if (paused) {
                return;
            }
            try {
                // The modulo wraps: with two items, ticks pick 0, 1, 0, 1. adIndex advances even
                // when the tick throws. Items that are not "swl" show nothing and keep the
                // previous text.
                int index = adIndex % adItems.size();
                AdItem item = adItems.get(index);
                String type = item.getType();
                String codeId = item.getSlotId();
                if ("swl".equals(type)) {
                    // Each tick makes a new AdTextView, and the old one leaves with the
                    // container's other children.
                    adTextView = new AdTextView(activity, codeId);
                    adTextView.setTxtGravity(Gravity.LEFT);
                    if (container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    container.addView(adTextView);
                    adTextView.loadAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            adIndex++;
        }
    };
    private AdCallback callback;

    private void bindCloseButton() {
        try {
            // Runs only when the config enables closing. The button is looked up in parentView,
            // not in the container.
            if (closeEnabled) {
                ImageView closeButton = parentView.findViewById(R.id.adview_close_bt);
                if (closeButton != null) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        protected void onNoDoubleClick(View view) {
                            if (callback != null) {
                                // Sends event code 40 for a close tap, and the callback decides
                                // what follows.
                                callback.onAdEvent(40);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        paused = true;
    }

    public void start(Activity activity, View parentView, JSONObject config, AdCallback callback) {
        this.activity = activity;
        this.parentView = parentView;
        this.callback = callback;
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (config != null) {
                    adItems = AdConfig.getInstance().getAdList(config);
                    if (adItems != null) {
                        intervalMs = AdConfig.getInstance().getIntervalMillis(config);
                        // closeEnabled is read only when a list exists.
                        closeEnabled = AdConfig.getInstance().isClosed(config);
                    }
                    if (ShelfTextAd.this.parentView != null && adItems != null && adItems.size() > 0) {
                        // Read once, so a release() on the main thread cannot null it between the
                        // check and the posts.
                        Handler handler = ShelfTextAd.this.handler;
                        if (handler != null) {
                            // The container is found before the first tick is posted, because
                            // rotateRunnable adds views to it.
                            container = ShelfTextAd.this.parentView.findViewById(R.id.view_shelf_adview_layout);
                            handler.post(rotateRunnable);
                            // Posted after the first tick, so the close button is bound once the
                            // first text is in the container.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bindCloseButton();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * Drops the AdTextView reference but leaves the view in the container. It removes the pending
     * ticks and the close-button post.
     */
    public void release() {
        paused = true;
        if (adTextView != null) {
            adTextView = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
