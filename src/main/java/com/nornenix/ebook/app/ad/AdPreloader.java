/*
 * Keeps one read-over video ready in a shared instance. preload takes the activity from
 * AdController and starts a round over the slot's entries. loadNext loads the next entry by its
 * type and skips unknown types. onFailed moves to the next entry, while onLoaded ends the round
 * and leaves the ad in its field. show plays whichever field is filled, in a fixed order, and then
 * clear empties them all. release, reached through AdController.release, also calls b() on any SSP
 * objects before clearing.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.nornenix.ebook.app.ad.csj.CsjAdManager;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.LogUtil;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.List;

/**
 * Loads the read-over video ("readoverVideos") while the book is being read, so that the end screen can play it
 * at once. The slot's entries are tried in turn: when an SDK reports no ad the next entry is loaded, and when none
 * has one nothing is kept. A rewarded video watched to its reward earns the jilivideo slot's ad-free time.
 */
public class AdPreloader {
    private static AdPreloader instance;

    private Activity activity;
    private List<AdItem> items;
    /**
     * Index of the next entry to try. Unlike the banner loaders, every round starts again at the
     * first entry.
     */
    private int next;
    /**
     * True from preload until a video loads, every entry has failed or clear runs; it blocks a
     * second round.
     */
    private boolean loading;

    private TTFullScreenVideoAd csjFullScreenAd;
    private TTRewardVideoAd csjRewardAd;
    private RewardVideoAD gdtRewardAd;
    /**
     * gdtRewardAd is assigned before its load starts, so readiness also needs this flag, which
     * onADLoad sets.
     */
    private boolean gdtLoaded;
    private com.ssp.view.c_2 sspVideo;
    private com.ssp.view.e sspRewardVideo;

    public static synchronized AdPreloader getInstance() {
        if (instance == null) {
            instance = new AdPreloader();
        }
        return instance;
    }

    /**
     * Starts loading unless a video is loading or ready, or the end screen may not show it (as its caller
     * checks: no ad-free days, switch on); the reader's AdController gives the activity.
     */
    public void preload() {
        JSONObject slot = AdConfig.getInstance().getReadOverVideos();
        activity = AdController.getInstance().getActivity();
        // Returning while a round is loading or a video is ready means repeated calls during
        // reading start at most one round and never replace a ready video.
        if (activity == null || loading || isReady() || !AdConfig.getInstance().isAdValid(slot)
                || !AdConfig.getInstance().canShowInsertPageReadOver()) {
            return;
        }
        items = AdConfig.getInstance().getAdList(slot);
        next = 0;
        loading = true;
        loadNext();
    }

    private void loadNext() {
        // A null list from the config, a dropped activity or the end of the list closes the round
        // with nothing kept.
        if (activity == null || items == null || next >= items.size()) {
            loading = false;
            return;
        }
        AdItem item = items.get(next++);
        String type = item.getType();
        String slotId = item.getSlotId();
        if ("csjsp".equals(type)) {
            loadCsjFullScreen(slotId);
        } else if ("csjjlsp".equals(type)) {
            loadCsjReward(slotId);
        } else if ("gdtjlsp".equals(type)) {
            gdtRewardAd = new RewardVideoAD(activity, AdConfig.getInstance().getGdtAppId(), slotId, gdtListener);
            gdtRewardAd.loadAD();
        } else if ("sspsp".equals(type)) {
            sspVideo = new com.ssp.view.c_2();
            sspVideo.a(activity, slotId, false, sspListener);
        } else if ("sspjlsp".equals(type)) {
            sspRewardVideo = new com.ssp.view.e();
            sspRewardVideo.a(activity, slotId, false, sspListener);
        } else {
            // An unknown type is skipped without logging, and the round moves straight on.
            loadNext();
        }
    }

    private void onFailed(String message) {
        LogUtil.log(message);
        loadNext();
    }

    /**
     * Only loading is cleared; the ad stays in its field for show.
     */
    private void onLoaded() {
        loading = false;
    }

    private AdSlot buildSlot(String slotId) {
        return new AdSlot.Builder().setCodeId(slotId).setSupportDeepLink(true)
                .setImageAcceptedSize(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight())
                .setOrientation(1).build();
    }

    private void loadCsjFullScreen(String slotId) {
        CsjAdManager.getInstance().createAdNative(activity).loadFullScreenVideoAd(buildSlot(slotId), new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                onFailed(message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Kept as soon as it loads, so isReady and show can use it before
                // onFullScreenVideoCached; loading stays true until that callback.
                csjFullScreenAd = ad;
            }

            @Override
            public void onFullScreenVideoCached() {
                onLoaded();
            }
        });
    }

    private void loadCsjReward(String slotId) {
        CsjAdManager.getInstance().createAdNative(activity).loadRewardVideoAd(buildSlot(slotId), new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                onFailed(message);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                csjRewardAd = ad;
            }

            @Override
            public void onRewardVideoCached() {
                onLoaded();
            }
        });
    }

    private RewardVideoADListener gdtListener = new RewardVideoADListener() {
        @Override
        public void onADLoad() {
            gdtLoaded = true;
            onLoaded();
        }

        @Override
        public void onVideoCached() {
        }

        @Override
        public void onADShow() {
        }

        @Override
        public void onADExpose() {
        }

        @Override
        public void onReward() {
            onRewarded();
        }

        @Override
        public void onADClick() {
        }

        @Override
        public void onVideoComplete() {
        }

        @Override
        public void onADClose() {
        }

        @Override
        public void onError(AdError error) {
            // Dropping the object keeps isReady and show from using an ad whose load failed.
            gdtRewardAd = null;
            onFailed(error.getErrorMsg());
        }
    };

    private com.ssp.a.c_2 sspListener = new com.ssp.a.c_2() {
        @Override
        public void a() {
            onLoaded();
        }

        @Override
        public void a(String message) {
            onFailed(message);
        }

        @Override
        public void b() {
            onRewarded();
        }
    };

    /** The reward turns the reader's ads off for the jilivideo slot's interval and hides its banner. */
    private void onRewarded() {
        AdSwitchManager.getInstance().grantAdFree(AdConfig.getInstance().getIntervalMillis(AdConfig.getInstance().getJiliVideo()));
        EventMessage<Object> message = new EventMessage<>();
        // Posted on the default EventBus, so every subscriber registered for HIDE_BANNER_AD at
        // that moment receives it.
        message.setKey(EventNames.HIDE_BANNER_AD);
        EventBus.getDefault().post(message);
    }

    public boolean isReady() {
        // csj ads count as ready once their object has arrived, gdt also needs its load flag, and
        // the SSP objects are asked through their own a() method.
        return csjFullScreenAd != null || csjRewardAd != null || (gdtLoaded && gdtRewardAd != null)
                || (sspVideo != null && sspVideo.a()) || (sspRewardVideo != null && sspRewardVideo.a());
    }

    /** Plays the loaded video on the given screen; false when none is ready. Each video plays once. */
    public boolean show(Activity activity) {
        if (csjFullScreenAd != null) {
            // The full-screen video plays with no interaction listener, so watching it grants no
            // reward.
            csjFullScreenAd.setFullScreenVideoAdInteractionListener(null);
            csjFullScreenAd.showFullScreenVideoAd(activity);
        } else if (csjRewardAd != null) {
            csjRewardAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                }

                @Override
                public void onAdVideoBarClick() {
                }

                @Override
                public void onAdClose() {
                }

                @Override
                public void onVideoComplete() {
                }

                @Override
                public void onVideoError() {
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                    // The reward is granted only when the SDK reports it verified, not on close or
                    // skip.
                    if (rewardVerify) {
                        onRewarded();
                    }
                }

                @Override
                public void onSkippedVideo() {
                }
            });
            csjRewardAd.showRewardVideoAd(activity);
        } else if (gdtLoaded && gdtRewardAd != null && !gdtRewardAd.hasShown()) {
            // The hasShown check keeps a gdt ad that already played from being shown again.
            gdtRewardAd.showAD();
        } else if (sspVideo != null && sspVideo.a()) {
            sspVideo.a(activity);
        } else if (sspRewardVideo != null && sspRewardVideo.a()) {
            sspRewardVideo.a(activity);
        } else {
            return false;
        }
        // Clearing after any successful show means the next read-over needs a new preload.
        clear();
        return true;
    }

    private void clear() {
        csjFullScreenAd = null;
        csjRewardAd = null;
        gdtRewardAd = null;
        gdtLoaded = false;
        sspVideo = null;
        sspRewardVideo = null;
        loading = false;
        // With the activity gone, a failure callback that arrives later ends in loadNext's null
        // check instead of loading again.
        activity = null;
    }

    public void release() {
        if (sspVideo != null) {
            sspVideo.b();
        }
        if (sspRewardVideo != null) {
            sspRewardVideo.b();
        }
        clear();
    }
}
