/*
 * Runs the launch screen: it asks for runtime permissions, loads the remote ad config and then
 * shows one splash or video ad picked by the config's type string, before opening MainActivity.
 * onCreate leads to startAdFlow, which starts the config load and a 10-second timeout; the config
 * arrives through onAdConfigLoaded, which can open a web page, show a one-time gender picker, or
 * hand the ad item to dispatchAdConfig. Each ad listener, the skip button and the cache fallback
 * end in scheduleFinish, which posts the one-shot finishRunnable. The flags jumped, jumpPending
 * and isPaused hold that jump back while the activity is paused, and onResume then carries it out.
 */
package com.nornenix.ebook.app.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.ad.csj.CsjAdManager;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.app.CacheStore;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.reader.ChapterLoader;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.callback.AdConfigCallback;
import com.nornenix.ebook.app.callback.CancelCallback;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.ui.CommonsActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.LogUtil;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.StatusBarHelper;
import com.nornenix.ebook.app.widget.LoadingProgressDialog;
import com.nornenix.ebook.app.widget.TipDialog;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.ssp.a.c_2;
import com.stub.StubApp;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdSplashView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class WelComeActivity extends CommonsActivity implements View.OnClickListener, AdConfigCallback {

	// Registers the natively implemented methods of this class with the packer.
	static {
		StubApp.interface11(3555);
	}

	private ViewGroup adContainer;
	private SplashAD gdtSplashAd;
	private AdSplashView xyzSplashView;
	private com.ssp.view.b_2 sspSplashView;
	private com.ssp.view.c_2 sspVideoLoader;
	private com.ssp.view.e sspRewardVideoLoader;
	private TTAdNative csjAdNative;
	private TTFullScreenVideoAd csjFullScreenAd;
	private TTRewardVideoAd csjRewardVideoAd;
	private ImageView splashHolder;
	private RewardVideoCallback rewardListener;
	private RewardVideoAD gdtRewardVideoAd;
	private LoadingProgressDialog netlineDialog;
    private TextView skipView, menTitle, menCate, womenTitle, womenCate;
    private ImageView  menImage, womenImage;
	/**
	 * Set only by the xyz splash listener, true on success and false on failure; onAdFailed
	 * finishes the screen only while it is false.
	 */
	private boolean adLoadSuccess;
	/**
	 * One-shot guard: once finishRunnable has run, later scheduleFinish calls do nothing, so
	 * MainActivity is started at most once from that path.
	 */
	private boolean jumped;
	private boolean skipShown;
	/**
	 * True between onPause and onResume; onResume reads it before clearing it to tell whether a
	 * jump was held back while paused.
	 */
	private boolean isPaused;
	/**
	 * Set together with jumped; if the jump came while paused, onResume starts MainActivity
	 * instead.
	 */
	private boolean jumpPending;
	private boolean isMale;
	/**
	 * Countdown length taken from onAdConfigLoaded; countdownRunnable lowers it by 1000 on each
	 * tick.
	 */
	private long countdownMillis;
	private View loadingView;
	private boolean isDestroyed;
	/**
	 * Set by timeoutRunnable so that a config that still reaches onAdConfigLoaded afterwards goes
	 * down the failure path instead of showing an ad.
	 */
	private boolean cacheFallbackStarted;
	private CacheLoadTask cacheTask;

	/**
	 * Shared by both ssp video loaders: each of the two a overloads ends the screen, and b does
	 * nothing.
	 */
	private final c_2 sspListener = new c_2() {
		@Override
		public void a() {
			scheduleFinish();
		}

		@Override
		public void a(String msg) {
			scheduleFinish();
		}

		@Override
		public void b() {
		}
	};
	/**
	 * Feeds the ssp splash events into gdtSplashListener so both splash types end the screen the
	 * same way; a(String) passes a null AdError, and onNoAD does not read it.
	 */
	private final com.ssp.a.e sspAdEventListener = new com.ssp.a.e() {
		@Override
		public void a() {
			if (gdtSplashListener != null) {
				gdtSplashListener.onADDismissed();
			}
		}

		@Override
		public void a(long timeLeft) {
			if (gdtSplashListener != null) {
				gdtSplashListener.onADTick(timeLeft);
			}
		}

		@Override
		public void a(String msg) {
			cancelTimeout();
			if (gdtSplashListener != null) {
				gdtSplashListener.onNoAD(null);
			}
		}

		@Override
		public void b() {
			if (gdtSplashListener != null) {
				gdtSplashListener.onADClicked();
			}
		}

		@Override
		public void c() {
			cancelTimeout();
		}
	};

	/**
	 * Both result callbacks cancel the timeout first; the isDestroyed check keeps a late callback
	 * from touching state once the activity has been torn down.
	 */
	private final OnSplashAdListener xyzSplashListener = new OnSplashAdListener() {
		@Override
		public void onAdClick() {
		}

		@Override
		public void onAdDismissed() {
			scheduleFinish();
		}

		@Override
		public void onAdShow() {
		}

		@Override
		public void onFailure(ErrorInfo info) {
			cancelTimeout();
			if (!isDestroyed) {
				adLoadSuccess = false;
				onAdFailed();
			}
		}

		@Override
		public void onSuccess(String msg) {
			cancelTimeout();
			if (!isDestroyed) {
				adLoadSuccess = true;
				showSkipButton();
			}
		}
	};
	/**
	 * Also driven by sspAdEventListener, so its callbacks may come from either splash source.
	 */
	private SplashADListener gdtSplashListener = new SplashADListener() {
		@Override
		public void onADClicked() {
		}

		@Override
		public void onADDismissed() {
			scheduleFinish();
		}

		@Override
		public void onADExposure() {
		}

		@Override
		public void onADPresent() {
			cancelTimeout();
			// The placeholder image is hidden only once an ad is really on screen, so a slow load
			// still shows the placeholder.
			splashHolder.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onADTick(long millisUntilFinished) {
			skipView.setBackgroundResource(R.drawable.shape_skip_bg);
			// Rounds to the nearest second, for example 4600 ms gives round(4.6) = 5, and 400 ms
			// gives 0, which shows the text with an empty number.
			int seconds = Math.round(millisUntilFinished / 1000f);
			if (seconds == 0) {
				skipView.setText(ResourceUtils.getFormattedString(R.string.tips_skip_txt, new Object[]{""}));
			} else {
				skipView.setText(ResourceUtils.getFormattedString(R.string.tips_skip_txt, new Object[]{String.valueOf(seconds)}));
			}
		}

		@Override
		public void onNoAD(AdError adError) {
			scheduleFinish();
		}
	};
    /**
     * Reposts itself every second until the count reaches zero. For example, 3000 ms shows 3, 2, 1
     * and then an empty number on the fourth tick, which calls scheduleFinish about three seconds
     * after the first tick.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            skipView.setBackgroundResource(R.drawable.shape_skip_bg);
            int seconds = Math.round(countdownMillis / 1000f);
            if (seconds == 0) {
                skipView.setText(ResourceUtils.getFormattedString(R.string.tips_skip_txt, new Object[]{""}));
            } else {
                skipView.setText(ResourceUtils.getFormattedString(R.string.tips_skip_txt, new Object[]{String.valueOf(seconds)}));
            }
            // A countdown that is no whole number of seconds steps past zero, and ends there too.
            if (countdownMillis <= 0) {
                scheduleFinish();
                return;
            }
            countdownMillis -= 1000;
            postDelayed(countdownRunnable, 1000);
        }
    };
	// Falls back to the cached config when the remote one does not arrive in time.
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// The flag is set before the task starts, so any config callback that follows is
			// handled as a failure.
			cacheFallbackStarted = true;
			AdConfig.getInstance().cancelLoad();
			cacheTask = new CacheLoadTask();
			// The task is kept in cacheTask so cancelTimeout can cancel it if an ad starts while
			// the cache is still being read.
			cacheTask.execute();
		}
	};
    /**
     * Posted only through scheduleFinish, which removes any earlier copy first, so at most one is
     * queued at a time.
     */
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (jumped) {
                return;
            }
            jumped = true;
            jumpPending = true;
            // While paused, the jump is only recorded, and onResume starts MainActivity when the
            // activity comes back.
            if (!isPaused) {
                startMainActivity();
            }
        }
    };

    private void setStatusBarTransparent() {
        new StatusBarHelper(this).setTransparent(true);
    }

	private void loadSspRewardVideo(String slotId) {
		sspRewardVideoLoader = new com.ssp.view.e();
		sspRewardVideoLoader.a(this, slotId, sspListener);
	}

	private void setGenderChecked(boolean male) {
        isMale = male;
        if (male) {
            menImage.setSelected(true);
            menTitle.setSelected(true);
            menCate.setSelected(true);
            womenImage.setSelected(false);
            womenTitle.setSelected(false);
            womenCate.setSelected(false);
        } else {
            menImage.setSelected(false);
            menTitle.setSelected(false);
            menCate.setSelected(false);
            womenImage.setSelected(true);
            womenTitle.setSelected(true);
            womenCate.setSelected(true);
        }
    }

	/**
	 * Picks the loader by the item's type string; an unknown type goes straight to onAdFailed. It
	 * returns true for any non-null item, including an unknown type, and false only for null.
	 */
	private boolean dispatchAdConfig(AdItem adItem) {
		if (adItem != null) {
			String type = adItem.getType();
			String slotId = adItem.getSlotId();
			if ("swl".equals(type)) {
				showXyzSplash(adItem);
			} else if ("gdt".equals(type)) {
				loadGdtSplash(slotId);
			} else if ("ssp".equals(type)) {
				loadSspSplashView(slotId);
			} else if ("csj".equals(type)) {
				loadCsjSplash(slotId);
			} else if ("csjsp".equals(type)) {
				loadCsjFullScreenVideo(slotId);
			} else if ("csjjlsp".equals(type)) {
				loadCsjRewardVideo(slotId);
			} else if ("gdtjlsp".equals(type)) {
				loadGdtRewardVideo(slotId);
			} else if ("sspsp".equals(type)) {
				loadSspFullScreenVideo(slotId);
			} else if ("sspjlsp".equals(type)) {
				loadSspRewardVideo(slotId);
			} else {
				onAdFailed();
			}
			return true;
		}
		return false;
	}
    private void bindViews() {
        adContainer = (ViewGroup) findViewById(R.id.welcome_ad_layout);
        skipView = (TextView) findViewById(R.id.skip_view);
        splashHolder = (ImageView) findViewById(R.id.splash_holder);
    }

	private void showXyzSplash(AdItem adItem) {
		xyzSplashView = new AdSplashView(this, adContainer, adItem, xyzSplashListener);
	}

	private void loadSspFullScreenVideo(String slotId) {
		// This loader is created once and reused, while the reward loader is created anew on each
		// call.
		if (sspVideoLoader == null) {
			sspVideoLoader = new com.ssp.view.c_2();
		}
		sspVideoLoader.a(this, slotId, sspListener);
	}

	/**
	 * Builds the list of permissions still missing. If none are missing the ad flow starts at
	 * once; otherwise the system dialog is shown and onRequestPermissionsResult continues under
	 * request code 1024.
	 */
	@TargetApi(23)
	private void requestPermissionsIfNeeded(boolean requestLocation) {
		List<String> permissions = new ArrayList<>();
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Location is asked for only on the first pass from onCreate; the retry after the settings
		// screen passes false.
		if (requestLocation && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (permissions.size() == 0) {
			startAdFlow();
			return;
		}
		String[] finalPermissions = new String[permissions.size()];
		permissions.toArray(finalPermissions);
		requestPermissions(finalPermissions, 1024);
	}

	/**
	 * The config load must start before the timeout is armed; if the config does not arrive within
	 * 10 seconds, timeoutRunnable switches to the cached copy.
	 */
	private void startAdFlow() {
		AdConfig.getInstance().loadConfig(this);
		scheduleTimeout();
	}

	private void loadGdtRewardVideo(String slotId) {
		rewardListener = new RewardVideoCallback();
		gdtRewardVideoAd = new RewardVideoAD(this, AdConfig.getInstance().getGdtAppId(), slotId, rewardListener);
		gdtRewardVideoAd.loadAD();
	}

	/**
	 * Same checks as requestPermissionsIfNeeded without asking; with false, a missing location
	 * permission does not count as a refusal.
	 */
	@TargetApi(23)
	private boolean checkPermissionsGranted(boolean requestLocation) {
		List<String> permissions = new ArrayList<>();
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (requestLocation && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (permissions.size() == 0) {
			return true;
		}
		return false;
	}

	private void scheduleTimeout() {
		postDelayed(timeoutRunnable, 10000);
	}

	private void loadCsjRewardVideo(String slotId) {
		csjAdNative = CsjAdManager.getInstance().createAdNative(this);
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(slotId)
				.setSupportDeepLink(true)
				.setImageAcceptedSize(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight())
				.setUserID(UserManager.getInstance().getUserId())
				.setOrientation(1)
				.build();
		// The ad is stored on load but shown only once its video is cached.
		csjAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				scheduleFinish();
			}

			@Override
			public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
				csjRewardVideoAd = ad;
			}

			@Override
			public void onRewardVideoCached() {
				// The null check together with the reset in showCsjRewardVideo means a second
				// cached callback does not show the ad again.
				if (csjRewardVideoAd != null) {
					showCsjRewardVideo();
				}
				// Called right after the video is shown; if the activity is paused by the time
				// finishRunnable runs, the jump waits for onResume.
				scheduleFinish();
			}
		});
	}

	/**
	 * Stops both the pending timeout and a cache read already under way; AsyncTask then calls
	 * onCancelled instead of onPostExecute, so the cache path does not finish the screen.
	 */
	private void cancelTimeout() {
		removeCallbacks(timeoutRunnable);
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
	}

	private void loadCsjFullScreenVideo(String slotId) {
		csjAdNative = CsjAdManager.getInstance().createAdNative(this);
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(slotId)
				.setSupportDeepLink(true)
				.setImageAcceptedSize(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight())
				.setOrientation(1)
				.build();
		csjAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				scheduleFinish();
			}

			@Override
			public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
				csjFullScreenAd = ad;
			}

			@Override
			public void onFullScreenVideoCached() {
				if (csjFullScreenAd != null) {
					showCsjFullScreenVideo();
				}
				scheduleFinish();
			}
		});
	}

	private void showCsjRewardVideo() {
		csjRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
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
			}

			@Override
			public void onSkippedVideo() {
			}
		});
		csjRewardVideoAd.showRewardVideoAd(this);
		// Cleared so this ad object cannot be shown twice.
		csjRewardVideoAd = null;
	}

	private void loadCsjSplash(String slotId) {
		int width = DisplayUtils.getScreenWidth();
		int height = DisplayUtils.getScreenHeight();
		// The requested image height leaves out an 80 dp strip at the bottom, for example 1920 px
		// minus 240 px at density 3 gives 1680 px.
		int bottomHeight = DisplayUtils.dp2px(80.0f);
		csjAdNative = CsjAdManager.getInstance().createAdNative(this);
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(slotId)
				.setSupportDeepLink(true)
				.setImageAcceptedSize(width, height - bottomHeight)
				.build();
		// The last argument gives the SDK 3000 ms, after which onTimeout ends the screen.
		csjAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
			@MainThread
			@Override
			public void onError(int code, String message) {
				scheduleFinish();
			}

			@MainThread
			@Override
			public void onTimeout() {
				scheduleFinish();
			}

			@MainThread
			@Override
			public void onSplashAdLoad(TTSplashAd ad) {
				cancelTimeout();
				if (ad == null) {
					scheduleFinish();
					return;
				}
				View view = ad.getSplashView();
				adContainer.removeAllViews();
				adContainer.addView(view);
				// The SDK's own countdown is turned off and showSkipButton runs countdownRunnable
				// instead, so the skip view shows this screen's countdownMillis.
				ad.setNotAllowSdkCountdown();
				showSkipButton();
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
						scheduleFinish();
					}

					@Override
					public void onAdTimeOver() {
						scheduleFinish();
					}
				});
			}
		}, 3000);
	}

	private void showCsjFullScreenVideo() {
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
		csjFullScreenAd.showFullScreenVideoAd(this);
		// Cleared after showing so the null check in the cached callback blocks a repeat.
		csjFullScreenAd = null;
	}

	private void loadSspSplashView(String slotId) {
		// The skip view is made visible before it is handed to the ssp view, which works with it
		// from then on.
		if (skipView.getVisibility() != View.VISIBLE) {
			skipView.setVisibility(View.VISIBLE);
		}
		sspSplashView = new com.ssp.view.b_2(this, adContainer, splashHolder, skipView, slotId, sspAdEventListener);
	}

	private void showNetlineDialog() {
		// A dialog already on screen is kept, so repeated events do not stack dialogs.
		if (netlineDialog != null && netlineDialog.isShowing()) {
			return;
		}
        netlineDialog = new LoadingProgressDialog(this);
        netlineDialog.setTitle(ResourceUtils.getString(R.string.tips_tip_title_txt));
        netlineDialog.setMessage(ResourceUtils.getString(R.string.progress_change_netline_txt));
        netlineDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        netlineDialog.setCanceledOnTouchOutside(false);
        netlineDialog.setCancelable(false);
        netlineDialog.show();
	}

	private void loadGdtSplash(String slotId) {
		// Made visible before the SplashAD constructor receives it as its skip view.
		if (skipView.getVisibility() != View.VISIBLE) {
			skipView.setVisibility(View.VISIBLE);
		}
		gdtSplashAd = new SplashAD(this, adContainer, skipView,
				AdConfig.getInstance().getGdtAppId(), slotId, gdtSplashListener, 0);
	}

	private void showSkipButton() {
		// Guard so the countdown is posted only once; a second post would run two ticks per second
		// and halve the wait.
		if (skipShown) {
			return;
		}
		skipShown = true;
		if (skipView.getVisibility() != View.VISIBLE) {
			skipView.setVisibility(View.VISIBLE);
		}
		post(countdownRunnable);
		skipView.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				scheduleFinish();
			}
		});
	}

	/**
	 * After a success has been recorded, a later failure does not end the screen.
	 */
	private void onAdFailed() {
		if (!adLoadSuccess) {
			scheduleFinish();
		}
	}

	private void scheduleFinish() {
		// Removing before posting keeps a single queued finishRunnable; cancelling the timeout
		// stops the cache fallback from ending the screen a second time.
		removeCallbacks(finishRunnable);
		post(finishRunnable);
		cancelTimeout();
	}

	private void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		ChapterLoader.getInstance().openBookReader(this);
		// Finishing removes the launch screen from the back stack after MainActivity and the
		// reader are started.
		finish();
	}

    /**
     * The ViewStub can be inflated only once, because inflating replaces it; a second call finds
     * no stub, and the exception is caught and printed.
     */
    private void inflateGenderSelector()  {
        try {
            View root = ((ViewStub) findViewById(R.id.welcome_select_gender)).inflate();
            if (root != null) {
                menImage = (ImageView) root.findViewById(R.id.cb_choose_men_image);
                menTitle = (TextView) root.findViewById(R.id.cb_choose_men_title);
                menCate = (TextView) root.findViewById(R.id.cb_choose_men_cate);
                womenImage = (ImageView) root.findViewById(R.id.cb_choose_women_image);
                womenTitle = (TextView) root.findViewById(R.id.cb_choose_women_title);
                womenCate = (TextView) root.findViewById(R.id.cb_choose_women_cate);
                // Male is preselected, so pressing start without a choice stores male.
                setGenderChecked(true);
                findViewById(R.id.cb_choose_men_layout).setOnClickListener(this);
                findViewById(R.id.cb_choose_women_layout).setOnClickListener(this);
                findViewById(R.id.view_start_read_bt).setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdConfigLoaded(boolean success, AdItem adItem, long countdownMs) {
        // The service is started on every config result, before any of the branches below.
        AppService.start(StubApp.getOrigApplicationContext(getApplicationContext()));
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
		if (netlineDialog != null && netlineDialog.isShowing()) {
			netlineDialog.dismiss();
		}
		// When the config has a web path, that page replaces the whole flow; the timeout is
		// cancelled so the cache task does not run after this activity has finished.
		if (!TextUtils.isEmpty(AdConfig.getInstance().getWebPath())) {
			WebPathActivity.start(this, "\u5f00\u5fc3\u4e00\u523b", AdConfig.getInstance().getWebPath(), true);
			cancelTimeout();
			finish();
			return;
		}
		// The flag is saved as soon as the picker is shown, so the picker appears once even if the
		// app closes before a choice. The timeout is cancelled, so the screen waits for the start
		// button and no ad is shown on this run.
		if (!AdConfig.getInstance().unpublished && !SpHelper.getInstance().getBoolean("SP_SELECT_GENDER_KEY", false)) {
			inflateGenderSelector();
			SpHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
			cancelTimeout();
			return;
		}
		// A config that arrives after the cache fallback began, or that has no ad item, ends the
		// screen without an ad.
		if (cacheFallbackStarted || adItem == null) {
            onAdFailed();
			return;
		}
		// Must be set before dispatch because the ad callbacks can start countdownRunnable, which
		// reads it.
		countdownMillis = countdownMs;
		dispatchAdConfig(adItem);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the app settings screen opened by the permission dialog checks again
		// without location; if something is still missing, the system dialog is shown again.
		if (requestCode == 1025) {
			requestPermissionsIfNeeded(false);
		}
	}

	/**
	 * Left empty so the back key cannot leave the launch screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cb_choose_men_layout:
				setGenderChecked(true);
				break;
			case R.id.cb_choose_women_layout:
				setGenderChecked(false);
				break;
			case R.id.view_start_read_bt:
				// The choice is stored before the jump, so the main screen can read it.
				BookShelfManager.getInstance().setMale(isMale);
				scheduleFinish();
				break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        setStatusBarTransparent();
        bindViews();
        EventBus.getDefault().register(this);
        AppContext.getInstance().setWelcomeActive(true);
        loadingView = findViewById(R.id.welcome_loading_view);
        // A .txt file opened with this app: its shelf entry is prepared now and opened in the
        // reader once the main screen has started.
        ChapterLoader.getInstance().importLocalBook(getIntent().getData());
        // Runtime permissions exist from API 23 on; older versions go straight to the ad flow.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissionsIfNeeded(true);
        } else {
            startAdFlow();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
			// Each ad object is released with the call its type takes, and the fields are cleared
			// so they drop their references to this activity.
			if (adContainer != null && adContainer.getChildCount() > 0) {
				adContainer.removeAllViews();
			}
			if (xyzSplashView != null) {
				xyzSplashView.onDestroy();
				xyzSplashView = null;
			}
			if (gdtSplashAd != null) {
				gdtSplashAd = null;
			}
			if (sspSplashView != null) {
				sspSplashView.a();
				sspSplashView = null;
			}
			if (sspVideoLoader != null) {
				sspVideoLoader.b();
				sspVideoLoader = null;
			}
			if (sspRewardVideoLoader != null) {
				sspRewardVideoLoader.b();
				sspRewardVideoLoader = null;
			}
			if (csjAdNative != null) {
				csjAdNative = null;
			}
			if (csjRewardVideoAd != null) {
				csjRewardVideoAd = null;
			}
			if (csjFullScreenAd != null) {
				csjFullScreenAd = null;
			}
            AppContext.getInstance().setWelcomeActive(false);
			isPaused = false;
			// Read by the xyz splash listener so callbacks that come after destruction do nothing.
			isDestroyed = true;
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage event) {
        if (event != null) {
            // Only this key shows the dialog; onAdConfigLoaded dismisses it when the config
            // arrives.
            if ("SP_SEND_LOAD_STANDBY_URL_KEY".equals(event.getKey())) {
				showNetlineDialog();
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes when none of the non-location permissions is missing; any other result shows a
		// dialog that cannot be cancelled and offers the settings screen or leaving.
		if (requestCode == 1024 && checkPermissionsGranted(false)) {
			startAdFlow();
		} else {
			TipDialog dialog = new TipDialog(this);
			dialog.setTitle(ResourceUtils.getString(R.string.permissions_apply_title));
			dialog.setMessage(ResourceUtils.getString(R.string.permissions_apply_message));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.setPositiveButton(ResourceUtils.getString(R.string.permissions_apply_ok), new ConfirmListener() {
				@Override
				public void onConfirm() {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					// Request code 1025 leads back to onActivityResult, which checks again.
					startActivityForResult(intent, 1025);
				}
			});
			dialog.setNegativeButton(ResourceUtils.getString(R.string.permissions_apply_cancel), new CancelCallback() {
				@Override
				public void onCancel() {
					// Leaving without the permissions closes the launch screen and never starts
					// MainActivity.
					finish();
				}
			});
			dialog.show();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Both flags must be set: a jump recorded while paused is carried out now, and isPaused is
		// cleared only after this check.
		if (jumpPending && isPaused) {
			startMainActivity();
		}
		isPaused = false;
	}

	/**
	 * Shows the ad as soon as it loads, unless it has already been shown, and ends the screen on
	 * load, completion, close or error; scheduleFinish's guards make the repeated calls harmless.
	 */
	private class RewardVideoCallback implements RewardVideoADListener {
		@Override
		public void onADLoad() {
			if (gdtRewardVideoAd != null && !gdtRewardVideoAd.hasShown()) {
				gdtRewardVideoAd.showAD();
			}
			scheduleFinish();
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
			scheduleFinish();
		}

		@Override
		public void onADClose() {
			scheduleFinish();
		}

		@Override
		public void onError(AdError adError) {
			scheduleFinish();
		}
	}

	/**
	 * Runs after the timeout: it reads the cached config response off the main thread and parses
	 * it into AdConfig. Errors are printed and the task still goes on to onPostExecute.
	 */
	private class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				CacheBean cache = CacheStore.getCache(ApiUrls.getConfigUrl());
				// When nothing is cached, nothing is parsed and AdConfig keeps its current state.
				if (cache != null) {
					JSONObject json = new JSONObject(cache.getData());
					AdConfig.getInstance().parseConfig(json);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Runs on the main thread: the SDK is initialized from whatever config is now present,
			// and the screen ends without showing an ad.
			AdConfig.getInstance().initAdSdk();
			scheduleFinish();
		}
	}
}
