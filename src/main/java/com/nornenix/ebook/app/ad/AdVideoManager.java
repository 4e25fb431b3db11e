/*
 * Manages the video and page ads shown when the app comes back to the foreground, through one
 * shared instance. loadAdConfig reads the slot list, cache time and show interval on a background
 * thread. preloadAd then picks the next slot in round-robin order and starts loading it through
 * the matching ad SDK, and tryShowAd later checks the interval and shows what was prepared for
 * that slot. The showing and loading flags stop preloadAd from starting another slot until the
 * current one has been handled. CSJ and GDT ad objects are held in fields and cleared once shown.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.text.TextUtils;

import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.ad.csj.CsjAdManager;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.activity.ToforegroundActivity;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.LogUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * 回到前台 广告
 */

public class AdVideoManager {

    private static AdVideoManager instance;

    /**
     * Replaced as a whole by loadAdConfig on a background thread; volatile so other threads see
     * the new list.
     */
    private volatile List<AdItem> adList;
    /**
     * Milliseconds compared against System.currentTimeMillis; 0 means unset and blocks showing in
     * tryShowAd.
     */
    private long lastShowTime;
    /**
     * Minimum gap between shows, taken from fshowtimer in seconds; 0, the value before config
     * loads, blocks showing.
     */
    private int showIntervalMillis;

    /**
     * Set by a preloadAd that found slots and cleared by showCachedAd; while set, preloadAd
     * returns at once.
     */
    private boolean showing;
    /**
     * Set while a CSJ or GDT load runs and cleared by that SDK's callbacks on cache, load or
     * error.
     */
    private boolean loading;
    /**
     * Round-robin counter that grows by one per preload and is taken modulo the list size.
     */
    private int index;
    private Activity activity;

    private RewardVideoAD gdtRewardAd;
    private TTAdNative csjAdNative;
    private TTRewardVideoAd csjRewardAd;
    private TTFullScreenVideoAd csjFullScreenAd;

    /**
     * Slot chosen by the last preloadAd; tryShowAd shows nothing while it is null.
     */
    private AdItem currentAd;
    private long adCacheTime;
    private GdtRewardListener gdtListener;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static AdVideoManager getInstance() {
        if (instance == null) {
            synchronized (AdVideoManager.class) {
                if (instance == null) {
                    instance = new AdVideoManager();
                }
            }
        }
        return instance;
    }

    private com.ssp.view.e sspRewardVideoView;
    /**
     * The view object is created once and reused by later preloads; its callbacks go to
     * sspListener.
     */
    private void showSspRewardVideo(String posid, boolean now) {
        if(sspRewardVideoView == null) {
            sspRewardVideoView = new com.ssp.view.e();
        }
        sspRewardVideoView.a(activity, posid, now, sspListener);
    }


    private com.ssp.view.c_2 sspVideoView;
    private void showSspVideo(String posid, boolean now) {
        if(sspVideoView == null) {
            sspVideoView = new com.ssp.view.c_2();
        }
        sspVideoView.a(activity, posid, now, sspListener);
    }

    /**
     * Shared callbacks for both SSP views; they only log.
     */
    private com.ssp.a.c_2 sspListener = new com.ssp.a.c_2() {
        @Override
        public void a() {
            LogUtil.log("onVideoAdLoad");
        }

        @Override
        public void a(String msg) {
            LogUtil.log(msg);
        }

        @Override
        public void b() {
            LogUtil.log("onReward");
        }
    };

    /**
     * now decides whether the ad is shown as soon as it loads; preloadAd always passes false, so a
     * load only caches the ad for showCachedAd.
     */
    private class GdtRewardListener implements RewardVideoADListener {
        private boolean now;
        private GdtRewardListener(boolean now) {
            this.now = now;
        }

        @Override
        public void onADLoad() {
            // Only onADLoad and onError touch state here; the other callbacks are empty.
            loading = false;
            if (now) {
                showGdtRewardVideo();
            }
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
        public void onError(AdError adError) {
            loading = false;
        }
    }

    /**
     * showing is cleared before anything else, so the next preloadAd can run even if a show below
     * throws.
     */
    private void showCachedAd() {
        showing = false;
        try {
            // A type matching none of the branches shows nothing but still leaves showing cleared.
            String type = currentAd.getType();
            // These four types need no preloaded object and each opens ToforegroundActivity with
            // the chosen slot.
            if ("swl".equals(type)) {
                ToforegroundActivity.start(activity,currentAd);
            } else if ("gdt".equals(type)) {
                ToforegroundActivity.start(activity,currentAd);
            } else if ("ssp".equals(type)) {
                ToforegroundActivity.start(activity,currentAd);
            } else if ("csj".equals(type)) {
                ToforegroundActivity.start(activity,currentAd);
            } else if ("csjsp".equals(type)) {
                //穿山甲全屏视频
                if (csjFullScreenAd != null) {
                    showCsjFullScreenVideoIfActive();
                } else {
                    // A video slot whose ad never loaded, or was already shown, falls back to a
                    // random launchable slot.
                    showRandomAd();
                }
            } else if ("csjjlsp".equals(type)) {
                //穿山甲激励视频
                if(csjRewardAd != null) {
                    showCsjRewardVideo();
                } else {
                    showRandomAd();
                }
            } else if ("gdtjlsp".equals(type)) {
                //广点通激励视频
                if (gdtRewardAd != null && !gdtRewardAd.hasShown()) {
                    showGdtRewardVideo();
                } else {
                    showRandomAd();
                }
            } else if("sspsp".equals(type)) {
                //SSP视频
                if (sspVideoView != null && sspVideoView.a()) {
                    sspVideoView.a(activity);
                } else {
                    showRandomAd();
                }
            } else if("sspjlsp".equals(type)) {
                //SSP激励视频
                if (sspRewardVideoView != null && sspRewardVideoView.a()) {
                    sspRewardVideoView.a(activity);
                } else {
                    showRandomAd();
                }
            }

        } catch (Exception e) {
            // Exceptions are printed and swallowed, so tryShowAd returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Creates a new native loader on each call; the ad is stored on load, but loading is cleared,
     * and the ad shown when now is true, only once the video is cached or on error.
     */
    private void loadCsjRewardVideo(String posid, final boolean now) {
        loading = true;
        csjAdNative = CsjAdManager.getInstance().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(posid)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight())
                .setUserID(UserManager.getInstance().getUserId())
                .setOrientation(1).build();

        csjAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                loading = false;
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                csjRewardAd = ttRewardVideoAd;
            }

            @Override
            public void onRewardVideoCached() {
                loading = false;
                if (now && csjRewardAd != null) {
                    showCsjRewardVideo();
                }
            }
        });
    }

    /**
     * Collects the launchable types from adList and opens one at random. Example: with slots
     * csjsp, gdt and swl, only gdt and swl qualify, nextInt(2) returns 0 or 1 and that slot is
     * started; with no launchable slot nothing happens.
     */
    private void showRandomAd() {
        try {
            List<AdItem> availableAds = new ArrayList<>();
            for (AdItem adItem : adList) {
                String type = adItem.getType();
                if ("swl".equals(type)||"gdt".equals(type)||"ssp".equals(type)||"csj".equals(type)) {
                    availableAds.add(adItem);
                }
            }
            if (availableAds.size() <= 0) {
                return;
            }
            Random random = new Random();
            int index = random.nextInt(availableAds.size());
            AdItem item = availableAds.get(index);
            if (item == null) {
                return;
            }
            String type = item.getType();
            if ("swl".equals(type)) {
                ToforegroundActivity.start(activity,item);
            } else if ("gdt".equals(type)) {
                ToforegroundActivity.start(activity,item);
            } else if ("ssp".equals(type)) {
                ToforegroundActivity.start(activity,item);
            } else if ("csj".equals(type)) {
                ToforegroundActivity.start(activity,item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadCsjRewardVideo, but the slot carries no user id.
     */
    private void loadCsjFullScreenVideo(String posid, boolean now) {
        loading = true;
        csjAdNative = CsjAdManager.getInstance().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(posid)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight())
                .setOrientation(1).build();
        csjAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                loading = false;
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                csjFullScreenAd = ttFullScreenVideoAd;
            }

            @Override
            public void onFullScreenVideoCached() {
                loading = false;
                if (now && csjFullScreenAd != null) {
                    showCsjFullScreenVideoIfActive();
                }
            }
        });
    }
    /**
     * Clearing the field after showAD makes a repeat call do nothing and makes showCachedAd treat
     * the slot as unavailable.
     */
    private void showGdtRewardVideo() {
        if(gdtRewardAd != null && !gdtRewardAd.hasShown()) {
            gdtRewardAd.showAD();
            gdtRewardAd = null;
        }
    }

    /**
     * Requires csjRewardAd to be non-null, which both callers check; the field is cleared after
     * showing so the same ad is never shown twice.
     */
    private void showCsjRewardVideo() {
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
            public void onRewardVerify(boolean b, int i, String s) {

            }

            @Override
            public void onSkippedVideo() {

            }
        });
        csjRewardAd.showRewardVideoAd(activity);
        csjRewardAd = null;
    }

    /**
     * Shows only once an activity has been stored by preloadAd or tryShowAd.
     */
    private void showCsjFullScreenVideoIfActive() {
        if (activity != null) {
            showCsjFullScreenAd();
        }
    }

    /**
     * 穿山甲全屏视频
     */
    private void showCsjFullScreenAd() {
        // Requires csjFullScreenAd to be non-null, which every caller checks; the listener only
        // logs, and the field is cleared after showing.
        csjFullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                LogUtil.log("FullVideoAd show");
            }

            @Override
            public void onAdVideoBarClick() {
                LogUtil.log("FullVideoAd bar click");
            }

            @Override
            public void onAdClose() {
                LogUtil.log("FullVideoAd close");
            }

            @Override
            public void onVideoComplete() {
                LogUtil.log("FullVideoAd complete");
            }

            @Override
            public void onSkippedVideo() {
                LogUtil.log("FullVideoAd skip");
            }
        });
        csjFullScreenAd.showFullScreenVideoAd(activity);
        csjFullScreenAd = null;
    }


    /**
     * The only place lastShowTime changes; until it is set to a non-zero value tryShowAd never
     * shows.
     */
    public void setLastShowTime(long lastShowTime) {
        this.lastShowTime = lastShowTime;
    }

    /**
     * Shows the prepared slot only if the list is non-empty, ad-free mode is off, a last show time
     * is recorded, config allows it and the interval has passed. Example: with an interval of
     * 30000, a last show at 100000 and the time now 131000, the gap of 31000 is at least 30000, so
     * it shows; at 120000 the gap of 20000 is too short. It does not update lastShowTime itself.
     */
    public void tryShowAd(Activity activity) {
        // Synchronized on the instance so two calls cannot run the show path at once.
        synchronized (this) {
            try {
                if (adList == null || adList.size() == 0) {
                    return;
                }
                if (AdSwitchManager.getInstance().isAdFree()) {
                    return;
                }
                if(lastShowTime != 0 && AdConfig.getInstance().canShowToForeground() && showIntervalMillis != 0 && System.currentTimeMillis() - lastShowTime >= showIntervalMillis) {
                    // Stored before showing because every show path reads the activity field.
                    this.activity = activity;
                    if (currentAd != null) {
                        showCachedAd();
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * If the foreground config is null, all fields keep their earlier values.
     */
    public void loadAdConfig() {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = AdConfig.getInstance().getToForeground();
                if(json != null) {
                    adCacheTime = AdConfig.getInstance().getIntervalMillis(json);

                    List<AdItem> list = AdConfig.getInstance().getAdList(json);
                    // A list with a single entry gets a second copy of it, giving a size of 2.
                    // The list is handed to adList only once it is complete.
                    if (list != null && list.size() == 1) {
                        list.addAll(list);
                    }
                    adList = list;

                    // Whole seconds, so "30" becomes 30000 ms; an empty value leaves the previous
                    // interval in place.
                    String showIntervalSeconds = json.optString("fshowtimer");
                    if (!TextUtils.isEmpty(showIntervalSeconds)) {
                        int num = Integer.parseInt(showIntervalSeconds);
                        showIntervalMillis = num * 1000;
                    }
                }
            }
        });
    }

    /**
     * The activity is stored even when the method then returns early because a slot is still
     * loading or waiting to be shown.
     */
    public void preloadAd(Activity activity) {
        this.activity = activity;
        if (loading || showing) {
            return;
        }
        if(adList != null && adList.size() > 0) {
            // Example: with 3 slots and index 4, slot 4 % 3 = 1 is chosen and index then becomes
            // 5.
            int i = index % adList.size();
            currentAd = adList.get(i);
            String type = currentAd.getType();
            String posid = currentAd.getSlotId();
            // Only the video types load anything here; for the other types currentAd is just
            // recorded for showCachedAd.
            if ("csjsp".equals(type)) {
                //穿山甲全屏视频广告
                loadCsjFullScreenVideo(posid, false);
            } else if ("csjjlsp".equals(type)) {
                // 穿山甲激励视频广告
                loadCsjRewardVideo(posid,false);
            } else if ("gdtjlsp".equals(type)) {
                // 广点通激励视频广告
                loadGdtRewardVideo(posid, false);
            } else if ("sspsp".equals(type)) {
                // SSP视频广告
                showSspVideo(posid, false);
            } else if ("sspjlsp".equals(type)) {
                // SSP激励视频广告
                showSspRewardVideo(posid, false);
            }
            index++;
            // Set even when the type needed no load, so preloading pauses until showCachedAd runs.
            showing = true;
        }
    }

    /**
     * Uses the GDT app id from AdConfig; loading stays set until the listener's onADLoad or
     * onError.
     */
    private void loadGdtRewardVideo(String posid, boolean now) {
        loading = true;
        gdtListener = new GdtRewardListener(now);
        gdtRewardAd = new RewardVideoAD(activity, AdConfig.getInstance().getGdtAppId(), posid, gdtListener);
        gdtRewardAd.loadAD();
    }

    /**
     * Value from AdConfig.getIntervalMillis for the foreground config; 0 until loadAdConfig has
     * read a non-null config.
     */
    public long getAdCacheTime() {
        return adCacheTime;
    }

}
