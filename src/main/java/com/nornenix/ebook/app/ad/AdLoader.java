/*
 * Shows one banner at a time in the container that init picked, trying the slot's entries in a
 * round. load cancels any pending reload and starts the round. The swl and gdt branches destroy
 * the previous SDK view before creating the new one, while csj and gdtydtop do so only once their
 * ad has arrived. Every SDK ends in onLoaded, which swaps its view into the container and
 * schedules the next load. Otherwise it ends in onFailed, which tries the next entry or, after the
 * whole round fails, schedules a reload. The main-looper handler holds the one reload task, which
 * destroy removes.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.csj.CsjAdManager;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.utils.LogUtil;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.ssp.listener.SspAdListener;
import com.ssp.view.SspAdBanner;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.AdBannerView;

import java.util.List;

import org.json.JSONObject;

/**
 * Banner loader of one ad slot. Each load takes the slot's next entry and loads it through the SDK its type
 * names (swl, gdt, gdtydtop, ssp, csj). When that SDK reports no ad, the next entry is tried, until each entry
 * has had its turn. With auto load on and an interval in the slot, the next banner is loaded after that
 * interval. The close button, when the slot allows closing, reports event 41.
 */
public class AdLoader {
    /**
     * Bound to the main looper, so timed reloads start on the UI thread, where the banner views
     * are created and added.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private View rootView;
    private ViewGroup container;
    private JSONObject config;
    private AdCallback callback;
    private List<AdItem> items;
    private long intervalMs;
    private int index;
    private int failures;
    /**
     * On by default; when off, onLoaded and onFailed schedule nothing, and a banner stays until
     * load is called again.
     */
    private boolean autoLoad = true;
    private boolean paused;
    /**
     * True by default, so a loader whose banner is never hidden reloads on schedule.
     */
    private boolean showing = true;
    private boolean destroyed;

    private AdBannerView swlBanner;
    private UnifiedBannerView gdtBanner;
    private NativeExpressADView gdtExpressView;
    private SspAdBanner sspBanner;
    private TTNativeExpressAd csjAd;

    private final Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            // A paused or hidden loader does not load but re-posts the task, so it checks again
            // one interval later rather than ending the cycle.
            if (!paused && showing) {
                load();
            } else {
                scheduleReload();
            }
        }
    };

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * The ad goes into the view's view_shelf_adview_layout when it has one, else into the view itself.
     */
    public void init(Activity activity, View view, JSONObject config, AdCallback callback) {
        this.activity = activity;
        this.rootView = view;
        this.config = config;
        this.callback = callback;
        // init may run again on the same loader; clearing the flag lets it load after an earlier
        // destroy.
        destroyed = false;
        items = AdConfig.getInstance().getAdList(config);
        intervalMs = AdConfig.getInstance().getIntervalMillis(config);
        View adLayout = view.findViewById(R.id.view_shelf_adview_layout);
        // If neither view is a ViewGroup, container keeps its old value, which is null on a new
        // loader, and onLoaded then drops every ad.
        if (adLayout instanceof ViewGroup) {
            container = (ViewGroup) adLayout;
        } else if (view instanceof ViewGroup) {
            container = (ViewGroup) view;
        }
        View closeButton = view.findViewById(R.id.adview_close_bt);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at click time, so a later init with another callback
                    // redirects the button.
                    if (AdLoader.this.callback != null) {
                        AdLoader.this.callback.onAdEvent(41);
                    }
                }
            });
        }
    }

    public void loadBanner(Activity activity, View view, JSONObject config, AdCallback callback) {
        init(activity, view, config, callback);
        load();
    }

    /**
     * Puts a banner row at the head of the list and loads the slot into it. The screen destroys the
     * returned loader when it closes. The row is never less than 1 px high: a list that shows its first row
     * then counts as at its top, with or without an ad.
     */
    public static AdLoader loadListHeader(Activity activity, BaseQuickAdapter<?, ?> adapter, JSONObject config) {
        View banner = View.inflate(activity, R.layout.view_shelf_ad_layout, null);
        banner.setMinimumHeight(1);
        adapter.addHeaderView(banner);
        AdLoader loader = new AdLoader();
        // With no callback, the header's close button, if its layout has one, reports to nobody.
        loader.loadBanner(activity, banner, config, null);
        return loader;
    }

    public void load() {
        // Removing the queued task first lets a direct load restart the cycle instead of running
        // alongside a pending reload.
        handler.removeCallbacks(reloadTask);
        if (destroyed || activity == null || items == null || items.isEmpty()) {
            return;
        }
        // A round allows items.size() attempts. index is not reset, so the round begins after the
        // last entry tried.
        failures = 0;
        loadNextItem();
    }

    private void loadNextItem() {
        AdItem item = items.get(index % items.size());
        index++;
        String type = item.getType();
        String slotId = item.getSlotId();
        try {
            if ("swl".equals(type)) {
                // The earlier banner is destroyed before its field is replaced; onLoaded later
                // takes it out of the container.
                releaseViews();
                swlBanner = new AdBannerView(activity, item, intervalMs, false);
                swlBanner.setAdViewListener(swlListener);
                swlBanner.loadAd();
            } else if ("gdt".equals(type)) {
                releaseViews();
                gdtBanner = new UnifiedBannerView(activity, AdConfig.getInstance().getGdtAppId(), slotId, gdtBannerListener);
                gdtBanner.setRefresh(0);
                gdtBanner.loadAD();
            } else if ("gdtydtop".equals(type)) {
                // Creates no field until an ad arrives; onADLoaded releases the old views only
                // then, so a failed load leaves the current banner in place.
                new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), AdConfig.getInstance().getGdtAppId(), slotId, gdtExpressListener).loadAD(1);
            } else if ("ssp".equals(type)) {
                // One SSP banner is created once and reused for every ssp entry; releaseViews
                // leaves it alone, and only destroy frees it.
                if (sspBanner == null) {
                    sspBanner = new SspAdBanner(activity);
                }
                sspBanner.loadAd(activity, slotId, sspListener);
            } else if ("csj".equals(type)) {
                loadCsjBanner(slotId);
            } else {
                onFailed("unknown ad type " + type);
            }
        } catch (Exception e) {
            // An SDK that throws while starting a load counts as this entry's failure, so the
            // round moves on to the next entry.
            e.printStackTrace();
            onFailed(e.getMessage());
        }
    }

    private void loadCsjBanner(String slotId) {
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(slotId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(AdConfig.getInstance().getScreenWidthDp(), AdConfig.getInstance().getScreenHeightDp())
                .setImageAcceptedSize(AdConfig.getInstance().getScreenWidth(), AdConfig.getInstance().getScreenHeight())
                .build();
        CsjAdManager.getInstance().createAdNative(activity).loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                onFailed(message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    onFailed("no ad");
                    return;
                }
                // The old views are released only once a csj ad exists, so an empty or failed csj
                // load leaves the current banner in place.
                releaseViews();
                csjAd = ads.get(0);
                csjAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        onFailed(msg);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        onLoaded(view);
                    }
                });
                // The banner is added only from onRenderSuccess; onRenderFail counts as this
                // entry's failure and moves the round on.
                csjAd.render();
            }
        });
    }

    private void onLoaded(View adView) {
        // A load that finishes after destroy, or with no container, is dropped, and nothing is
        // scheduled.
        if (destroyed || container == null) {
            return;
        }
        container.removeAllViews();
        // removeAllViews already detaches a view whose parent is this container. A view still held
        // by any other parent would make addView throw, so it is detached first.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
        // The first loaded ad shows rootView, and nothing in this class hides it again.
        rootView.setVisibility(View.VISIBLE);
        View closeButton = rootView.findViewById(R.id.adview_close_bt);
        // The close button appears only when the slot's config allows closing, and only after an
        // ad has loaded.
        if (closeButton != null && AdConfig.getInstance().isClosed(config)) {
            closeButton.setVisibility(View.VISIBLE);
        }
        // Example: with an interval of 30000 ms, the next round starts 30 s after this banner was
        // added.
        scheduleReload();
    }

    /** Falls back to the next entry until every entry of this round has failed. */
    private void onFailed(String message) {
        if (destroyed) {
            return;
        }
        LogUtil.log(message);
        failures++;
        // Example with two entries: the first failure sets failures to 1 and tries the second
        // entry. Its failure makes 2, which ends the round with a scheduled reload and leaves the
        // container as it is.
        if (failures < items.size()) {
            loadNextItem();
            return;
        }
        scheduleReload();
    }

    private void scheduleReload() {
        // Removing first keeps at most one reload task queued, whichever path scheduled it.
        handler.removeCallbacks(reloadTask);
        if (autoLoad && intervalMs > 0 && !destroyed) {
            handler.postDelayed(reloadTask, intervalMs);
        }
    }

    private final OnAdViewListener swlListener = new OnAdViewListener() {
        @Override
        public void onSuccess(String response) {
            onLoaded(swlBanner);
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
    };

    private final UnifiedBannerADListener gdtBannerListener = new UnifiedBannerADListener() {
        @Override
        public void onNoAD(AdError error) {
            onFailed(error.getErrorMsg());
        }

        @Override
        public void onADReceive() {
            onLoaded(gdtBanner);
        }

        @Override
        public void onADExposure() {
        }

        @Override
        public void onADClosed() {
        }

        @Override
        public void onADClicked() {
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADOpenOverlay() {
        }

        @Override
        public void onADCloseOverlay() {
        }
    };

    private final NativeExpressAD.NativeExpressADListener gdtExpressListener = new NativeExpressAD.NativeExpressADListener() {
        @Override
        public void onNoAD(AdError error) {
            onFailed(error.getErrorMsg());
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> views) {
            releaseViews();
            gdtExpressView = views.get(0);
            gdtExpressView.render();
            onLoaded(gdtExpressView);
        }

        @Override
        public void onRenderFail(NativeExpressADView view) {
            onFailed("gdt render failed");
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

    private final SspAdListener sspListener = new SspAdListener() {
        @Override
        public void onAdLoaded() {
            onLoaded(sspBanner);
        }

        @Override
        public void onAdFailed(String message) {
            onFailed(message);
        }
    };

    /** While the banner is hidden, timed reloads wait. */
    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * Pausing leaves the queued task in place; when it runs, reloadTask sees the flag and posts
     * itself again.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private void releaseViews() {
        if (swlBanner != null) {
            swlBanner.destroy();
            swlBanner = null;
        }
        if (gdtBanner != null) {
            gdtBanner.destroy();
            gdtBanner = null;
        }
        if (gdtExpressView != null) {
            gdtExpressView.destroy();
            gdtExpressView = null;
        }
        if (csjAd != null) {
            csjAd.destroy();
            csjAd = null;
        }
    }

    public void destroy() {
        // Set first, so SDK callbacks that still arrive stop in onLoaded or onFailed.
        destroyed = true;
        handler.removeCallbacks(reloadTask);
        releaseViews();
        if (sspBanner != null) {
            sspBanner.destroy();
            sspBanner = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
        // With the activity gone, any later load returns at once until init runs again.
        activity = null;
    }
}
