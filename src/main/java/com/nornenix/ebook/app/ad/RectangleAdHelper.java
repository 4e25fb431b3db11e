/*
 * Drives one rectangle ad slot. attach supplies the activity and stub. load, which reloadTask
 * calls again with the stored config and callback, reads the slot's entries and inflates the stub
 * once. loadNextItem starts the SDK for the current entry, and each SDK's callback ends in
 * onLoaded or onFailed. onLoaded swaps the new view in beside the close button and schedules a
 * reload. onFailed tries the next entry until all have failed once, then schedules a reload too.
 * The destroyed flag stops every path after destroy.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.csj.CsjAdRectview;
import com.nornenix.ebook.app.ad.csj.CsjRectAdListener;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.utils.LogUtil;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.ssp.listener.SspAdListener;
import com.ssp.view.SspAdRectView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.AdRectangleView;

import java.util.List;

import org.json.JSONObject;

/**
 * A rectangle ad of one slot in a ViewStub of a detail page. The stub is inflated on the first load and stays
 * hidden until an ad arrives. The slot's entries are tried in turn through the SDK their type names (swl, gdt,
 * ssp, csj); when one reports no ad the next is tried. With an interval in the slot the ad is reloaded after it,
 * unless paused. The close button, when the slot allows closing, reports event 41.
 */
public class RectangleAdHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private ViewStub viewStub;
    private ViewGroup container;
    /**
     * config and callback are kept so reloadTask can call load again with the same slot, and the
     * close button can reach the current callback.
     */
    private JSONObject config;
    private AdCallback callback;
    private List<AdItem> items;
    /**
     * Keeps counting across loads, so each load starts after the last entry tried.
     */
    private int index;
    private int failures;
    private boolean paused;
    private boolean destroyed;

    /**
     * The ad view now on screen, released before a new one replaces it. A GDT view is also tracked
     * in gdtView, because releaseAd's type checks destroy only the other three SDK views.
     */
    private View adView;
    private NativeExpressADView gdtView;
    /** Run each time an ad has been put in place (AdDialogManager shows its dialog then). */
    Runnable onAdShown;

    private final Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            if (paused) {
                scheduleReload();
            } else {
                load(config, callback);
            }
        }
    };

    public void attach(Activity activity, ViewStub viewStub) {
        this.activity = activity;
        this.viewStub = viewStub;
    }

    public void load(JSONObject config, AdCallback callback) {
        // Cancels a pending reload so a direct call to load does not leave a second reload cycle
        // queued.
        handler.removeCallbacks(reloadTask);
        this.config = config;
        this.callback = callback;
        // The entries are read before the guard, so even a load that returns early updates the
        // stored config and callback.
        items = AdConfig.getInstance().getAdList(config);
        if (destroyed || activity == null || items == null || items.isEmpty()) {
            return;
        }
        // container stays null until the stub has been inflated. A ViewStub inflates only once, so
        // later loads reuse the container.
        if (container == null) {
            if (viewStub == null) {
                return;
            }
            View view = viewStub.inflate();
            view.setVisibility(View.GONE);
            container = (ViewGroup) view;
            View closeButton = view.findViewById(R.id.adview_close_bt);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field when clicked, so event 41 goes to the callback given to
                        // the latest load.
                        if (RectangleAdHelper.this.callback != null) {
                            RectangleAdHelper.this.callback.onAdEvent(41);
                        }
                    }
                });
            }
        }
        // The failure count restarts for each load, so every entry gets one try per load.
        failures = 0;
        loadNextItem();
    }

    private void loadNextItem() {
        // With entries [swl, gdt, csj] and index 4, the entry at 4 % 3 = 1 (gdt) is tried, and
        // index becomes 5.
        AdItem item = items.get(index % items.size());
        index++;
        String type = item.getType();
        String slotId = item.getSlotId();
        if ("swl".equals(type)) {
            // The swl view gets the whole item; the other SDKs get only the slot id.
            final AdRectangleView view = new AdRectangleView(activity, item, false);
            view.setAdViewListener(new OnAdViewListener() {
                @Override
                public void onSuccess(String response) {
                    onLoaded(view);
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    onFailed("swl no ad");
                }

                @Override
                public void onAdSwitch(int imageSize) {
                }

                @Override
                public void onAdShow() {
                }

                @Override
                public void onAdClose() {
                }

                @Override
                public void onAdClick() {
                }
            });
            view.loadAd();
        } else if ("gdt".equals(type)) {
            // The GDT result arrives through gdtListener, not an inline listener like the others.
            new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), AdConfig.getInstance().getGdtAppId(), slotId, gdtListener).loadAD(1);
        } else if ("ssp".equals(type)) {
            final SspAdRectView view = new SspAdRectView(activity, false);
            view.setDetailView(true);
            view.loadAd(activity, slotId, new SspAdListener() {
                @Override
                public void onAdLoaded() {
                    onLoaded(view);
                }

                @Override
                public void onAdFailed(String message) {
                    onFailed(message);
                }
            });
        } else if ("csj".equals(type)) {
            final CsjAdRectview view = new CsjAdRectview(activity, false);
            // With detailView set, CsjAdRectview asks for a square ad as wide as the screen.
            view.setDetailView(true);
            view.loadAd(activity, slotId, new CsjRectAdListener() {
                @Override
                public void onAdLoaded() {
                    onLoaded(view);
                }

                @Override
                public void onAdFailed(String message) {
                    onFailed(message);
                }
            });
        } else {
            // An unknown type counts as a failure, so the rotation goes on to the next entry.
            onFailed("unknown ad type " + type);
        }
    }

    private void onLoaded(View view) {
        // Ignores callbacks that come after destroy or when there is no container.
        if (destroyed || container == null) {
            return;
        }
        releaseAd();
        adView = view;
        View closeButton = container.findViewById(R.id.adview_close_bt);
        // Removes every child except the close button. Going backwards keeps the remaining indexes
        // valid while views are removed.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i) != closeButton) {
                container.removeViewAt(i);
            }
        }
        // Added at index 0, so the close button, a later child, is drawn on top of the ad.
        container.addView(view, 0);
        container.setVisibility(View.VISIBLE);
        // The close button is shown only when the slot's config allows closing. This method never
        // hides it again.
        if (closeButton != null && AdConfig.getInstance().isClosed(config)) {
            closeButton.setVisibility(View.VISIBLE);
        }
        // Runs on every ad put in place, reloads included.
        if (onAdShown != null) {
            onAdShown.run();
        }
        scheduleReload();
    }

    private void onFailed(String message) {
        if (destroyed) {
            return;
        }
        LogUtil.log(message);
        failures++;
        // With 4 entries, the fourth failure in a row stops the rotation, and the slot waits for
        // the next reload.
        if (failures < items.size()) {
            loadNextItem();
        } else {
            scheduleReload();
        }
    }

    private void scheduleReload() {
        // The interval is read from the config each time; zero or a negative value means no
        // reload.
        long interval = AdConfig.getInstance().getIntervalMillis(config);
        if (interval > 0 && !destroyed) {
            handler.postDelayed(reloadTask, interval);
        }
    }

    private final NativeExpressAD.NativeExpressADListener gdtListener = new NativeExpressAD.NativeExpressADListener() {
        @Override
        public void onNoAD(AdError error) {
            onFailed(error.getErrorMsg());
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> views) {
            // onLoaded runs before gdtView is set. Its releaseAd therefore destroys the previous
            // GDT view, not the new one.
            NativeExpressADView view = views.get(0);
            view.render();
            onLoaded(view);
            gdtView = view;
        }

        @Override
        public void onRenderFail(NativeExpressADView view) {
        }

        @Override
        public void onRenderSuccess(NativeExpressADView view) {
        }

        @Override
        public void onADExposure(NativeExpressADView view) {
        }

        @Override
        public void onADClicked(NativeExpressADView view) {
        }

        @Override
        public void onADClosed(NativeExpressADView view) {
        }

        @Override
        public void onADLeftApplication(NativeExpressADView view) {
        }

        @Override
        public void onADOpenOverlay(NativeExpressADView view) {
        }

        @Override
        public void onADCloseOverlay(NativeExpressADView view) {
        }
    };

    /**
     * Only hides the container. Reloads go on, and the next onLoaded makes it visible again.
     */
    public void hide() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Only sets the flag. reloadTask keeps posting itself while paused and loads again once resume
     * has cleared it.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private void releaseAd() {
        if (adView instanceof AdRectangleView) {
            ((AdRectangleView) adView).destroy();
        } else if (adView instanceof SspAdRectView) {
            ((SspAdRectView) adView).destroy();
        } else if (adView instanceof CsjAdRectview) {
            ((CsjAdRectview) adView).destroy();
        }
        // A GDT view is released through its own field, since the type checks above do not cover
        // it.
        if (gdtView != null) {
            gdtView.destroy();
            gdtView = null;
        }
        adView = null;
    }

    public void destroy() {
        // destroyed is set first, so any SDK callback that arrives during or after teardown
        // returns early.
        destroyed = true;
        handler.removeCallbacks(reloadTask);
        releaseAd();
        activity = null;
    }
}
