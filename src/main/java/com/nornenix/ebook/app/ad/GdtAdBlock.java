/*
 * Loads one GDT express ad into a page container and replaces it on a timer. start keeps only the
 * slot's gdt entries and calls load. load resets the failure count, then loadNextItem builds a
 * loader for the next entry in rotation. The shared listener either moves to another entry on
 * no-ad or swaps in the new ad, and both ends lead to scheduleRefresh. destroy cuts the cycle by
 * cancelling the pending task and clearing activity, which every step checks.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.utils.LogUtil;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A GDT native express ad of the "nativerect" slot in a block of a page: a footer view (show) or a ViewStub
 * (showInStub). The block stays hidden until an ad arrives. The slot's gdt entries are tried in turn when the SDK
 * reports no ad; with an interval in the slot the ad is reloaded after it, while not paused.
 */
public class GdtAdBlock {
    /**
     * Bound to the main looper, so refreshTask runs on the UI thread, and destroy can cancel it
     * with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private ViewGroup container;
    private List<AdItem> items;
    private long refreshInterval;
    /**
     * Never reset, so each load starts after the last entry tried. With entries A and B: the first
     * load tries A, and a no-ad moves to B. If B loads, the next refresh starts at A again.
     */
    private int index;
    /**
     * Counts no-ad results within one load only; load sets it back to zero.
     */
    private int failures;
    private boolean paused;
    private NativeExpressADView adView;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // While paused, the task posts itself again instead of loading, because resume only
            // clears the flag and does not restart anything. Loading therefore resumes at most one
            // interval after resume.
            if (paused) {
                scheduleRefresh();
            } else {
                load();
            }
        }
    };

    public void show(Activity activity, View layoutView) {
        if (layoutView instanceof ViewGroup && AdConfig.getInstance().canShowNativeRect()) {
            start(activity, (ViewGroup) layoutView);
        }
    }

    /** Inflates the stub, which can be done once only. */
    public void showInStub(Activity activity, ViewStub viewStub) {
        if (viewStub != null && AdConfig.getInstance().canShowNativeRect()) {
            start(activity, (ViewGroup) viewStub.inflate());
        }
    }

    private void start(Activity activity, ViewGroup layout) {
        this.activity = activity;
        container = layout;
        // Hidden until onADLoaded shows it, so a block without an ad takes no space.
        container.setVisibility(View.GONE);
        JSONObject config = AdConfig.getInstance().getNativeRect();
        refreshInterval = AdConfig.getInstance().getIntervalMillis(config);
        items = new ArrayList<>();
        List<AdItem> all = AdConfig.getInstance().getAdList(config);
        for (AdItem item : all) {
            // Non-gdt entries are dropped. If none remain, load returns at once and the block
            // stays hidden.
            if ("gdt".equals(item.getType())) {
                items.add(item);
            }
        }
        load();
    }

    private void load() {
        // activity is null after destroy, which stops a refresh that fires late.
        if (activity == null || items.isEmpty()) {
            return;
        }
        failures = 0;
        loadNextItem();
    }

    private void loadNextItem() {
        // The modulo wraps index into range. With 3 entries, index 4 picks entry 1.
        AdItem item = items.get(index % items.size());
        index++;
        // Asks for a full-width ad whose height follows its content, one ad per request.
        NativeExpressAD ad = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), AdConfig.getInstance().getGdtAppId(), item.getSlotId(), listener);
        ad.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(0).setAutoPlayMuted(true).build());
        ad.loadAD(1);
    }

    private void scheduleRefresh() {
        // An interval of zero means the ad is loaded once and never refreshed.
        if (refreshInterval != 0 && activity != null) {
            handler.postDelayed(refreshTask, refreshInterval);
        }
    }

    private final NativeExpressAD.NativeExpressADListener listener = new NativeExpressAD.NativeExpressADListener() {
        @Override
        public void onNoAD(AdError error) {
            if (activity == null) {
                return;
            }
            LogUtil.log(error.getErrorMsg());
            failures++;
            // With 3 gdt entries, the third no-ad in a row brings failures to 3. The rotation
            // stops and waits for the next refresh instead of looping.
            if (failures < items.size()) {
                loadNextItem();
            } else {
                scheduleRefresh();
            }
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> views) {
            if (activity == null || views == null || views.isEmpty()) {
                return;
            }
            // The previous ad view is destroyed before it is replaced, so only one is held at a
            // time.
            if (adView != null) {
                adView.destroy();
            }
            adView = views.get(0);
            adView.render();
            // Clears the container so it holds only the current ad.
            container.removeAllViews();
            container.addView(adView);
            container.setVisibility(View.VISIBLE);
            scheduleRefresh();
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
            // Only hides the block. A refresh already posted may load and show an ad again.
            container.setVisibility(View.GONE);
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
     * Only sets the flag. A pending refresh still fires and posts itself again (see refreshTask).
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        // The task is cancelled first and activity cleared last. SDK callbacks still in flight
        // then see a null activity and return early.
        handler.removeCallbacks(refreshTask);
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        activity = null;
    }
}
