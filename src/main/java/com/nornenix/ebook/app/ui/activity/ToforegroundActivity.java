/*
 * Shows a splash ad when the app returns to the foreground, then closes itself. The caller passes
 * an AdItem through start; onCreate reads it back, takes the countdown length from AdVideoManager
 * and routes to one of four ad SDKs by the item's type string. The page leaves through finish,
 * called from an SDK error, timeout, dismiss or skip callback, from the skip view, or from the
 * local countdown. CSJ and swl ads use the activity's own countdown started by showSkipButton. gdt
 * and ssp hand the skip view to their SDK, and the ssp callbacks are forwarded into the gdt
 * listener so both share one handling.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdVideoManager;
import com.nornenix.ebook.app.ad.csj.CsjAdManager;
import com.nornenix.ebook.app.ui.CommonsActivity;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.StatusBarHelper;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.ssp.a.e;
import com.ssp.view.b_2;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdSplashView;

/**
 * 从后台切回前台时展示的开屏广告页
 */
public class ToforegroundActivity extends CommonsActivity {
    private TextView skipView;
    private ViewGroup adContainer;
    private ImageView splashHolder;

    /**
     * Ticks once per second while the local countdown runs; showSkipButton builds it and posts its
     * first run.
     */
    private Runnable countdownRunnable;

    /**
     * Guards showSkipButton so the countdown and the click listener are set up at most once, even
     * if more than one success callback arrives.
     */
    private boolean skipShown;

    /**
     * Remaining countdown time in milliseconds. It is set from AdVideoManager before any ad loads,
     * and each tick lowers it by 1000.
     */
    private long countdownMillis;

    private b_2 sspSplash;
    private AdSplashView xyzSplashView;

    private SplashAD gdtSplashAd;

    private TTAdNative ttAdNative;

    private void initViews() {
        adContainer = (ViewGroup) findViewById(R.id.welcome_ad_layout);
        skipView = (TextView) findViewById(R.id.skip_view);
        splashHolder = (ImageView) findViewById(R.id.splash_holder);
    }

    /**
     * Passes the ad as the "adBean" extra, the same key loadAdFromIntent reads back with
     * getSerializableExtra.
     */
    public static void start(Context context, AdItem bean) {
        Intent intent = new Intent(context, ToforegroundActivity.class);
        intent.putExtra("adBean", bean);
        context.startActivity(intent);
    }

    /**
     * Dispatches on the type string "swl", "gdt", "ssp" or "csj". Any other value finishes at
     * once, because no SDK callback would come to close the page.
     */
    private void loadAd(AdItem adBean) {
        if (adBean != null) {
            String platform = adBean.getType();
            final String codeId = adBean.getSlotId();
            if ("swl".equals(platform)) {
                showXyzAd(adBean);
            } else if ("gdt".equals(platform)) {
                showGdtAd(codeId);
            } else if ("ssp".equals(platform)) {
                showSspAd(codeId);
            } else if ("csj".equals(platform)) {
                loadCsjAd(codeId);
            } else {
                finish();
            }
        }

    }

    private void loadCsjAd(String codeId) {
        //获取屏幕宽高
        int width = DisplayUtils.getScreenWidth();
        int height = DisplayUtils.getScreenHeight();
        int bottomDraftHeight = DisplayUtils.dp2px(80.0F);

        ttAdNative = CsjAdManager.getInstance().createAdNative(this);
        // The requested image size leaves 80dp free at the bottom. For example, on a 1080x1920
        // screen where dp2px(80) returns 240, the slot asks for 1080x1680 in orientation 1.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height - bottomDraftHeight)
                .setOrientation(1)
                .build();

        //加载开屏广告
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            // Each failure branch of the load, including the timeout set by the trailing 3000
            // argument, just finishes, since there is nothing to show.
            @MainThread
            @Override
            public void onError(int code, String message) {
                ToforegroundActivity.this.finish();
            }

            @MainThread
            @Override
            public void onTimeout() {
                ToforegroundActivity.this.finish();
            }

            @MainThread
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad is treated like a failed load.
                if (ad == null) {
                    ToforegroundActivity.this.finish();
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                // Clears anything already in the container so only the new splash view is shown.
                adContainer.removeAllViews();
                //把SplashView 添加到ViewGroup中
                adContainer.addView(view);

                //不使用SDK自带的倒计时
                ad.setNotAllowSdkCountdown();
                // The SDK countdown is switched off just above, so the activity's own countdown
                // decides when to close. onAdSkip and onAdTimeOver still finish if the SDK reports
                // them.
                showSkipButton();

                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d("TT", "onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d("TT", "onAdShow");
                    }

                    @Override
                    public void onAdSkip() {
                        ToforegroundActivity.this.finish();
                    }

                    @Override
                    public void onAdTimeOver() {
                        ToforegroundActivity.this.finish();
                    }

                });
            }
        }, 3000);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toforeground_layout);
        setImmersive();
        initViews();

        // Views are bound first because every ad path writes into adContainer or skipView.
        loadAdFromIntent();
    }

    private void loadAdFromIntent() {
        AdItem adBean = (AdItem) getIntent().getSerializableExtra("adBean");
        if (adBean != null) {
            // Read before loadAd so the countdown length is in place when showSkipButton starts
            // ticking.
            countdownMillis = AdVideoManager.getInstance().getAdCacheTime();
            loadAd(adBean);
        } else {
            finish();
        }
    }

    private void showXyzAd(AdItem adBean) {
        // xyzListener's onSuccess starts the local countdown; dismiss or failure closes the page.
        xyzSplashView = new AdSplashView(this, adContainer, adBean, xyzListener);
    }

    private void showSspAd(String codeId) {
        // The skip view is made visible and handed to the SDK object below. No local countdown
        // runs on this path, and the label is updated through gdtListener.onADTick.
        if (skipView.getVisibility() != View.VISIBLE) {
            skipView.setVisibility(View.VISIBLE);
        }
        sspSplash = new b_2(this, adContainer, splashHolder, skipView, codeId, sspListener);
    }

    private void setImmersive() {
        StatusBarHelper delegate = new StatusBarHelper(ToforegroundActivity.this);
        delegate.setTransparent(true);
    }

    private void showGdtAd(String codeId) {
        // As with ssp, the skip view goes to the SDK. Ticks, dismissal and failure arrive in
        // gdtListener.
        if (skipView.getVisibility() != View.VISIBLE) {
            skipView.setVisibility(View.VISIBLE);
        }
        gdtSplashAd = new SplashAD(this, adContainer, skipView, AdConfig.getInstance().getGdtAppId(), codeId, gdtListener, 0);
    }

    private void closeActivity() {
        finish();
    }

    private void showSkipButton() {
        if (skipShown) {
            return;
        }
        skipShown = true;
        if (skipView.getVisibility() != View.VISIBLE) {
            skipView.setVisibility(View.VISIBLE);
        }
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                skipView.setBackgroundResource(R.drawable.shape_skip_bg);
                // Rounds to whole seconds for the label. Starting from 3000, the labels read 3, 2
                // and 1, then the blank form shows on the tick where countdownMillis is 0.
                float workTime = (float) countdownMillis / 1000;
                int time = Math.round(workTime);
                if (time == 0) {
                    skipView.setText(ResourceUtils.getFormattedString(R.string.tips_skip_txt, new Object[]{""}));
                } else {
                    skipView.setText(ResourceUtils.getFormattedString(R.string.tips_skip_txt, new Object[]{String.valueOf(time)}));
                }
                // Only an exact zero closes the page. Otherwise one second is taken off and the
                // runnable reschedules itself with postDelayed(this, 1000).
                if (countdownMillis == 0) {
                    //倒计时结束，关闭页面
                    closeActivity();
                } else {
                    countdownMillis -= 1000;
                    postDelayed(this, 1000);
                }
            }
        };
        // The first tick is posted without delay, so the full count appears at once.
        post(countdownRunnable);
        // Tapping the skip view closes early through onNoDoubleClick.
        skipView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                closeActivity();
            }
        });
    }

    /**
     * Forwards each overridden callback into gdtListener, so ssp ads share the gdt handling.
     * a(String) goes to onNoAD and closes, a(long) updates the skip label, b() goes to the empty
     * onADClicked, a() closes via onADDismissed, and c() does nothing. gdtListener is declared
     * after this field and is still null while this initializer runs. The null checks are
     * evaluated only when a callback fires, and by then it is set.
     */
    private e sspListener = new e() {
        @Override
        public void a(String msg) {
            if (gdtListener != null) {
                // No AdError exists on this path; onNoAD ignores its argument and closes.
                gdtListener.onNoAD(null);
            }
        }

        @Override
        public void a(long millisUntilFinished) {
            if (gdtListener != null) {
                gdtListener.onADTick(millisUntilFinished);
            }
        }

        @Override
        public void b() {
            if (gdtListener != null) {
                gdtListener.onADClicked();
            }
        }

        @Override
        public void c() {
        }

        @Override
        public void a() {
            if (gdtListener != null) {
                gdtListener.onADDismissed();
            }
        }
    };

    /**
     * Serves both the gdt SDK and the forwarded ssp callbacks.
     */
    private SplashADListener gdtListener = new SplashADListener() {
        @Override
        public void onADClicked() {

        }

        @Override
        public void onADDismissed() {
            closeActivity();
        }

        @Override
        public void onNoAD(AdError error) {
            closeActivity();
        }

        @Override
        public void onADPresent() {
            splashHolder.setVisibility(View.INVISIBLE); // 广告展示后一定要把预设的开屏图片隐藏起来
        }

        @Override
        public void onADTick(long millisUntilFinished) {
            skipView.setBackgroundResource(R.drawable.shape_skip_bg);
            // Uses the same rounding as the local countdown, driven by the SDK's remaining time.
            // For example, 2400 ms gives 2.4 and shows 2, and anything under 500 ms rounds to 0
            // and shows the blank form.
            float workTime = (float) millisUntilFinished / 1000;
            int time = Math.round(workTime);
            if (time == 0) {
                skipView.setText(ResourceUtils.getFormattedString(R.string.tips_skip_txt, new Object[]{""}));
            } else {
                skipView.setText(ResourceUtils.getFormattedString(R.string.tips_skip_txt, new Object[]{String.valueOf(time)}));
            }
        }

        @Override
        public void onADExposure() {
        }

    };

    private OnSplashAdListener xyzListener = new OnSplashAdListener() {

        @Override
        public void onSuccess(String namespace) {
            showSkipButton();
        }

        @Override
        public void onAdClick() {
        }

        @Override
        public void onAdDismissed() {
            closeActivity();
        }

        @Override
        public void onFailure(ErrorInfo errorinfo) {
            closeActivity();
        }

        @Override
        public void onAdShow() {

        }
    };

    /**
     * The back key is swallowed, so it never closes this page.
     */
    @Override
    public void onBackPressed() {
        //屏蔽返回键
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the SDK references and removes the ad views. An exception is printed and skips the
        // remaining steps inside the try.
        try {
            if (xyzSplashView != null) {
                xyzSplashView = null;
            }
            if (gdtSplashAd != null) {
                gdtSplashAd = null;
            }
            if (sspSplash != null) {
                sspSplash = null;
            }
            if (ttAdNative != null) {
                ttAdNative = null;
            }

            if (ttAdNative != null) {
                ttAdNative = null;
            }
            if (adContainer != null && adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
