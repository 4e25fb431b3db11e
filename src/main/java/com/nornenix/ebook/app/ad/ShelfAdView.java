/*
 * Fills a bookshelf container with native ads that rotate through a configured ad list. start()
 * reads the list and the interval on a background thread, then posts rotateRunnable to this
 * object's handler. Each tick takes adItems[adIndex % size] and sends it by type to one of five
 * loaders. Each loader builds or receives a view, directly or in its SDK callback, and passes it
 * to attachView, which empties the container and adds that view, so only the latest ad shows.
 * pause() and resume() flip a flag the tick checks, and release() stops the ticks and destroys the
 * SDK views it holds.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.ad.csj.CsjAdManager;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.utils.ApkDownloader;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.LogUtil;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.ssp.view.SspAdNativeView;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;
import com.xyz.mobads.sdk.ui.NativeAdManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ShelfAdView {
    private View adView;
    private Activity activity;
    /**
     * Created on the looper of the constructing thread, and every tick runs on it. release() sets
     * it to null, and both rotateRunnable and start() check for that before posting.
     */
    private Handler handler = new Handler();
    /**
     * When true, clickListener, AdClickListener and handleAdClick post an EventNames.LOGIN event
     * and return without opening the ad.
     */
    private boolean needLogin;
    /**
     * Each self-rendered load reassigns these from a freshly inflated row. The swl callback reads
     * them later, so a newer load in between changes which row it fills.
     */
    private ImageView iconView;
    private TextView titleView, descView, timeView;
    private ImageView newFlagView;
    /**
     * Chooses between the big and small row layouts and image heights. It is read at load time, so
     * setBigStyle takes effect on the next tick.
     */
    private boolean bigStyle = true;
    /**
     * Written by start() on a background thread and read by each tick after the post.
     */
    private List<AdItem> adItems;
    private long intervalMs;
    private boolean paused;
    /**
     * Advances only after a dispatch that does not throw. If a loader throws, the next tick
     * retries the same item.
     */
    private int adIndex;
    // 按间隔轮流加载各广告源
    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules before doing anything else, so ticks continue while paused and after a
            // load throws, until release() clears the handler queue. An interval of 0 schedules no
            // tick: the ad is loaded once.
            if (intervalMs != 0 && handler != null) {
                handler.postDelayed(rotateRunnable, intervalMs);
            }
            if (paused) {
                return;
            }
            try {
                // The modulo walks the list in order and wraps: with 3 items, ticks with adIndex 0
                // to 4 pick items 0, 1, 2, 0, 1.
                int index = adIndex % adItems.size();
                AdItem item = adItems.get(index);
                String type = item.getType();
                String codeId = item.getSlotId();
                // A type that matches no branch loads nothing but still advances adIndex, so the
                // ad already shown stays for that tick.
                if ("swl".equals(type)) {
                    loadSwlAd(codeId, type);
                } else if ("gdt".equals(type)) {
                    loadExpressAd(codeId);
                } else if ("gdtcuslayout".equals(type)) {
                    loadGdtAd(codeId);
                } else if ("ssp".equals(type)) {
                    loadSspAd(codeId);
                } else if ("csj".equals(type)) {
                    loadCsjAd(codeId);
                }
                adIndex++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // 穿山甲
    private TTAdNative ttAdNative;
    /**
     * Created once by loadSspAd and reused on every ssp tick. release() calls a() on it and drops
     * it.
     */
    private SspAdNativeView sspView;
    /**
     * The no-argument callback attaches sspView to the container. The one taking a String does
     * nothing, so the previous ad stays.
     */
    private com.ssp.a.a_2 sspListener = new com.ssp.a.a_2() {
        public void a(String error) {

        }

        public void a() {
            attachView(sspView);
        }
    };
    // 腾讯广点通
    private NativeAD gdtNativeAd;
    /**
     * The latest GDT ad. clickListener forwards clicks to it, and release() clears it.
     */
    private NativeADDataRef gdtAdData;
    /**
     * Only the first loaded item is kept and bound. Errors and no-fill leave the current view in
     * place.
     */
    private NativeAD.NativeAdListener gdtAdListener = new NativeAD.NativeAdListener() {
        @Override
        public void onADLoaded(List<NativeADDataRef> list) {
            if (list.size() > 0) {
                gdtAdData = list.get(0);
                bindGdtAd(gdtAdData);
            }
        }

        @Override
        public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

        }

        @Override
        public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {

        }

        @Override
        public void onNoAD(AdError adError) {

        }
    };
    private LinearLayout container;
    // 点击跳转
    private NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        // bindGdtAd sets this on the container. After the login gate, it forwards the tap to the
        // stored gdtAdData.
        @Override
        protected void onNoDoubleClick(View view) {
            try {
                if (needLogin) {
                    EventMessage msg = new EventMessage();
                    msg.setKey(EventNames.LOGIN);
                    EventBus.getDefault().post(msg);
                    return;
                }
                gdtAdData.onClicked(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The one live express view. It is destroyed before being replaced, both in loadExpressAd and
     * in the listener.
     */
    private NativeExpressADView expressView;
    private NativeExpressAD expressAd;
    private NativeExpressAD.NativeExpressADListener expressListener = new NativeExpressAD.NativeExpressADListener() {
        @Override
        public void onNoAD(AdError adError) {
            // Only logs the SDK message, so the container keeps whatever was attached before.
            LogUtil.log(adError.getErrorMsg() + "==");
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> list) {
            // Destroys an express view still held from an earlier load before taking the first new
            // one.
            if (expressView != null) {
                expressView.destroy();
            }
            expressView = list.get(0);
            // render() runs before attachView. The render callbacks are empty, so the view is
            // attached whatever the render outcome.
            expressView.render();
            attachView(expressView);
        }

        @Override
        public void onRenderFail(NativeExpressADView nativeExpressADView) {
        }

        @Override
        public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADExposure(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADClicked(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADClosed(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

        }
    };

    /**
     * Puts one view into the container and makes the container visible, which undoes the INVISIBLE
     * that start() set. Every failure is printed and dropped.
     */
    private void attachView(View view) {
        try {
            if (container != null) {
                if (container.getChildCount() > 0) {
                    container.removeAllViews();
                }
            }
            if (view != null) {
                // A View can have only one parent, and addView throws if it already has one.
                // Reused views such as sspView or expressView are therefore detached by clearing
                // their old parent first.
                if (view.getParent() != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        if (parent.getChildCount() > 0) {
                            parent.removeAllViews();
                        }
                    }
                }
            }
            if (container != null) {
                container.addView(view);
            }
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates a new row, fills it from the feed ad and attaches it. It then registers the row
     * with the SDK, which handles taps on it.
     */
    private void bindCsjFeedAd(TTFeedAd feedAd) {
        int layoutId = bigStyle ? R.layout.include_book_shelf_list : R.layout.include_book_shelf_list_small;
        adView = View.inflate(activity, layoutId, null);
        iconView = adView.findViewById(R.id.item_book_shlef_grid_head);
        titleView = adView.findViewById(R.id.item_book_shlef_grid_name);
        descView = adView.findViewById(R.id.item_book_shelf_new_capter_txt);
        timeView = adView.findViewById(R.id.item_book_shelf_new_capter_time_txt);
        newFlagView = adView.findViewById(R.id.item_book_shelf_new_flag_view);
        TTImage icon = feedAd.getIcon();
        // A missing or invalid icon clears the image with resource 0 instead of loading a URL.
        if (icon == null || !icon.isValid()) {
            iconView.setImageResource(0);
        } else {
            BqImageLoader.loadOtherAdImage(icon.getImageUrl(), iconView);
        }
        if (titleView != null) {
            titleView.setText(feedAd.getTitle());
        }
        if (descView != null) {
            descView.setText(feedAd.getDescription());
        }
        if (timeView != null) {
            timeView.setText(DateUtils.formatTime(System.currentTimeMillis()));
        }
        if (newFlagView != null && newFlagView.getVisibility() != View.VISIBLE) {
            newFlagView.setVisibility(View.VISIBLE);
        }
        attachView(adView);

        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(adView);
        List<View> creativeViewList = new ArrayList<>();
        creativeViewList.add(adView);
        // container is passed as the ad's group, and the row as both the click view and the
        // creative view. The interaction listener only logs.
        feedAd.registerViewForInteraction(container, clickViewList, creativeViewList, adView, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                if (ad != null) {
                    Log.e("TT", "广告" + ad.getTitle() + "被点击");
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                if (ad != null) {
                    Log.e("TT", "广告" + ad.getTitle() + "被创意按钮被点击");
                }
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                if (ad != null) {
                    Log.e("TT", "广告" + ad.getTitle() + "展示");
                }
            }
        });
    }

    /**
     * Inflates and attaches a row, reports the exposure, and then fills the fields. A tap on the
     * container then reaches clickListener, which calls gdtAdData.onClicked.
     */
    private void bindGdtAd(NativeADDataRef ref) {
        int layoutId = bigStyle ? R.layout.include_book_shelf_list : R.layout.include_book_shelf_list_small;
        adView = View.inflate(activity, layoutId, null);
        iconView = adView.findViewById(R.id.item_book_shlef_grid_head);
        titleView = adView.findViewById(R.id.item_book_shlef_grid_name);
        descView = adView.findViewById(R.id.item_book_shelf_new_capter_txt);
        timeView = adView.findViewById(R.id.item_book_shelf_new_capter_time_txt);
        newFlagView = adView.findViewById(R.id.item_book_shelf_new_flag_view);
        // A null ref returns before anything is attached, so the previous ad stays in the
        // container.
        if (adView == null || ref == null) {
            return;
        }
        attachView(adView);
        // The exposure is reported right after the row is attached, before the image and texts are
        // set.
        ref.onExposured(adView);
        if (iconView != null) {
            String imageUrl = "";
            // Pattern 3 uses the first image of the list, pattern 1 uses the icon URL and any
            // other pattern uses the ad's image URL.
            if (ref.getAdPatternType() == 3) {
                if (ref.getImgList().size() > 0) {
                    imageUrl = ref.getImgList().get(0);
                }
            } else if (ref.getAdPatternType() == 1) {
                imageUrl = ref.getIconUrl();
            } else {
                imageUrl = ref.getImgUrl();
            }
            // CENTER_CROP fills the icon frame whatever the aspect ratio of the chosen image.
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            BqImageLoader.loadOtherAdImage(imageUrl, iconView);
        }
        if (titleView != null) {
            titleView.setText(ref.getTitle());
        }
        if (descView != null) {
            descView.setText(ref.getDesc());
        }
        if (timeView != null) {
            timeView.setText(DateUtils.formatTime(System.currentTimeMillis()));
        }
        if (newFlagView != null && newFlagView.getVisibility() != View.VISIBLE) {
            newFlagView.setVisibility(View.VISIBLE);
        }
        container.setOnClickListener(clickListener);
    }

    /**
     * Minimum gap in milliseconds between two handled AdClickListener clicks. It is public and
     * static, so a change applies to every instance.
     */
    public static int clickInterval = 1000;

    /**
     * Time of the last handled click. It lives in the outer object, so all AdClickListener
     * instances of one ShelfAdView share it.
     */
    private long lastClickTime = 0;

    /**
     * Click handler for swl rows, bound to one BqAdView. It applies the login gate, then the click
     * throttle, then handleAdClick.
     */
    private class AdClickListener implements View.OnClickListener {
        private BqAdView bqAdView;

        public AdClickListener(BqAdView adView) {
            this.bqAdView = adView;
        }

        @Override
        public void onClick(View view) {
            try {
                if (needLogin) {
                    EventMessage msg = new EventMessage();
                    msg.setKey(EventNames.LOGIN);
                    EventBus.getDefault().post(msg);
                    return;
                }
                long timeInMillis = Calendar.getInstance().getTimeInMillis();
                long deltaTime = timeInMillis - lastClickTime;
                // A tap within 1000 ms of the last handled one is dropped and does not move
                // lastClickTime. With lastClickTime = 5,000, a tap at 5,800 (delta 800) returns,
                // and a tap at 6,200 (delta 1,200) is handled and becomes the new lastClickTime.
                if (deltaTime <= clickInterval) {
                    return;
                }
                lastClickTime = timeInMillis;
                handleAdClick(bqAdView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the TTAdNative once and reuses it. It then requests one feed ad and binds the first
     * result.
     */
    private void loadCsjAd(String codeId) {
        if (ttAdNative == null) {
            ttAdNative = CsjAdManager.getInstance().createAdNative(activity);
        }
        final int expectHeight;
        if (bigStyle) {
            expectHeight = activity.getResources().getDimensionPixelOffset(R.dimen.book_image_height);
        } else {
            expectHeight = activity.getResources().getDimensionPixelOffset(R.dimen.book_image_small_height);
        }
        // The accepted image is 640 wide and as tall as the shelf cover for the current style.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(640, expectHeight)
                .setAdCount(1)
                .build();
        // onError only logs, and an empty or null list returns, so the current ad stays.
        ttAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int i, String s) {
                LogUtil.log(s);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                if (list == null || list.isEmpty()) {
                    return;
                }
                TTFeedAd feedAd = list.get(0);
                if (feedAd != null) {
                    bindCsjFeedAd(feedAd);
                }
            }
        });
    }

    /**
     * Inflates the row and looks up its child views before the request, then fills and attaches it
     * in onInfo.
     */
    private void loadSwlAd(String codeId, String type) {
        int layoutId = bigStyle ? R.layout.include_book_shelf_list : R.layout.include_book_shelf_list_small;
        adView = View.inflate(activity, layoutId, null);
        iconView = adView.findViewById(R.id.item_book_shlef_grid_head);
        titleView = adView.findViewById(R.id.item_book_shlef_grid_name);
        descView = adView.findViewById(R.id.item_book_shelf_new_capter_txt);
        timeView = adView.findViewById(R.id.item_book_shelf_new_capter_time_txt);
        newFlagView = adView.findViewById(R.id.item_book_shelf_new_flag_view);
        NativeAdManager.getInstance().getNetiveInfo(codeId, new OnNetiveInfoListener() {
            public void onInfo(BqAdView adView) {
                try {
                    // The parameter adView hides the field of the same name, so the field is
                    // reached through ShelfAdView.this.
                    if (ShelfAdView.this.adView == null || adView == null) {
                        return;
                    }
                    attachView(ShelfAdView.this.adView);
                    if (iconView != null) {
                        BqImageLoader.loadAdImage(codeId, adView, iconView, ImageLoader.defaultImage, null);
                    }
                    if (titleView != null) {
                        titleView.setText(adView.getAdtitle());
                    }
                    if (descView != null) {
                        descView.setText(adView.getAddesc());
                    }
                    if (timeView != null) {
                        timeView.setText(DateUtils.formatTime(System.currentTimeMillis()));
                    }
                    if (newFlagView != null && newFlagView.getVisibility() != View.VISIBLE) {
                        newFlagView.setVisibility(View.VISIBLE);
                    }
                    // Binds the tap to this BqAdView, replacing any listener a GDT row set on the
                    // container.
                    container.setOnClickListener(new AdClickListener(adView));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onFailed() {

            }
        });
    }

    /**
     * Style flags are set on the shared SspAdNativeView before each load, and sspListener attaches
     * the view.
     */
    private void loadSspAd(String codeId) {
        if (sspView == null) {
            sspView = new SspAdNativeView(activity);
        }
        sspView.setBigStyle(bigStyle);
        sspView.setShelfNative(true);
        sspView.a(activity, codeId, sspListener);
    }

    private void downloadApk(String apkUrl, String title) {
        ApkDownloader.getInstance().download(activity, apkUrl, title);
    }

    /**
     * After the login gate, AdManager.checkGoBookDetailOrActivity gets the first chance, and a
     * true result ends the handling. Otherwise nothing happens when the ad URL is empty.
     */
    public void handleAdClick(BqAdView adView) {
        try {
            if (needLogin) {
                EventMessage msg = new EventMessage();
                msg.setKey(EventNames.LOGIN);
                EventBus.getDefault().post(msg);
                return;
            }
            boolean handled = AdManager.getInstance().checkGoBookDetailOrActivity(activity, adView);
            if (handled) {
                return;
            }
            if (adView == null) {
                return;
            }
            if (TextUtils.isEmpty(adView.getAdurl())) {
                return;
            }
            try {
                // A browser value other than "1" always opens the browser. Only "1" lets an .apk
                // link download instead.
                if (!"1".equals(adView.getBrowser())) {
                    AdManager.getInstance().openBrowser(activity, adView);
                    return;
                }
                // Only these two exact endings match, so a URL ending in ".Apk" goes to the
                // browser.
                if (adView.getAdurl().endsWith(".apk") || adView.getAdurl().endsWith(".APK")) {
                    downloadApk(adView.getAdurl(), adView.getAdtitle());
                } else {
                    AdManager.getInstance().openBrowser(activity, adView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new NativeAD on every tick with the configured app id and requests one ad, which
     * gdtAdListener binds.
     */
    private void loadGdtAd(String codeId) {
        gdtNativeAd = new NativeAD(activity, AdConfig.getInstance().getGdtAppId(), codeId, gdtAdListener);
        gdtNativeAd.loadAD(1);
    }

    private ADSize createExpressSize() {
        return new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
    }

    /**
     * Destroys and detaches the current express view before requesting a new one, so at most one
     * is alive. The new ad is full width with automatic height.
     */
    private void loadExpressAd(String codeId) {
        if (expressView != null) {
            expressView.destroy();
            container.removeView(expressView);
            expressView = null;
        }
        expressAd = new NativeExpressAD(activity, createExpressSize(), AdConfig.getInstance().getGdtAppId(),
                codeId, expressListener);
        // Sets muted autoplay for video creatives before loadAD(1) requests one ad.
        expressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(true)
                .build());
        expressAd.loadAD(1);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 外部接口
    ///////////////////////////////////////////////////////////////////////////

    public void pause() {
        // Only sets the flag. The ad already in the container stays, and the next unpaused tick
        // continues from the same adIndex.
        paused = true;
    }

    /**
     * Hides the container until attachView shows the first ad, then reads the config off the
     * calling thread. With a null or empty list nothing is posted and the container stays
     * invisible.
     */
    public void start(Activity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
        this.container.setVisibility(View.INVISIBLE);
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject adJson = AdConfig.getInstance().getShelfNative();
                adItems = AdConfig.getInstance().getAdList(adJson);
                if (adItems != null) {
                    intervalMs = AdConfig.getInstance().getIntervalMillis(adJson);
                    if (adItems != null && adItems.size() > 0) {
                        // Copies the handler into a local. If release() already ran, the copy is
                        // null and no tick starts.
                        Handler handler = ShelfAdView.this.handler;
                        if (handler != null) {
                            handler.post(rotateRunnable);
                        }
                    }
                }
            }
        });
    }

    public void setBigStyle(boolean bigStyle) {
        this.bigStyle = bigStyle;
    }

    /**
     * Clears the flag so the next scheduled tick loads again. With intervalMs 0 no tick is
     * pending, so resume() alone loads nothing.
     */
    public void resume() {
        this.paused = false;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    /**
     * Destroys the express view, drops the GDT data, calls sspView.a() and clears the container.
     * It then removes every pending tick and nulls the handler, so a later start() posts nothing.
     */
    public void release() {
        paused = true;
        if (expressView != null) {
            expressView.destroy();
            expressView = null;
        }
        if (gdtAdData != null) {
            gdtAdData = null;
        }
        if (sspView != null) {
            sspView.a();
            sspView = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
