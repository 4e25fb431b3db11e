/*
 * Shows one ad at a time in a LinearLayout slot on the reading page, using whichever SDK the
 * chosen ad names. preloadAdConfig fills three ad lists on a background thread. loadPageAd then
 * cycles through one list and starts the matching SDK load, while refreshPageAd randomly shows
 * either a text-link ad or a shelf ad. Each SDK listener records its load status and attaches its
 * view only if lastAdType still names that SDK, so a late callback for an earlier type leaves the
 * slot alone. Page keys let repeat calls for the same page reuse the existing view, and release
 * destroys every SDK view and drops the activity and container.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.ad.csj.CsjAdRectview;
import com.nornenix.ebook.app.ad.csj.CsjRectAdListener;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.LogUtil;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.ssp.listener.SspAdListener;
import com.ssp.view.SspAdRectView;
import com.stub.StubApp;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.AdRectangleView;
import com.xyz.mobads.sdk.ui.AdTextView;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AdBannerHelper {

    /**
     * Created lazily by getInstance; the public constructor can still create separate instances.
     */
    private static AdBannerHelper instance;

    /**
     * Both are replaced on every loadPageAd and refreshPageAd call, so whichever method ran last
     * owns them; ad views keep the activity they were first built with.
     */
    private Activity activity;
    private LinearLayout container;

    // 0 = text link ad, 1 = shelf ad, -1 = not chosen yet
    private int adMode;
    /**
     * Rotation list for loadPageAd, filled by preloadAdConfig; nextAdItem reorders it in place.
     */
    private List<AdItem> swlItems;
    /**
     * Candidates for refreshPageAd's text mode; one is picked at random for each new page.
     */
    private List<AdItem> textAdItems;
    /**
     * Only its emptiness is checked here: showShelfAd loads from the banner-last-page config
     * itself, not from these items.
     */
    private List<AdItem> shelfAdItems;

    /**
     * Built on first load and reused on later loads; the gdt objects are the exception and are
     * rebuilt on each load.
     */
    private CsjAdRectview csjRectView;
    private AdTextView textAdView;
    /**
     * Inflated once together with shelfAdController and reused on every shelf-mode refresh.
     */
    private View shelfAdView;
    private AdLoader shelfAdController;

    private NativeExpressAD gdtExpressAd;
    private NativeExpressADView gdtExpressView;
    private SspAdRectView sspRectView;
    private AdRectangleView swlRectView;

    private boolean nightMode;
    /**
     * Page key of the last refreshPageAd call that did not reuse a view; it is kept apart from
     * lastChapterKey so each slot tracks pages on its own.
     */
    private String lastRefreshKey;
    /**
     * Set only when loadPageAd actually starts a load, together with lastAdType.
     */
    private String lastChapterKey;
    /**
     * Type tag of the most recent load; the listeners compare against it, so only the current
     * SDK's callback fills the slot.
     */
    private String lastAdType;

    private LinearLayout.LayoutParams fullParams;
    private LinearLayout.LayoutParams centeredParams;

    private LinearLayout extraContainer;

    // Load state per SDK: 1 = loading, 2 = loaded, 3 = failed
    private int csjStatus;
    /**
     * All four statuses stay 0 until their SDK's first load.
     */
    private int sspStatus;
    private int gdtStatus;
    private int swlStatus;

    /**
     * Success records status 2 and attaches the view if the page still wants this SDK's ad.
     * Failure only records 3, which stops loadPageAd from reusing this view.
     */
    private CsjRectAdListener csjRectListener = new CsjRectAdListener() {

        @Override
        public void onAdLoaded() {
            csjStatus = 2;
            if ("csj".equals(lastAdType)) {
                addAdView(csjRectView);
            }
        }

        @Override
        public void onAdFailed(String msg) {
            csjStatus = 3;
            LogUtil.log(msg);
        }
    };

    /**
     * Same pattern as the csj listener: success records 2 and attaches if ssp is still current;
     * failure only records 3.
     */
    private SspAdListener sspRectListener = new SspAdListener() {

        @Override
        public void onAdLoaded() {
            sspStatus = 2;
            if ("ssp".equals(lastAdType)) {
                addAdView(sspRectView);
            }
        }

        @Override
        public void onAdFailed(String s) {
            sspStatus = 3;
        }
    };

    private NativeExpressAD.NativeExpressADListener gdtExpressListener = new NativeExpressAD.NativeExpressADListener() {

        @Override
        public void onNoAD(AdError error) {
            gdtStatus = 3;
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> views) {
            gdtStatus = 2;
            // Only one ad is requested (loadAD(1)), so only the first view is taken; render runs
            // before the view is attached.
            gdtExpressView = views.get(0);
            gdtExpressView.render();
            if ("gdt".equals(lastAdType)) {
                addAdView(gdtExpressView);
            }
        }

        @Override
        public void onADExposure(NativeExpressADView view) {
        }

        @Override
        public void onADClosed(NativeExpressADView view) {
        }

        @Override
        public void onADClicked(NativeExpressADView view) {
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

        @Override
        public void onRenderFail(NativeExpressADView view) {
        }

        @Override
        public void onRenderSuccess(NativeExpressADView view) {
        }
    };

    /**
     * onSuccess ignores the response string; only the status and the current-type check matter.
     */
    private OnAdViewListener swlRectListener = new OnAdViewListener() {

        @Override
        public void onSuccess(String resp) {
            swlStatus = 2;
            if ("swl".equals(lastAdType)) {
                addAdView(swlRectView);
            }
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
            swlStatus = 3;
        }

        @Override
        public void onAdSwitch(int imgSize) {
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

    public AdBannerHelper() {
        // -1 matches neither branch of refreshPageAd's reuse check, so the first refresh always
        // chooses a mode.
        adMode = -1;
    }

    public static AdBannerHelper getInstance() {
        if (instance == null) {
            synchronized (AdBannerHelper.class) {
                if (instance == null) {
                    instance = new AdBannerHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Example: chapter 12 with 30 pages, read at page 5, gives "12=30=5", so turning a page or
     * re-paginating the chapter counts as a new page. A null chapter gives "", so all null-chapter
     * calls share one key.
     */
    private String chapterKey(BookChapter chapter) {
        if (chapter != null) {
            return chapter.getChapterId() + "=" + chapter.getAllPage() + "=" + chapter.getReadPage();
        }
        return "";
    }

    /**
     * Wide ads fill the width; only the text ad uses the centered parameters.
     */
    private void addAdView(View adView) {
        addAdViewToContainer(adView, false);
    }

    /**
     * Centered ads wrap their content; the others fill the width. Each params object is built once
     * and reused.
     */
    private void addAdViewToContainer(View adView, boolean center) {
        if (center) {
            if (centeredParams == null) {
                centeredParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                centeredParams.gravity = Gravity.CENTER_HORIZONTAL;
            }
        } else if (fullParams == null) {
            fullParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fullParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        try {
            // Emptying the container first keeps at most one ad in the slot.
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // A view must have no parent before addView; reused ad views may still sit in an
            // earlier container, so that whole parent is emptied, including any other children it
            // holds.
            if (adView != null && adView.getParent() != null) {
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null && parent.getChildCount() > 0) {
                    parent.removeAllViews();
                }
            }
            if (container != null) {
                container.addView(adView, center ? centeredParams : fullParams);
            }
        } catch (Exception e) {
            // Exceptions from view changes are printed and swallowed, which can leave the slot
            // empty.
            e.printStackTrace();
        }
    }

    /**
     * The item goes only to the constructor, so on later calls a different item is not handed to
     * the existing view.
     */
    private void loadSwlRect(AdItem item) {
        swlStatus = 1;
        if (swlRectView == null) {
            swlRectView = new AdRectangleView(activity, item, nightMode);
        }
        swlRectView.setAdViewListener(swlRectListener);
        swlRectView.loadAd();
    }

    private void loadCsjRect(String id) {
        // Status 1 is set before loading so that a same-page loadPageAd during the load still
        // reuses this view (1 is not 3).
        csjStatus = 1;
        if (csjRectView == null) {
            csjRectView = new CsjAdRectview(activity, nightMode);
            csjRectView.setDetailView(false);
        }
        csjRectView.loadAd(activity, id, csjRectListener);
    }

    private void loadSspRect(String id) {
        sspStatus = 1;
        if (sspRectView == null) {
            sspRectView = new SspAdRectView(activity, nightMode);
            sspRectView.setDetailView(false);
        }
        sspRectView.loadAd(activity, id, sspRectListener);
    }

    private void loadGdtRect(String id) {
        gdtStatus = 1;
        // The old view is destroyed and nulled, so a same-page call made before onADLoaded finds
        // no view and moves on to the next item.
        if (gdtExpressView != null) {
            gdtExpressView.destroy();
            gdtExpressView = null;
        }
        gdtExpressAd = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), AdConfig.getInstance().getGdtAppId(), id, gdtExpressListener);
        // Video creatives play muted.
        gdtExpressAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(0).setAutoPlayMuted(true).build());
        gdtExpressAd.loadAD(1);
    }

    // Rotates the list: takes the first item and moves it to the end.
    private AdItem nextAdItem() {
        if (swlItems == null || swlItems.size() == 0) {
            return null;
        }
        AdItem first = swlItems.remove(0);
        swlItems.add(first);
        return first;
    }

    /**
     * The view is created once with the first slot id; later calls only reload it, so an id picked
     * later is not passed to it. The view is attached centered right away, without waiting for a
     * load callback.
     */
    private void loadTextAd(String id) {
        if (textAdView == null) {
            textAdView = new AdTextView(activity, id);
            textAdView.setGravity(Gravity.CENTER);
        }
        textAdView.loadAd();
        addAdViewToContainer(textAdView, true);
    }

    /**
     * With both lists non-empty the mode is a coin flip for each new page. With neither, adMode
     * keeps its previous value, which may still be -1, and refreshPageAd then loads nothing.
     */
    private void chooseAdMode() {
        boolean hasText = textAdItems != null && textAdItems.size() > 0;
        boolean hasShelf = shelfAdItems != null && shelfAdItems.size() > 0;
        if (hasText && hasShelf) {
            adMode = new Random().nextInt(2);
        } else if (hasText && !hasShelf) {
            adMode = 0;
        } else if (!hasText && hasShelf) {
            adMode = 1;
        }
    }

    /**
     * The AdLoader is set up once with auto-load off, then load is called on every new page; the
     * view is attached at once rather than from a callback.
     */
    private void showShelfAd() {
        if (shelfAdController == null) {
            shelfAdView = View.inflate(StubApp.getOrigApplicationContext(activity.getApplicationContext()), R.layout.view_shelf_ad_layout, null);
            shelfAdController = new AdLoader();
            shelfAdController.setAutoLoad(false);
            shelfAdController.init(activity, shelfAdView, AdConfig.getInstance().getBannerLastPage(), null);
        }
        shelfAdController.load();
        addAdView(shelfAdView);
    }

    public void loadPageAd(Activity ac, LinearLayout layout, BookChapter chapter) {
        // Locks on this helper so that overlapping calls cannot interleave the rotation and key
        // updates.
        synchronized (this) {
            activity = ac;
            container = layout;
            // The slot is cleared before the ad-free check, so ad-free reading pages end up with
            // an empty container.
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
            LogUtil.log("========mAdBannerHelper.loadPageAdView()========");
            // Only callers that are BookReadActivity are subject to the ad-free switch.
            if (ac instanceof BookReadActivity) {
                if (AdSwitchManager.getInstance().isAdFree()) {
                    return;
                }
            }
            String chapterKey = chapterKey(chapter);
            // Same page as last time: reuse the ad view that was already loaded.
            if (chapterKey.equals(lastChapterKey) && !TextUtils.isEmpty(lastAdType)) {
                if ("swl".equals(lastAdType)) {
                    // Status 3 skips reuse and falls through to load the next item; status 1
                    // (still loading) is accepted, and the listener attaches the view again when
                    // the load finishes.
                    if (swlRectView != null && swlStatus != 3) {
                        addAdView(swlRectView);
                        return;
                    }
                } else if ("gdt".equals(lastAdType)) {
                    if (gdtExpressView != null && gdtStatus != 3) {
                        addAdView(gdtExpressView);
                        return;
                    }
                } else if ("ssp".equals(lastAdType)) {
                    if (sspRectView != null && sspStatus != 3) {
                        addAdView(sspRectView);
                        return;
                    }
                } else if ("csj".equals(lastAdType)) {
                    if (csjRectView != null && csjStatus != 3) {
                        addAdView(csjRectView);
                        return;
                    }
                }
            }
            // A new page always takes the next item in the rotation, even if the previous type
            // would still work.
            AdItem item = nextAdItem();
            if (item == null) {
                return;
            }
            String type = item.getType();
            String id = item.getSlotId();
            // The keys are recorded before the load starts, so this type's listener can attach its
            // view when the load finishes.
            lastChapterKey = chapterKey;
            lastAdType = type;
            // An unknown type tag loads nothing but still becomes lastAdType, so a later same-page
            // call finds no view to reuse.
            try {
                if ("swl".equals(type)) {
                    loadSwlRect(item);
                } else if ("gdt".equals(type)) {
                    loadGdtRect(id);
                } else if ("ssp".equals(type)) {
                    loadSspRect(id);
                } else if ("csj".equals(type)) {
                    loadCsjRect(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the flag for views not built yet and pushes it to the existing ones; the gdt view
     * gets no theme call here.
     */
    public void setNightMode(boolean night) {
        nightMode = night;
        if (swlRectView != null) {
            swlRectView.setDayNightTheme(night);
        }
        if (sspRectView != null) {
            sspRectView.setDayNightTheme(night);
        }
        if (csjRectView != null) {
            csjRectView.setDayNightTheme(night);
        }
    }

    public void preloadAdConfig() {
        // Runs on the background executor; a null config section leaves the earlier list as it
        // was. Until this finishes, swlItems may be null and loadPageAd shows nothing.
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject swlConfig = AdConfig.getInstance().getInsertStsw();
                if (swlConfig != null) {
                    swlItems = AdConfig.getInstance().getAdList(swlConfig);
                }
                JSONObject textConfig = AdConfig.getInstance().getTextLink();
                if (textConfig != null) {
                    textAdItems = AdConfig.getInstance().getAdList(textConfig);
                }
                JSONObject shelfConfig = AdConfig.getInstance().getBannerLastPage();
                if (shelfConfig != null) {
                    shelfAdItems = AdConfig.getInstance().getAdList(shelfConfig);
                }
                nightMode = BookShelfManager.getInstance().isNightMode();
            }
        });
    }

    /**
     * Uses adMode and lastRefreshKey rather than lastAdType and lastChapterKey, so its page
     * tracking is separate from loadPageAd's.
     */
    public void refreshPageAd(Activity ac, LinearLayout layout, BookChapter chapter) {
        activity = ac;
        container = layout;
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        LogUtil.log("========mAdBannerHelper.refreshBaner()========");
        String chapterKey = chapterKey(chapter);
        // Same page: show the existing text or shelf view if there is one; otherwise fall through
        // and choose again.
        if (chapterKey.equals(lastRefreshKey)) {
            if (adMode == 0) {
                if (textAdView != null) {
                    addAdViewToContainer(textAdView, true);
                    return;
                }
            } else if (adMode == 1 && shelfAdView != null) {
                addAdView(shelfAdView);
                return;
            }
        }
        lastRefreshKey = chapterKey;
        chooseAdMode();
        if (adMode == 0) {
            if (textAdItems != null && textAdItems.size() > 0) {
                // Example: with 3 text items, nextInt(3) gives 0, 1 or 2, so each new page may
                // repeat the previous slot.
                AdItem item = textAdItems.get(new Random().nextInt(textAdItems.size()));
                loadTextAd(item.getSlotId());
            }
        } else if (adMode == 1) {
            showShelfAd();
        }
    }

    /**
     * Forwarded only to the csj and ssp views; the swl and gdt views are not affected.
     */
    public void setDrawMoveEnabled(boolean enabled) {
        if (csjRectView != null) {
            csjRectView.setDrawMove(enabled);
        }
        if (sspRectView != null) {
            sspRectView.setDrawMove(enabled);
        }
    }

    /**
     * Lists, page keys, statuses and adMode survive release, so a later same-page call finds a
     * null view and loads again instead of reusing.
     */
    public void release() {
        if (gdtExpressView != null) {
            gdtExpressView.destroy();
            gdtExpressView = null;
        }
        if (swlRectView != null) {
            swlRectView.destroy();
            swlRectView = null;
        }
        if (textAdView != null) {
            textAdView.onDestroy();
            textAdView = null;
        }
        if (shelfAdView != null) {
            // The view reference is only dropped; its controller is destroyed just below.
            shelfAdView = null;
        }
        if (shelfAdController != null) {
            shelfAdController.destroy();
            shelfAdController = null;
        }
        if (extraContainer != null) {
            extraContainer.removeAllViews();
            extraContainer = null;
        }
        if (activity != null) {
            activity = null;
        }
        if (csjRectView != null) {
            csjRectView.destroy();
            csjRectView = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (sspRectView != null) {
            sspRectView.destroy();
            sspRectView = null;
        }
    }
}
