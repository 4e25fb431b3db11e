/*
 * Wraps one list row that is filled from the first native ad any of the slot's entries returns.
 * refreshAd starts a round, and loadNextItem asks one SDK per entry. Every SDK callback ends
 * either in bind, which fills and shows the row, or in onNoAd, which moves to the next entry until
 * each has failed. These paths set the loading flag and loadedTime, which canRefreshAd reads
 * together with paused and recycled.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.csj.CsjAdManager;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.utils.LogUtil;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;
import com.xyz.mobads.sdk.ui.NativeAdManager;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A native ad dressed as a book row of a list (item_simple_book_list_view). The row stays hidden until an ad has
 * been bound. The slot's entries are tried in turn through the SDK their type names (swl, gdt, csj); when one
 * reports no ad the next is tried. The list asks canRefreshAd() when it binds the row again, and refreshes it
 * once the slot's interval has passed, while not paused.
 */
public class AdListNativeItemView extends FrameLayout {
    private final Context context;
    private final View rowView;
    /**
     * Never null: a slot with no list gives an empty list, and refreshAd then does nothing.
     */
    private final List<AdItem> items;
    private final long intervalMs;
    private final boolean nightMode;
    /**
     * Keeps counting across rounds, so each refresh starts after the last entry tried. With three
     * entries and the second one bound, the next round starts at the third.
     */
    private int index;
    /**
     * Entries that gave no ad in the current round; refreshAd resets it.
     */
    private int failures;
    /**
     * Stamped by bind and by a round in which every entry failed, so a failed round also waits a
     * full interval before canRefreshAd allows another.
     */
    private long loadedTime;
    private boolean loading;
    private boolean paused;
    private boolean recycled;
    private boolean shown;
    private NativeADDataRef gdtAd;

    public AdListNativeItemView(Context context, JSONObject config, View rowView) {
        this(context, config, rowView, false);
    }

    public AdListNativeItemView(Context context, JSONObject config, View rowView, boolean nightMode) {
        super(context);
        this.context = context;
        this.rowView = rowView;
        this.nightMode = nightMode;
        List<AdItem> list = AdConfig.getInstance().getAdList(config);
        items = list != null ? list : Collections.<AdItem>emptyList();
        intervalMs = AdConfig.getInstance().getIntervalMillis(config);
        // Hidden until bind, so no empty book row shows while the first load runs or when every
        // entry fails.
        rowView.setVisibility(View.GONE);
        addView(rowView);
    }

    /** The first load waits until the list shows the row: a list that leaves its ad row out asks no SDK. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag makes the row load only on its first attach; attaching again after scrolling
        // does not reload, and later loads come from refreshAd calls.
        if (!shown) {
            shown = true;
            refreshAd();
        }
    }

    public void setShowRank(boolean showRank) {
        View rankView = rowView.findViewById(R.id.item_book_rank_view);
        if (rankView != null) {
            // Keeps the ad row aligned with the ranked book rows, without a rank of its own.
            rankView.setVisibility(showRank ? View.INVISIBLE : View.GONE);
        }
    }

    public void setShowScore(boolean showScore) {
        View scoreView = rowView.findViewById(R.id.item_simple_book_score_txt);
        if (scoreView != null) {
            scoreView.setVisibility(showScore ? View.VISIBLE : View.GONE);
        }
    }

    public boolean canRefreshAd() {
        // Example: with a 60000 ms interval and an ad bound at time T, this turns true from
        // T+60000 while no round runs. An interval of 0 or less never allows a refresh.
        return !loading && !paused && !recycled && intervalMs > 0 && System.currentTimeMillis() - loadedTime >= intervalMs;
    }

    public void refreshAd() {
        if (items.isEmpty() || recycled) {
            return;
        }
        // Stays true until bind or until every entry has failed, which keeps canRefreshAd from
        // starting a second round over this one.
        loading = true;
        failures = 0;
        loadNextItem();
    }

    private void loadNextItem() {
        AdItem item = items.get(index % items.size());
        index++;
        String type = item.getType();
        final String slotId = item.getSlotId();
        if ("swl".equals(type)) {
            NativeAdManager.getInstance().getNetiveInfo(slotId, new OnNetiveInfoListener() {
                @Override
                public void onInfo(final BqAdView adView) {
                    bind(adView.getAdtitle(), adView.getSubtitle(), adView.getAddesc());
                    BqImageLoader.loadAdImage(slotId, adView, imageView(), 0, null);
                    rowView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The SDK's check runs first, and only when it returns false does the
                            // ad open in the browser. A context that is not an Activity makes the
                            // click do nothing.
                            if (context instanceof Activity && !AdManager.getInstance().checkGoBookDetailOrActivity((Activity) context, adView)) {
                                AdManager.getInstance().openBrowser((Activity) context, adView);
                            }
                        }
                    });
                }

                @Override
                public void onFailed() {
                    onNoAd("swl no ad");
                }
            });
        } else if ("gdt".equals(type)) {
            new NativeAD(context, AdConfig.getInstance().getGdtAppId(), slotId, gdtListener).loadAD(1);
        } else if ("csj".equals(type)) {
            AdSlot slot = new AdSlot.Builder().setCodeId(slotId).setSupportDeepLink(true).setImageAcceptedSize(640, 320).setAdCount(1).build();
            CsjAdManager.getInstance().createAdNative(context).loadFeedAd(slot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String message) {
                    onNoAd(message);
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> ads) {
                    if (ads == null || ads.isEmpty()) {
                        onNoAd("no ad");
                        return;
                    }
                    TTFeedAd ad = ads.get(0);
                    // The empty string clears the type text, which could otherwise keep the
                    // subtitle of an swl ad bound earlier into this row.
                    bind(ad.getTitle(), "", ad.getDescription());
                    if (ad.getIcon() != null && ad.getIcon().isValid()) {
                        BqImageLoader.loadOtherAdImage(ad.getIcon().getImageUrl(), imageView());
                    }
                    // The row is registered with the SDK for clicks instead of getting a click
                    // listener here, and the interaction callbacks do nothing.
                    ad.registerViewForInteraction(AdListNativeItemView.this, Collections.singletonList(rowView), Collections.singletonList(rowView), rowView, new TTNativeAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, TTNativeAd ad) {
                        }

                        @Override
                        public void onAdCreativeClick(View view, TTNativeAd ad) {
                        }

                        @Override
                        public void onAdShow(TTNativeAd ad) {
                        }
                    });
                }
            });
        } else {
            onNoAd("unknown ad type " + type);
        }
    }

    /**
     * One listener field serves every gdt load of this row; the ad it binds is kept in gdtAd for
     * the click handler.
     */
    private final NativeAD.NativeAdListener gdtListener = new NativeAD.NativeAdListener() {
        @Override
        public void onADLoaded(List<NativeADDataRef> list) {
            if (list == null || list.isEmpty()) {
                onNoAd("no ad");
                return;
            }
            gdtAd = list.get(0);
            bind(gdtAd.getTitle(), "", gdtAd.getDesc());
            BqImageLoader.loadOtherAdImage(gdtAd.getIconUrl(), imageView());
            gdtAd.onExposured(rowView);
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at click time, so clicks reach the gdt ad loaded most
                    // recently.
                    if (gdtAd != null) {
                        gdtAd.onClicked(v);
                    }
                }
            });
        }

        @Override
        public void onADStatusChanged(NativeADDataRef ref) {
        }

        @Override
        public void onADError(NativeADDataRef ref, AdError error) {
            onNoAd(error.getErrorMsg());
        }

        @Override
        public void onNoAD(AdError error) {
            onNoAd(error.getErrorMsg());
        }
    };

    private ImageView imageView() {
        return rowView.findViewById(R.id.item_simple_book_image);
    }

    private void bind(String title, String type, String info) {
        // A load that returns after recycleAd changes nothing in the row.
        if (recycled) {
            return;
        }
        setText(R.id.item_simple_book_name_txt, title);
        setText(R.id.item_simple_book_type_txt, type);
        setText(R.id.item_simple_book_simple_info_txt, info);
        // Night mode recolours only the title; the other texts keep the colours they already have.
        if (nightMode) {
            ((TextView) rowView.findViewById(R.id.item_simple_book_name_txt)).setTextColor(0xFF999999);
        }
        rowView.setVisibility(View.VISIBLE);
        loading = false;
        loadedTime = System.currentTimeMillis();
    }

    private void setText(int id, String text) {
        TextView view = rowView.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    private void onNoAd(String message) {
        LogUtil.log(message);
        failures++;
        // Example with three entries: the first failure sets failures to 1 and tries the next
        // entry. The third failure ends the round, clears loading and stamps loadedTime. The row
        // keeps any ad bound before, or stays hidden if none was ever bound.
        if (failures < items.size() && !recycled) {
            loadNextItem();
        } else {
            loading = false;
            loadedTime = System.currentTimeMillis();
        }
    }

    public void pauseAd() {
        paused = true;
    }

    public void resumeAd() {
        paused = false;
    }

    /**
     * One-way: nothing in this class clears the flag, so the row loads and binds nothing
     * afterwards.
     */
    public void recycleAd() {
        recycled = true;
        gdtAd = null;
        rowView.setOnClickListener(null);
    }
}
