/*
 * Shows a block of up to three native ads inside a host layout, filling item slots lazily from
 * view stubs and refreshing them on a timer. A show method first picks the block layout, either
 * the given view or one inflated from a stub, and wires the optional header. Then a background
 * task fetches the ad list, trying the cache before fresh data, and sets the slot count to at most
 * three. Once any ads exist, the Handler runs refreshTask, which picks ads from the shared list
 * and binds them to the slots in order; the refresh button does the same on demand. pause and
 * resume gate binding, and destroy clears the Handler so that later fetches post nothing.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.adapter.AdapterConstants;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.utils.ApkDownloader;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.b.AdListUtils;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener of the header's refresh button, so each click picks and binds a new
 * set at once.
 */
public class NativeAdBlock implements View.OnClickListener {
    /**
     * Set by pause and destroy and cleared by resume; only refreshTask reads it, so a refresh
     * click still binds while paused.
     */
    private boolean paused;
    /**
     * How many ads to pick on each refresh: the fetched list's size capped at 3, so 5 ads give 3
     * and 2 ads give 2. It stays 0 until a fetch returns a non-empty list.
     */
    private int adCount;
    private Activity activity;
    /**
     * Created with the object, so it posts to the looper of the constructing thread; destroy sets
     * it to null, and the fetch tasks check for that before posting.
     */
    private Handler handler = new Handler();
    /**
     * The block's root layout, recorded by bindView and recolored by applyTheme.
     */
    private View rootView;
    /**
     * Stubs for slots one to three, located by bindView; each is inflated at most once by its bind
     * method.
     */
    private ViewStub oneStub;
    private ViewStub twoStub;
    private ViewStub threeStub;
    private boolean nightMode;
    /**
     * Written by the background fetch tasks and read by pickAdsToShow on the handler's thread.
     */
    private List<BqAdView> adViews;
    /**
     * Milliseconds between refreshes. Only loadAdConfig sets it, so on the position path it keeps
     * its earlier value, which is 0 on a new object, and the task binds once.
     */
    private long refreshInterval;
    /**
     * Ad slot entries read from the config; only the first entry is used.
     */
    private List<AdItem> adConfigs;

    // Reschedules itself while an interval is set; skips binding while paused is true
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The task is rescheduled before the paused check, so a paused block keeps ticking and
            // binds again on the first tick after resume without a new post.
            if (refreshInterval != 0 && handler != null)
                handler.postDelayed(refreshTask, refreshInterval);
            if (paused) return;
            bindAds(pickAdsToShow());
        }
    };

    /**
     * Stops binding on timer ticks without cancelling the ticks themselves.
     */
    public void pause() {
        paused = true;
    }

    @Override
    public void onClick(View v) {
        bindAds(pickAdsToShow());
    }

    public NativeAdBlock() {

    }

    /**
     * Binds the given layout with the config's navtitle as header text and then fetches ads in the
     * background; it does nothing if the layout is null or AdConfig disallows the block. activity
     * is stored first because bindView returns early when it is null or finishing.
     */
    public void show(Activity activity, View layoutView) {
        if (layoutView == null) return;
        if (!AdConfig.getInstance().canShowBlockNative()) {
            return;
        }
        this.activity = activity;
        JSONObject blockNative = AdConfig.getInstance().getBlockNative();
        // optString yields an empty string for a missing key, and then the header stays visible
        // with its layout text.
        bindView(layoutView, blockNative.optString("navtitle"));
        loadAdConfig(blockNative);
    }

    /**
     * Passes the literal title "null" so that the header and refresh button are hidden, and
     * fetches ads by position instead of from the config.
     */
    public void showWithPosition(Activity activity, View layoutView, String position) {
        if (layoutView == null) return;
        if (!AdConfig.getInstance().canShowBlockNative()) {
            return;
        }
        this.activity = activity;
        bindView(layoutView, "null");
        loadAdsByPosition(position);
    }

    /**
     * Works like show, but the block layout is first inflated from the stub, which must not have
     * been inflated before.
     */
    public void showInStub(Activity activity, ViewStub viewStub) {
        if (viewStub == null) return;
        if (!AdConfig.getInstance().canShowBlockNative()) {
            return;
        }
        this.activity = activity;
        JSONObject blockNative = AdConfig.getInstance().getBlockNative();
        inflateBlock(viewStub, blockNative.optString("navtitle"));
        loadAdConfig(blockNative);
    }

    /**
     * Only records the flag; colors follow it when slots are first inflated or when applyTheme
     * runs.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * Recolors the root background and all twelve item text views for the given mode. It needs
     * bindView and all three slot bind methods to have run first, as it reads rootView and every
     * item text view without null checks.
     */
    public void applyTheme(boolean nightMode) {
        this.nightMode = nightMode;
        if (!this.nightMode) {
            rootView.setBackgroundColor(ResourceUtils.getColor(R.color.main_bg_color));
            itemOneScore.setTextColor(ResourceUtils.getColor(R.color.color_F7B11B));
            itemOneName.setTextColor(ResourceUtils.getColor(R.color.color_333333));
            itemOneType.setTextColor(ResourceUtils.getColor(R.color.color_666666));
            itemOneInfo.setTextColor(ResourceUtils.getColor(R.color.color_999999));
            itemTwoScore.setTextColor(ResourceUtils.getColor(R.color.color_F7B11B));
            itemTwoName.setTextColor(ResourceUtils.getColor(R.color.color_333333));
            itemTwoType.setTextColor(ResourceUtils.getColor(R.color.color_666666));
            itemTwoInfo.setTextColor(ResourceUtils.getColor(R.color.color_999999));
            itemThreeScore.setTextColor(ResourceUtils.getColor(R.color.color_F7B11B));
            itemThreeName.setTextColor(ResourceUtils.getColor(R.color.color_333333));
            itemThreeType.setTextColor(ResourceUtils.getColor(R.color.color_666666));
            itemThreeInfo.setTextColor(ResourceUtils.getColor(R.color.color_999999));
        } else {
            rootView.setBackgroundColor(ResourceUtils.getColor(R.color.main_bg_color_night));
            itemOneScore.setTextColor(ResourceUtils.getColor(R.color.color_F7B11B_night));
            itemOneName.setTextColor(ResourceUtils.getColor(R.color.color_333333_night));
            itemOneType.setTextColor(ResourceUtils.getColor(R.color.color_666666_night));
            itemOneInfo.setTextColor(ResourceUtils.getColor(R.color.color_999999_night));
            itemTwoScore.setTextColor(ResourceUtils.getColor(R.color.color_F7B11B_night));
            itemTwoName.setTextColor(ResourceUtils.getColor(R.color.color_333333_night));
            itemTwoType.setTextColor(ResourceUtils.getColor(R.color.color_666666_night));
            itemTwoInfo.setTextColor(ResourceUtils.getColor(R.color.color_999999_night));
            itemThreeScore.setTextColor(ResourceUtils.getColor(R.color.color_F7B11B_night));
            itemThreeName.setTextColor(ResourceUtils.getColor(R.color.color_333333_night));
            itemThreeType.setTextColor(ResourceUtils.getColor(R.color.color_666666_night));
            itemThreeInfo.setTextColor(ResourceUtils.getColor(R.color.color_999999_night));
        }

    }

    /**
     * Stops the refresh cycle and drops the layout and stub references.
     */
    public void destroy() {
        paused = true;
        if (rootView != null) rootView = null;
        if (handler != null) {
            // A null token removes every pending callback and message, refreshTask included.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (this.oneStub != null) oneStub = null;
        if (this.twoStub != null) twoStub = null;
        if (this.threeStub != null) threeStub = null;
    }

    /**
     * Records the layout as rootView and looks up the three slot stubs. Any exception is caught
     * and printed, so fields already assigned stay set.
     */
    private void bindView(View layoutView, String navTitle) {
        if (activity == null || activity.isFinishing() || layoutView == null) return;
        try {
            this.rootView = layoutView;
            oneStub = layoutView.findViewById(R.id.item_blocknative_book_one_layout);
            twoStub = layoutView.findViewById(R.id.item_blocknative_book_two_layout);
            threeStub = layoutView.findViewById(R.id.item_blocknative_book_three_layout);
            layoutView.setVisibility(View.VISIBLE);
            // A title of "null" hides the header with its refresh button
            if ("null".equals(navTitle)) {
                layoutView.findViewById(R.id.include_blocknative_topview).setVisibility(View.GONE);
                layoutView.findViewById(R.id.include_blocknative_titleview).setVisibility(View.GONE);
            } else {
                // Only a visible header gets the refresh listener.
                layoutView.findViewById(R.id.native_adlist_refresh_bt).setOnClickListener(this);
                // An empty title keeps the title text from the layout.
                if (!TextUtils.isEmpty(navTitle)) {
                    TextView tv = layoutView.findViewById(R.id.native_adlist_title_txt);
                    tv.setText(navTitle);
                }
            }
            setNightMode(nightMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views of slot one, found once when its stub is inflated and reused on every later bind.
     */
    private View itemOneView;
    private ImageView itemOneImage;
    private TextView itemOneName;
    private TextView itemOneType;
    private TextView itemOneInfo;
    private TextView itemOneScore;

    private View itemTwoView;
    private ImageView itemTwoImage;
    private TextView itemTwoName;
    private TextView itemTwoType;
    private TextView itemTwoInfo;
    private TextView itemTwoScore;

    private View itemThreeView;
    private ImageView itemThreeImage;
    private TextView itemThreeName;
    private TextView itemThreeType;
    private TextView itemThreeInfo;
    private TextView itemThreeScore;


    /**
     * Inflates slot one on first use, then overwrites its image, texts and click target with the
     * given ad. A null ad returns early and leaves the slot's previous content. If the stub is
     * null and the slot was never inflated, the null checks skip every step.
     */
    private void bindFirstAd(ViewStub stub, final BqAdView adView) {
        if (adView == null) return;
        if (itemOneView == null && stub != null) {
            itemOneView = stub.inflate();
            itemOneView.setVisibility(View.VISIBLE);
            itemOneImage = itemOneView.findViewById(R.id.item_simple_book_image);
            itemOneName = itemOneView.findViewById(R.id.item_simple_book_name_txt);
            itemOneType = itemOneView.findViewById(R.id.item_simple_book_type_txt);
            itemOneInfo = itemOneView.findViewById(R.id.item_simple_book_simple_info_txt);
            itemOneScore = itemOneView.findViewById(R.id.item_simple_book_score_txt);
            // Only the name is recolored here; the other texts keep their layout colors until
            // applyTheme runs.
            if (nightMode)
                itemOneName.setTextColor(Color.parseColor("#999999"));
        }

        if (itemOneImage != null)
            BqImageLoader.loadAdImage(adView.getAdid(), adView, itemOneImage, ImageLoader.defaultImage, null);
        if (itemOneName != null) itemOneName.setText(adView.getAdtitle());
        if (itemOneType != null) itemOneType.setText(adView.getSubtitle());
        if (itemOneInfo != null) itemOneInfo.setText(adView.getAddesc());
        // The score is concatenated with the suffix, e.g. 8.5 becomes "8.5" plus
        // AdapterConstants.SCORE_SUFFIX.
        if (itemOneScore != null)
            itemOneScore.setText(adView.getScore() + AdapterConstants.SCORE_SUFFIX);
        // A new listener replaces the earlier one, so a click always opens the ad bound last.
        if (itemOneView != null) itemOneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick(adView);
            }
        });
    }

    /**
     * Inflates the block from the stub and binds the resulting view as the root layout.
     */
    private void inflateBlock(ViewStub viewStub, String navTitle) {
        if (viewStub != null) {
            View resultView = viewStub.inflate();
            if (resultView != null) {
                bindView(resultView, navTitle);
            }
        }
    }

    /**
     * AdManager has the first chance to handle the click, and a true result ends it. Otherwise, an
     * ad whose browser value is "1" and whose URL ends in .apk is downloaded, and every other ad
     * with a URL opens in the browser.
     */
    private void onAdClick(BqAdView nativeAd) {
        if (AdManager.getInstance().checkGoBookDetailOrActivity(activity, nativeAd)) {
            return;
        }
        if (nativeAd == null || TextUtils.isEmpty(nativeAd.getAdurl())) {
            return;
        }
        try {
            if ("1".equals(nativeAd.getBrowser())) {
                // The suffix test matches only exact lower or upper case, so a URL ending in
                // ".Apk" opens in the browser.
                if (nativeAd.getAdurl().endsWith(".apk") || nativeAd.getAdurl().endsWith(".APK")) {
                    downloadApk(nativeAd.getAdurl(), nativeAd.getAdtitle());
                } else {
                    AdManager.getInstance().openBrowser(activity, nativeAd);
                }
            } else {
                AdManager.getInstance().openBrowser(activity, nativeAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the background executor. It reads the cached ads for the position, falls back to
     * getAdViewData when none are cached, sets adCount as above, and posts refreshTask once ads
     * exist.
     */
    private void loadAdsByPosition(final String position) {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                adViews = AdManager.getInstance().getCacheAds(position);
                if (adViews == null || adViews.size() == 0)
                    adViews = AdManager.getInstance().getAdViewData(position);
                if (adViews != null && adViews.size() > 0) {
                    if (adViews.size() >= 3)
                        adCount = 3;
                    else adCount = adViews.size();
                }
                // The handler is copied to a local variable, so a destroy that nulls the field
                // after the check cannot make the post dereference null.
                Handler handler = NativeAdBlock.this.handler;
                if (adViews != null && adViews.size() > 0 && handler != null)
                    handler.post(refreshTask);
            }
        });
    }

    /**
     * Returns quietly when no activity was stored, because the downloader needs it.
     */
    private void downloadApk(String downloadUrl, String title) {
        if (activity == null)
            return;
        ApkDownloader.getInstance().download(activity, downloadUrl, title);
    }

    /**
     * Binds the first three ads to slots one to three in order and ignores any others. Slots past
     * the list's size keep their previous ad, and a null or empty list changes nothing.
     */
    private void bindAds(List<BqAdView> ads) {
        if (ads != null && ads.size() > 0) {
            final int count = ads.size();
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    bindFirstAd(oneStub, ads.get(i));
                } else if (i == 1) {
                    bindSecondAd(twoStub, ads.get(i));
                } else if (i == 2) {
                    bindThirdAd(threeStub, ads.get(i));
                }
            }
        }
    }

    /**
     * Runs on the background executor. If the config lists any entries, it sets refreshInterval
     * and uses only the first entry; only type "swl" fetches ads, by that entry's slot id and from
     * the cache first. For other types adViews keeps its value, so ads from an earlier fetch are
     * still posted.
     */
    private void loadAdConfig(final JSONObject config) {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                adConfigs = AdConfig.getInstance().getAdList(config);
                if(adConfigs != null && adConfigs.size() > 0) {
                    // The interval is set even when the first entry's type is not "swl".
                    refreshInterval = AdConfig.getInstance().getIntervalMillis(config);
                    final AdItem adItem = adConfigs.get(0);
                    if(adItem != null) {
                        String platform = adItem.getType();
                        String slotId = adItem.getSlotId();
                        if ("swl".equals(platform)) {
                            adViews = AdManager.getInstance().getCacheAds(slotId);
                            if (adViews == null || adViews.size() == 0)
                                adViews = AdManager.getInstance().getAdViewData(slotId);
                            if (adViews != null && adViews.size() > 0) {
                                if (adViews.size() >= 3)
                                    adCount = 3;
                                else adCount = adViews.size();
                            }
                        }
                    }
                }
                Handler handler = NativeAdBlock.this.handler;
                if (adViews != null && adViews.size() > 0 && handler != null)
                    handler.post(refreshTask);
            }
        });
    }

    /**
     * Same steps as bindFirstAd, applied to slot two and its views.
     */
    private void bindSecondAd(ViewStub stub, final BqAdView adView) {
        if (adView == null) return;
        if (itemTwoView == null && stub != null) {
            itemTwoView = stub.inflate();
            itemTwoView.setVisibility(View.VISIBLE);
            itemTwoImage = itemTwoView.findViewById(R.id.item_simple_book_image);
            itemTwoName = itemTwoView.findViewById(R.id.item_simple_book_name_txt);
            itemTwoType = itemTwoView.findViewById(R.id.item_simple_book_type_txt);
            itemTwoInfo = itemTwoView.findViewById(R.id.item_simple_book_simple_info_txt);
            itemTwoScore = itemTwoView.findViewById(R.id.item_simple_book_score_txt);
            if (nightMode)
                itemTwoName.setTextColor(Color.parseColor("#999999"));
        }
        if (itemTwoImage != null)
            BqImageLoader.loadAdImage(adView.getAdid(), adView, itemTwoImage, ImageLoader.defaultImage, null);
        if (itemTwoName != null) itemTwoName.setText(adView.getAdtitle());
        if (itemTwoType != null) itemTwoType.setText(adView.getSubtitle());
        if (itemTwoInfo != null) itemTwoInfo.setText(adView.getAddesc());
        if (itemTwoScore != null)
            itemTwoScore.setText(adView.getScore() + AdapterConstants.SCORE_SUFFIX);
        if (itemTwoView != null) itemTwoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick(adView);
            }
        });
    }

    /**
     * Same steps as bindFirstAd, applied to slot three and its views.
     */
    private void bindThirdAd(ViewStub stub, final BqAdView adView) {
        if (adView == null) return;
        if (itemThreeView == null && stub != null) {
            itemThreeView = stub.inflate();
            itemThreeView.setVisibility(View.VISIBLE);
            itemThreeImage = itemThreeView.findViewById(R.id.item_simple_book_image);
            itemThreeName = itemThreeView.findViewById(R.id.item_simple_book_name_txt);
            itemThreeType = itemThreeView.findViewById(R.id.item_simple_book_type_txt);
            itemThreeInfo = itemThreeView.findViewById(R.id.item_simple_book_simple_info_txt);
            itemThreeScore = itemThreeView.findViewById(R.id.item_simple_book_score_txt);
            if (nightMode)
                itemThreeName.setTextColor(Color.parseColor("#999999"));
        }
        if (itemThreeImage != null)
            BqImageLoader.loadAdImage(adView.getAdid(), adView, itemThreeImage, ImageLoader.defaultImage, null);
        if (itemThreeName != null) itemThreeName.setText(adView.getAdtitle());
        if (itemThreeType != null) itemThreeType.setText(adView.getSubtitle());
        if (itemThreeInfo != null) itemThreeInfo.setText(adView.getAddesc());
        if (itemThreeScore != null)
            itemThreeScore.setText(adView.getScore() + AdapterConstants.SCORE_SUFFIX);
        if (itemThreeView != null) itemThreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick(adView);
            }
        });
    }

    /**
     * Called from refreshTask and the refresh button. It passes the current list and adCount to
     * AdListUtils.pick, whose result bindAds maps onto the slots.
     */
    private List<BqAdView> pickAdsToShow() {
        synchronized (this) {
            return AdListUtils.pick(adViews, adCount);
        }
    }
}
