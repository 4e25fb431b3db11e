/*
 * Shows one banner ad in a transparent popup that does not take focus, picking at random among the
 * ads in a JSON config and loading that ad with the matching SDK. The constructor inflates the
 * layout and calls loadAdData, which parses the config on a background thread and then posts
 * rotateRunnable to the handler through adLayout. The SDK listeners put their view into adLayout
 * through replaceAdView and set rendered, after which showCloseButtonIfReady reveals the close
 * button if the config allows closing. Dismissing destroys the SDK objects; release also drops the
 * handler, after which no further rotation runs.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.ad.csj.CsjAdManager;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.utils.LogUtil;
import com.nornenix.ebook.app.widget.AdBannerLayout;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.cfg.VideoOption;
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
import java.util.Random;

import org.json.JSONObject;

public class ShelfAdPopup extends PopupWindow implements View.OnClickListener {

   /**
    * Bound to the thread that constructs the popup; only release sets it to null.
    */
   private Handler handler = new Handler();
   private Activity activity;
   private JSONObject config;
   private AdBannerLayout adLayout;
   private ImageView closeButton;
   /**
    * Filled by loadAdData; rotateRunnable picks from it at random.
    */
   private List<AdItem> ads;
   /**
    * Passed only to the AdBannerView used for swl ads.
    */
   private long intervalMs;
   /**
    * From the config; when false the close button never appears.
    */
   private boolean closeEnabled;
   /**
    * Set once config parsing finishes and never reset.
    */
   private boolean dataLoaded;

   private TTNativeExpressAd ttExpressAd;
   private TTAdNative ttAdNative;
   private UnifiedBannerView gdtBanner;
   private SspAdBanner sspBanner;
   private NativeExpressAD gdtExpressAd;
   private NativeExpressADView gdtExpressView;
   private AdBannerView adBannerView;
   /**
    * Gate for the close button; set by load success callbacks and, for the gdt banner, right after
    * the load call. It is never cleared.
    */
   private boolean rendered;
   private LinearLayout.LayoutParams fullWidthParams;

   // Picks a random configured ad and loads it with the matching SDK.
   private Runnable rotateRunnable = new Runnable() {
      @Override
      public void run() {
         try {
            // Example: with 4 ads each run picks index 0 to 3 on its own, so the same ad can come
            // up twice in a row.
            int idx = new Random().nextInt(ads.size());
            AdItem item = ads.get(idx);
            String type = item.getType();
            String id = item.getSlotId();

            if ("swl".equals(type)) {
               loadSwlAd(item);
            } else if ("gdt".equals(type)) {
               loadGdtBanner(id);
            } else if ("gdtydtop".equals(type)) {
               loadGdtExpress(id);
            } else if ("ssp".equals(type)) {
               loadSspBanner(id);
            } else if ("csj".equals(type)) {
               loadCsjBanner(id);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   };

   private TTAdNative.NativeExpressAdListener ttExpressListener = new TTAdNative.NativeExpressAdListener() {

      @Override
      public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
         // The previous express ad is destroyed before it is replaced; the view is added only
         // later, in bindCsjExpressAd's onRenderSuccess, after render.
         if (ads == null || ads.size() == 0) {
            return;
         }
         if (ttExpressAd != null) {
            ttExpressAd.destroy();
         }
         ttExpressAd = ads.get(0);
         bindCsjExpressAd(ttExpressAd);
         ttExpressAd.render();
      }

      @Override
      public void onError(int code, String message) {
         LogUtil.log(message);
      }
   };

   private SspAdListener sspListener = new SspAdListener() {

      @Override
      public void onAdLoaded() {
         // The same SspAdBanner object is reused, so each load re-attaches that object.
         replaceAdView(sspBanner);
         rendered = true;
         showCloseButtonIfReady();
      }

      @Override
      public void onAdFailed(String s) {
      }
   };

   private UnifiedBannerADListener gdtBannerListener = new UnifiedBannerADListener() {

      @Override
      public void onADReceive() {
         // Only adds the view: rendered was already set in loadGdtBanner, so the close button can
         // appear before any banner is received.
         replaceAdView(gdtBanner);
      }

      @Override
      public void onADExposure() {
      }

      @Override
      public void onADLeftApplication() {
      }

      @Override
      public void onADClicked() {
      }

      @Override
      public void onADClosed() {
      }

      @Override
      public void onNoAD(AdError error) {
      }

      @Override
      public void onADOpenOverlay() {
      }

      @Override
      public void onADCloseOverlay() {
      }
   };

   /**
    * Listener for the swl AdBannerView, which loadSwlAd has already put in the layout; on failure
    * showCloseButtonIfReady acts only if an earlier ad set rendered.
    */
   private OnAdViewListener adViewListener = new OnAdViewListener() {

      @Override
      public void onSuccess(String resp) {
         rendered = true;
         showCloseButtonIfReady();
      }

      @Override
      public void onFailure(ErrorInfo errorInfo) {
         showCloseButtonIfReady();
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

   private NativeExpressAD.NativeExpressADListener gdtExpressListener = new NativeExpressAD.NativeExpressADListener() {

      @Override
      public void onNoAD(AdError error) {
         // Failure paths call the check without setting rendered, so the button shows only if an
         // earlier ad rendered.
         showCloseButtonIfReady();
      }

      @Override
      public void onADLoaded(List<NativeExpressADView> views) {
         // Only one ad is requested (loadAD(1)), so only the first view is used.
         gdtExpressView = views.get(0);
         gdtExpressView.render();
         replaceAdView(gdtExpressView);
         rendered = true;
         showCloseButtonIfReady();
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
         showCloseButtonIfReady();
      }

      @Override
      public void onRenderSuccess(NativeExpressADView view) {
      }
   };

   /**
    * Ad loading starts here, before the popup is shown. The dismiss listener frees the SDK objects
    * but keeps the handler, so startRotation can load again after the popup is shown again.
    */
   public ShelfAdPopup(Activity context, JSONObject config) {
      // MATCH_PARENT in both directions, so every ad fills adLayout.
      fullWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      activity = context;
      this.config = config;

      View view = LayoutInflater.from(context).inflate(R.layout.view_shelf_ad_layout, null);
      // WRAP_CONTENT, so the popup takes the size of its inflated layout.
      setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      // The popup does not take input focus, so key events stay with the activity underneath.
      setFocusable(false);
      setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      setAnimationStyle(R.style.popShowAnim_alpha);
      setContentView(view);

      adLayout = view.findViewById(R.id.view_shelf_adview_layout);
      closeButton = view.findViewById(R.id.adview_close_bt);
      closeButton.setOnClickListener(this);

      loadAdData();

      setOnDismissListener(new OnDismissListener() {
         @Override
         public void onDismiss() {
            releaseAds();
         }
      });
   }

   /**
    * The layout is emptied, any earlier parent of adView is emptied entirely, and then adView is
    * added with MATCH_PARENT params, so at most one ad is shown.
    */
   private void replaceAdView(View adView) {
      try {
         if (adLayout != null && adLayout.getChildCount() > 0) {
            adLayout.removeAllViews();
         }
         if (adView != null && adView.getParent() != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null && parent.getChildCount() > 0) {
               parent.removeAllViews();
            }
         }
         if (adLayout != null && adView != null) {
            adLayout.addView(adView, fullWidthParams);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * A new AdBannerView is built each time with the config's interval and attached before its load
    * finishes; its listener only manages the close button.
    */
   private void loadSwlAd(AdItem item) {
      try {
         if (adBannerView != null) {
            adBannerView.destroy();
         }
         adBannerView = new AdBannerView(activity, item, intervalMs, false);
         adBannerView.setAdViewListener(adViewListener);
         adBannerView.loadAd();
         replaceAdView(adBannerView);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void bindCsjExpressAd(TTNativeExpressAd ad) {
      // The listener is attached before render, so onRenderSuccess can place the rendered view.
      ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {

         @Override
         public void onAdClicked(View view, int type) {
            LogUtil.log("banner - 广告被点击");
         }

         @Override
         public void onAdShow(View view, int type) {
            LogUtil.log("banner - 广告展示");
         }

         @Override
         public void onRenderFail(View view, String msg, int code) {
            LogUtil.log("banner - render fail" + msg);
         }

         @Override
         public void onRenderSuccess(View view, float w, float h) {
            replaceAdView(view);
            rendered = true;
            showCloseButtonIfReady();
         }
      });
   }

   private void loadCsjBanner(String id) {
      // Requests one ad sized to adLayout: the DP getters size the express view, the plain getters
      // size the images.
      AdSlot slot = new AdSlot.Builder()
              .setCodeId(id)
              .setSupportDeepLink(true)
              .setAdCount(1)
              .setExpressViewAcceptedSize(adLayout.getLayoutWidthDP(), adLayout.getLayoutHeightDP())
              .setImageAcceptedSize(adLayout.getLayoutWidth(), adLayout.getLayoutHeight())
              .build();
      // Created once and reused until releaseAds drops it.
      if (ttAdNative == null) {
         ttAdNative = CsjAdManager.getInstance().createAdNative(activity);
      }
      ttAdNative.loadBannerExpressAd(slot, ttExpressListener);
   }

   private void loadSspBanner(String id) {
      if (sspBanner == null) {
         sspBanner = new SspAdBanner(activity);
      }
      sspBanner.loadAd(activity, id, sspListener);
   }

   private void loadGdtBanner(String id) {
      if (gdtBanner != null) {
         gdtBanner.destroy();
      }
      // The previous banner is destroyed and a new one built; rendered is set right after loadAD,
      // without waiting for onADReceive.
      gdtBanner = new UnifiedBannerView(activity, AdConfig.getInstance().getGdtAppId(), id, gdtBannerListener);
      gdtBanner.setRefresh(0);
      gdtBanner.loadAD();
      rendered = true;
      showCloseButtonIfReady();
   }

   private ADSize buildExpressSize() {
      return new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
   }

   private void loadGdtExpress(String id) {
      if (gdtExpressView != null) {
         gdtExpressView.destroy();
      }
      gdtExpressAd = new NativeExpressAD(activity, buildExpressSize(), AdConfig.getInstance().getGdtAppId(), id, gdtExpressListener);
      // Video creatives play muted, as in the page banner's gdt load.
      gdtExpressAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(0).setAutoPlayMuted(true).build());
      gdtExpressAd.loadAD(1);
   }

   // Shows the close button once an ad has been handled, if the config allows it.
   private void showCloseButtonIfReady() {
      try {
         // Because rendered is never reset, once any ad has rendered, later calls (even from
         // failure callbacks) show the button.
         if (!rendered) {
            return;
         }
         if (closeButton == null || !closeEnabled) {
            return;
         }
         closeButton.setVisibility(View.VISIBLE);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Called on dismiss and from release; ads, the config flags and the handler are kept, so a
    * later startRotation can load again.
    */
   private void releaseAds() {
      if (adBannerView != null) {
         adBannerView.destroy();
         adBannerView = null;
      }
      if (gdtBanner != null) {
         gdtBanner.destroy();
         gdtBanner = null;
      }
      if (gdtExpressView != null) {
         gdtExpressView.destroy();
         gdtExpressView = null;
      }
      if (sspBanner != null) {
         sspBanner.destroy();
         sspBanner = null;
      }
      if (ttExpressAd != null) {
         ttExpressAd.destroy();
         ttExpressAd = null;
      }
      if (ttAdNative != null) {
         ttAdNative = null;
      }
      if (adLayout != null && adLayout.getChildCount() > 0) {
         adLayout.removeAllViews();
      }
   }

   public void loadAdData() {
      // Each call re-parses the config. Going through adLayout.post and then handler.post moves
      // the first rotation off the background thread onto the handler's thread.
      AppExecutors.backgroundExecutor.execute(new Runnable() {
         @Override
         public void run() {
            ads = AdConfig.getInstance().getAdList(config);
            intervalMs = AdConfig.getInstance().getIntervalMillis(config);
            closeEnabled = AdConfig.getInstance().isClosed(config);
            dataLoaded = true;
            if (ads != null && ads.size() > 0) {
               adLayout.post(new Runnable() {
                  @Override
                  public void run() {
                     if (handler != null) {
                        handler.post(rotateRunnable);
                     }
                  }
               });
            }
         }
      });
   }

   /**
    * Clears the layout and any pending rotation, then posts one new rotation. If ads is null or
    * empty it returns before the dataLoaded check, so a call made before loadAdData finishes does
    * nothing.
    */
   public void startRotation() {
      if (adLayout != null && adLayout.getChildCount() > 0) {
         adLayout.removeAllViews();
      }
      if (handler == null) {
         return;
      }
      handler.removeCallbacks(rotateRunnable);
      if (ads == null || ads.size() <= 0) {
         return;
      }
      if (!dataLoaded) {
         loadAdData();
         return;
      }
      handler.post(rotateRunnable);
   }

   /**
    * With the handler gone, startRotation returns early, and loadAdData's posted callback skips
    * the rotation.
    */
   public void release() {
      releaseAds();
      if (handler != null) {
         handler.removeCallbacksAndMessages(null);
         handler = null;
      }
   }

   @Override
   public void onClick(View v) {
      // A close flag is set in AdConfig before dismiss, which runs releaseAds through the dismiss
      // listener.
      AdConfig.getInstance().readMenuTopClosed = true;
      dismiss();
   }
}
