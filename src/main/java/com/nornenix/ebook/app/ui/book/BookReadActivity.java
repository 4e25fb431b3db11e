/*
 * Runs the book reading screen. It loads the book on a background task, then passes the current
 * chapter and page to a PageFactory built over the RecyclerViewPager; in simulation mode that
 * factory also drives a PageView. Taps, flings and volume keys become page turns or menu toggles.
 * The fields currentChapterId, readPage and chapterProgress hold the read position that the page
 * factory, chapter drawer, bookmarks, speech and auto reading all use. Sizes are measured once the
 * content view is attached, less the banner height and status-bar offset, and they set the page
 * size and tap zones. onEventCallback applies theme, font, source, page-turn and banner changes
 * that other screens send over the event bus.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBannerHelper;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdController;
import com.nornenix.ebook.app.ad.AdLoader;
import com.nornenix.ebook.app.ad.AdPreloader;
import com.nornenix.ebook.app.ad.AdSwitchManager;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.NavtoappBook;
import com.nornenix.ebook.app.bean.NavtoappCategory;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.callback.CancelCallback;
import com.nornenix.ebook.app.listener.ChapterSelectListener;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.listener.OnDrawMoveListener;
import com.nornenix.ebook.app.listener.SizeChangedListener;
import com.nornenix.ebook.app.listener.SpeechListener;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.AppStateManager;
import com.nornenix.ebook.app.reader.BookNavigator;
import com.nornenix.ebook.app.reader.ChapterLoader;
import com.nornenix.ebook.app.reader.ScreenMetrics;
import com.nornenix.ebook.app.receiver.BatteryReceiver;
import com.nornenix.ebook.app.speech.SpeechManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.activity.ChangeSourceActivity;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.ui.fragment.NamedFragment;
import com.nornenix.ebook.app.ui.fragment.TitledFragment;
import com.nornenix.ebook.app.utils.AutoTimer;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.NetworkUtils;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.StatusBarHelper;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.BookTitleTextView;
import com.nornenix.ebook.app.widget.CacheDialog;
import com.nornenix.ebook.app.widget.ChapterTipPopup;
import com.nornenix.ebook.app.widget.InterceptTouchViewPager;
import com.nornenix.ebook.app.widget.ReadBookLayout;
import com.nornenix.ebook.app.widget.ScrollPaintView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;
import com.stub.StubApp;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.ui.view.ShowPopWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * Also serves as the page-change listener of the drawer's two-tab pager and as the drawer
 * listener. Both are registered in initDirsView and initReadViews.
 */
public class BookReadActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        DrawerLayout.DrawerListener {

    static {
        StubApp.interface11(3607);
    }

    /**
     * Root reading layout. Its size feeds viewWidth and viewHeight, its background carries the
     * theme colour, its padding carries the insets, and captureReadView snapshots it for
     * cover-style auto reading.
     */
    private ReadBookLayout llContent;

    /**
     * Usable page width in pixels. It is the content width, less the status-bar height in
     * landscape on a cutout screen. It is recomputed by the size listener and by LayoutSizeTask.
     */
    private int viewWidth;

    /**
     * Usable page height in pixels. It is the content height less adBarHeight while the banner
     * shows, and less statusBarOffset. Closing or hiding the banner adds adBarHeight back.
     */
    private int viewHeight;
    /**
     * 左右两侧点击响应区域
     */
    private float leftTouchZone;
    /**
     * 上下两端点击响应区域
     */
    private float topTouchZone;

    /**
     * 当前页码
     */
    private int readPage;
    /**
     * 是否是本地书籍
     */
    private boolean isLocalBook;

    /**
     * Start-side drawer with the chapter and bookmark lists. It is locked closed except while
     * open, so it is opened only from the menu button and can then be swiped shut.
     */
    private DrawerLayout drawerLayout;

    /**
     * Reading menu overlay. It also holds the auto-read, speech and settings panels and the
     * chapter list used by the chapter tips.
     */
    private BookReadMenuView menuView;
    private LinearLayout loadingLayout;
    private RecyclerViewPager bookPager;
    private BookTitleTextView chapterTitleView;
    private BookPageTextView pageTextView;
    /**
     * Created inside OpenBookTask on a background thread, so it stays null until that task has
     * run. exitReader, the cache button and the cache dialog read it.
     */
    private ShelfSelectionStore bookshelfDao;
    private ScrollPaintView scrollPaintView;
    private PageView pageView;
    /**
     * Created in initReadViews before openBook runs. Nearly all paging, chapter lookup, text
     * fetching and relayout goes through it.
     */
    private PageFactory pageFactory;
    /**
     * Floating chapter-name and progress popup. It is created on first use and reused after that.
     */
    private ChapterTipPopup tipPopup;
    /**
     * Created in initReadViews and handed to the menu. This class uses it for keep-screen-on
     * switching and refreshes it on focus and brightness changes.
     */
    private AutoTimer autoTimer;
    private AudioManager audioManager;
    /**
     * Fed by onPagerTouch with the pager's touches. Its listener is ReaderGestureListener.
     */
    private GestureDetector gestureDetector;
    private boolean autoReading; // 是否正在自动阅读

    /**
     * Maps audio-focus changes onto speech. A transient loss and a duck request both pause, a gain
     * resumes, and a permanent loss stops speech only while speaking. Because pauseSpeech and
     * resumeSpeech track audioFocused, repeated losses pause the engine once, and repeated gains
     * resume it once.
     */
    OnAudioFocusChangeListener audioFocusListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            try {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { // 暂停播放
                    pauseSpeech();
                } else if (isSpeaking && focusChange == AudioManager.AUDIOFOCUS_LOSS) { // 停止播放
                    stopSpeech();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {// 降低音量
                    pauseSpeech();
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {// 获得焦点
                    resumeSpeech();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 发送关闭阅读事件的时间戳
     */
    private long sessionStartTime;

    /**
     * 收到关闭阅读事件的时间戳
     */
    private long receivedSessionStartTime;

    /**
     * Page store for the book's chapters, shared with the page factory. It is cleared on a source
     * change, and cleared in onDestroy unless another reader's close event was received.
     */
    private ChapterDao chapterDao;
    private LinearLayout dirsLayout;
    private ImageView dirsActionImage;
    private InterceptTouchViewPager dirsPager;
    private TextView cateTab;
    private TextView bookmarkTab;
    private TitledFragment categoryFragment;
    private NamedFragment bookmarkFragment;
    private BatteryReceiver batteryReceiver;

    /**
     * Chapter being read. The page factory, bookmarks, speech text lookup, reports and the chapter
     * tips all key off it.
     */
    private String currentChapterId; // 当前章节ID
    /**
     * Progress text set by setReadProgress. It is saved with the shelf entry and put into the
     * feedback text.
     */
    private String chapterProgress;
    private Book book;
    private CollectBook collectBook;
    private TextView loadingMessage;

    /**
     * onSpeechProgress trims one leading character from it per callback. Retries, speed changes
     * and voice changes speak this trimmed text again.
     */
    private String ttsRemainingText; // TTS要读的剩余文字内容
    private boolean isSpeaking; // 是否点击了语音播放
    /**
     * Chunks of a long chapter queued as one batch. onSpeechFinish drops the head chunk and moves
     * on only after the list is empty. speakText clears and refills it.
     */
    private List<String> ttsTextChunks = new ArrayList<String>();

    /**
     * Last colour applied by applyReadTheme to llContent and the PageView.
     */
    private int backgroundColor; // 阅读背景颜色
    private boolean isNightMode; // 夜间模式状态
    private boolean isPortrait; // 是否是竖屏模式
    /**
     * 15 dp side padding of the page-number strip while the banner shows.
     */
    private int horizontalPadding = DisplayUtils.dp2px(15.0F);

    /**
     * Created lazily by initFullScreen and kept for later full-screen toggles.
     */
    private StatusBarHelper statusBarHelper;
    private TextView dirsTitleView;
    /**
     * Receives picks from the drawer's chapter and bookmark fragments. Each pick closes the drawer
     * and then runs the jump 150 ms later on the handler, after the close has started.
     */
    private ChapterSelectListener chapterListener = new ChapterSelectListener() {
        @Override
        public void onChapterSelected(final ChapterBean bean, final String progress) {
            closeDrawer(Gravity.START);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A chapter pick always starts that chapter at page 0. The tip shows the
                        // name and the progress string passed in by the list, then is dismissed
                        // after its 800 ms delay.
                        currentChapterId = bean.getOid();
                        // 设置当前阅读章节id
                        pageFactory.setChapter(getBookId(), currentChapterId);
                        // 重置一下当前阅读页码
                        readPage = 0;
                        // 设置跳转到当前阅读页码
                        pageFactory.loadPage(readPage);
                        String title = bean.getName();
                        // 显示章节提示
                        showChapterTip(title, progress);
                        dismissChapterTip();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 150);
        }

        @Override
        public void onBookmarkSelected(final String chapterId, final int position) {
            closeDrawer(Gravity.START);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A bookmark restores both the chapter and the saved page position. The
                        // tip progress is then rebuilt from the menu's chapter list.
                        currentChapterId = chapterId;
                        readPage = position;
                        pageFactory.setChapter(getBookId(), currentChapterId);
                        pageFactory.loadPage(readPage);
                        // 显示章节提示
                        showCurrentChapterTip();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 150);
        }
    };

    /**
     * Created on the main thread with the activity, so every runnable posted to it runs on the UI
     * thread. onDestroy removes all of them.
     */
    private Handler handler = new Handler();
    /**
     * Set by onAttachedToWindow and cleared by onDetachedFromWindow. measureLayout reads it to
     * decide how the size task is posted.
     */
    private boolean attached;

    /**
     * Computed only in updateInsets. It is taken off viewHeight and used as the top padding of the
     * reading layout and the drawer.
     */
    private int statusBarOffset; // 状态栏Padding偏移
    /**
     * Set by updateInsets when cutout mode is supported and enabled. In windowed mode it decides
     * whether the status-bar offset applies.
     */
    private boolean topInsetVisible; // 顶部Inset是否可见
    /**
     * Copied from the stored full-screen setting each time initFullScreen runs.
     */
    private boolean isFullScreen; // 当前是否全屏显示

    // 底部广告条Banner
    private View adView;
    /**
     * Loads the bottom banner into adView. It is destroyed and set to null when the banner is
     * closed, and later banner calls test it for null.
     */
    private AdLoader adManager;
    /**
     * True while the banner takes height from the page. Both size calculations subtract
     * adBarHeight only when it is set.
     */
    private boolean bannerShown;
    /**
     * Banner bar height, read from AdConfig once at construction.
     */
    private int adBarHeight = AdConfig.getInstance().getScreenHeight(); // 广告条高度
    /**
     * 30 dp page-number strip. While the banner shows, the strip's layout height becomes
     * adBarHeight plus this value.
     */
    private int pageStripHeight = DisplayUtils.dp2px(30.0F); // 底部页码区域高度

    /**
     * Kept so that onDestroy can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, Void> openTask;

    public BookReadActivity() {
    }

    /**
     * 显示悬浮章节名的进度View到TitleBar下
     *
     * @param chapterName
     * @param progress
     */
    private void showChapterTip(String chapterName, String progress) {
        // Built once and anchored under menuView only when not already showing, so repeated calls
        // just replace the text.
        if (tipPopup == null) {
            tipPopup = new ChapterTipPopup(this);
        }
        if (!tipPopup.isShowing()) {
            tipPopup.show(menuView);
        }
        tipPopup.setContent(chapterName, progress);
    }

    /**
     * 关闭浮窗
     */
    private void dismissChapterTip() {
        // Nothing is scheduled when the popup is not showing now. The check is repeated after the
        // 800 ms delay because the popup may have been dismissed in between.
        if (tipPopup != null && tipPopup.isShowing()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tipPopup != null && tipPopup.isShowing()) {
                        tipPopup.dismiss();
                    }
                }
            }, 800);
        }
    }

    /**
     * Re-runs the page size calculation when the reading layout really changes size, for example
     * after rotation or the status bar appearing.
     */
    private void initSizeListener() {
        llContent.setOnSizeChangedListener(new SizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                // This class sets ScreenMetrics.ignoreSizeChange on focus loss, on pause in
                // landscape, and before opening the end and change-source screens. It clears it
                // one second after focus returns, on back and on the immersion event.
                if (ScreenMetrics.ignoreSizeChange) {
                    return;
                }
                // Acts only when a side changes from one non-zero value to another, so the first
                // layout from 0 is left to measureLayout. For example, going from 1080x1920 to
                // 1080x1794 passes on the height test.
                if ((h != 0 && oldh != 0 && oldh != h) || (w != 0 && oldw != 0 && oldw != w)) {
                    try {
                        viewWidth = w;
                        viewHeight = h;
                        // 重新计算View 的宽高
                        if (bannerShown) {
                            // Same adjustments as LayoutSizeTask: banner height, then status-bar
                            // offset, then the cutout width in landscape.
                            viewHeight = viewHeight - adBarHeight;
                        }
                        viewHeight = viewHeight - statusBarOffset;
                        if (!isPortrait) {
                            viewWidth = viewWidth - (ScreenMetrics.hasCutout ? ScreenMetrics.statusBarHeight : 0);
                        }

                        // Here the tap zones use the raw new size, not the adjusted one. A width
                        // of 1080 gives leftTouchZone 360 and a height of 1920 gives topTouchZone
                        // 384, both by integer division.
                        leftTouchZone = w / 3;
                        topTouchZone = h / 5;
                        //计算View 的宽高
                        pageFactory.setViewSize(viewWidth, viewHeight);
                        // The factory re-paginates for the new size first, then updateInsets
                        // recomputes the padding. Finally the pager is scrolled back to its
                        // current position so the reader stays on the same page.
                        pageFactory.relayout();
                        updateInsets();

                        if (pageView != null) {
                            pageView.resetSize();
                        }
                        //回到当前位置
                        pageFactory.scrollToPosition(bookPager.getCurrentPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs in onCreate after applyReadTheme, when pageFactory and pageTextView already exist. The
     * stub is inflated only when AdConfig allows a bottom banner. With ad-free on it is inflated
     * but hidden, and the page strip falls back to 30 dp with no bottom padding.
     */
    private void initBannerAd() {
        bannerShown = AdConfig.getInstance().canShowBannerBottom();
        if (bannerShown) {
            adView = ((ViewStub) findViewById(R.id.read_banner_adview_layout)).inflate();
            if (AdSwitchManager.getInstance().isAdFree()) {
                bannerShown = false;
                adView.setVisibility(View.GONE);
                pageFactory.setBannerShowing(false);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp2px(30.0F));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                pageTextView.setLayoutParams(params);
                pageTextView.setPadding(DisplayUtils.dp2px(15.0F), 0, DisplayUtils.dp2px(15.0F), 0);
            } else {
                adView.setVisibility(View.VISIBLE);
                pageFactory.setBannerShowing(true);
                // With the banner, the page-number strip spans banner plus strip, and its bottom
                // padding equals the banner height so its content stays in the top
                // pageStripHeight.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adBarHeight + pageStripHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                pageTextView.setLayoutParams(params);
                pageTextView.setPadding(horizontalPadding, 0, horizontalPadding, adBarHeight);
            }
            // The loader is created once and asked to load in both branches above. Load errors are
            // only logged. Close events come back through bannerListener.
            if (adManager == null) {
                adManager = new AdLoader();
            }
            try {
                adManager.loadBanner(this, adView, AdConfig.getInstance().getBannerBottom(), bannerListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 应用阅读主题（夜间、护眼或背景色）
     *
     * @return boolean
     */
    private boolean applyReadTheme() {
        // The menu theme updates first. Night mode wins over eye mode, and eye mode wins over the
        // stored background colour. The result is true for night mode and the four named stored
        // colours, and false for eye mode, the fallback colour and any error. Callers in this
        // class ignore it.
        menuView.updateTheme();
        try {
            // 设置夜间模式
            if (BookShelfManager.getInstance().isNightMode()) {
                ThemeManager.getInstance().setMode(ThemeManager.Mode.night);
                backgroundColor = Color.parseColor("#333333");
                llContent.setBackgroundColor(backgroundColor);
                if (pageView != null) {
                    pageView.setBgColor(backgroundColor);
                }
                // isNightMode is set true in night and eye modes, false for the fallback colour,
                // and left unchanged for the four named colours. applyDirsTheme reads it.
                isNightMode = true;
                return true;
            }
            // 设置护眼模式
            if (BookShelfManager.getInstance().isEyeMode()) {
                ThemeManager.getInstance().setTextColor(Color.parseColor("#111111"));
                backgroundColor = Color.parseColor("#00793F");
                llContent.setBackgroundColor(backgroundColor);
                if (pageView != null) {
                    pageView.setBgColor(backgroundColor);
                }
                isNightMode = true;
                return false;
            }
            ThemeManager.getInstance().setMode(ThemeManager.Mode.normal);
            String bgColor = BookShelfManager.getInstance().getBackgroundColor();
            // A stored #000000 is mapped to #E8D8B7 before matching. A null stored value throws
            // here and ends in the catch, which returns false.
            if (bgColor.equals("#000000")) {
                bgColor = "#E8D8B7";
            }
            if ("#1D1D1D".equals(bgColor)) {
                ThemeManager.getInstance().setTextColor(Color.parseColor("#A1A1A1"));
                backgroundColor = Color.parseColor("#1D1D1D");
                llContent.setBackgroundColor(backgroundColor);
                if (pageView != null) {
                    pageView.setBgColor(backgroundColor);
                }
                return true;
            } else if ("#333333".equals(bgColor)) {
                ThemeManager.getInstance().setTextColor(Color.parseColor("#888888"));
                backgroundColor = Color.parseColor("#333333");
                llContent.setBackgroundColor(backgroundColor);
                if (pageView != null) {
                    pageView.setBgColor(backgroundColor);
                }
                return true;
            } else if ("#00793F".equals(bgColor)) {
                ThemeManager.getInstance().setTextColor(Color.parseColor("#111111"));
                backgroundColor = Color.parseColor("#00793F");
                llContent.setBackgroundColor(backgroundColor);
                if (pageView != null) {
                    pageView.setBgColor(backgroundColor);
                }
                return true;
            } else if ("#00794F".equals(bgColor)) {
                ThemeManager.getInstance().setTextColor(Color.parseColor("#333301"));
                backgroundColor = Color.parseColor("#00794F");
                llContent.setBackgroundColor(backgroundColor);
                if (pageView != null) {
                    pageView.setBgColor(backgroundColor);
                }
                return true;
            } else {
                // Any other colour gets the text colour 0xFF414141 and is parsed directly. A
                // string Color.parseColor cannot read throws IllegalArgumentException, which the
                // catch below turns into false.
                ThemeManager.getInstance().setTextColor(0xFF414141);
                backgroundColor = Color.parseColor(bgColor);
                llContent.setBackgroundColor(backgroundColor);
                if (pageView != null) {
                    pageView.setBgColor(backgroundColor);
                }
                isNightMode = false;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the same padding as the reading layout: statusBarOffset on top, plus the status-bar
     * height on the left in landscape on a cutout screen. It does nothing until initDirsView has
     * built the drawer.
     */
    private void updateDirsPadding() {
        if (dirsLayout != null) {
            if (isPortrait) {
                dirsLayout.setPadding(0, statusBarOffset, 0, 0);
            } else {
                dirsLayout.setPadding(ScreenMetrics.hasCutout ? ScreenMetrics.statusBarHeight : 0, statusBarOffset, 0, 0);
            }
        }
    }

    private void openBook() {
        // Runs on the shared thread pool rather than the serial AsyncTask executor, and keeps the
        // task in openTask for cancellation.
        openTask = new OpenBookTask();
        openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 检查是否需要弹出跳转应用的弹窗
     */
    private void checkNavToApp() {
        // Called at the end of OpenBookTask.doInBackground. A rule matched on the book wins over
        // one matched on its category, and nothing is shown while the AdConfig flag is off.
        if (AdConfig.getInstance().isToAppFlag()) {
            String bookName = book.getName();
            String cateName = book.getCategoryTitle();
            NavtoappBook navBook = AdConfig.getInstance().findNavtoappBook(getBookId(), bookName);
            if (navBook != null) {
                showNavToApp(navBook, null);
            } else {
                NavtoappCategory navCate = AdConfig.getInstance().findNavtoappCategory(getBookId(), cateName);
                if (navCate != null) {
                    showNavToApp(null, navCate);
                }
            }
        }
    }

    private void initReader() {
        // Called from OpenBookTask's background thread once the chapter and page are known. The
        // factory is pointed at the chapter and opens readPage, measureLayout schedules the size
        // task, and the ad setup is handed to post.
        menuView.setBook(book);
        pageFactory.setChapter(getBookId(), currentChapterId);
        pageFactory.openPage(readPage);
        measureLayout(true);

        post(new Runnable() {
            @Override
            public void run() {
                AdController.getInstance().init(BookReadActivity.this);
                AdPreloader.getInstance().preload();
                AdBannerHelper.getInstance().preloadAdConfig();
            }
        });
    }

    private void initPageView() {
        // Inflates the simulation view once from its stub and links it with the page factory in
        // both directions. Later calls do nothing, so callers invoke it whenever simulation mode
        // may be on.
        if (pageView == null) {
            pageView = (PageView) ((ViewStub) findViewById(R.id.read_pv_page)).inflate();
            pageView.resetSize();
            pageFactory.setPageView(pageView);
            pageView.setPageFactory(pageFactory);
            applyPageViewColor();
            // 低于5.0使用软件绘制
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                pageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            pageView.setTouchListener(new PageView.PageTouchListener() {
                @Override
                public boolean canTurnPrevious() {
                    return true;
                }

                @Override
                public boolean canTurnNext() {
                    return true;
                }

                @Override
                public void onCenterClick() {
                    toggleReadMenu();
                }

                @Override
                public boolean interceptTouch() {
                    // Touches pass through while a turn animation runs. Otherwise a showing menu
                    // is hidden and the touch still passes. Touches are swallowed only while the
                    // factory reports it is not ready.
                    if (!pageView.isAnimating()) {
                        if (menuView.isMenuShowing()) {
                            menuView.hideMenu();
                            return false;
                        } else if (pageFactory.isReady()) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onTurnCancel() {
                }
            });

            pageView.setOnDrawMoveListener(new OnDrawMoveListener() {
                @Override
                public void onDrawMove(boolean isShowing) {
                    // Forwards whether the dragged page is showing to both ad helpers.
                    AdBannerHelper.getInstance().setDrawMoveEnabled(isShowing);
                    AdController.getInstance().onDrawMove(isShowing);
                }
            });
        }
    }

    private void applyPageViewColor() {
        // Uses the same colour choice as applyReadTheme but touches only the PageView, with no
        // text colour and no llContent change. It is called right after the view is inflated, and
        // errors are only logged.
        try {
            if (BookShelfManager.getInstance().isNightMode()) {
                int bgColor = Color.parseColor("#333333");
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
                return;
            }
            if (BookShelfManager.getInstance().isEyeMode()) {
                int bgColor = Color.parseColor("#00793F");
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
                return;
            }

            String color = BookShelfManager.getInstance().getBackgroundColor();
            if ("#1D1D1D".equals(color)) {
                int bgColor = Color.parseColor("#1D1D1D");
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
            } else if ("#333333".equals(color)) {
                int bgColor = Color.parseColor("#333333");
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
            } else if ("#00793F".equals(color)) {
                int bgColor = Color.parseColor("#00793F");
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
            } else if ("#00794F".equals(color)) {
                int bgColor = Color.parseColor("#00794F");
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
            } else {
                int bgColor = Color.parseColor(color);
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化View显示参数
     */
    private void updateInsets() {
        // Runs under the activity lock. The branches reduce to this: in full screen the offset is
        // the status-bar height only on a portrait cutout screen, otherwise 0. Windowed, it is the
        // height only when cutout mode is supported and enabled. For example, windowed with cutout
        // enabled and a 72 px bar gives 72.
        synchronized (this) {
            topInsetVisible = false;
            statusBarOffset = 0;
            if (ScreenMetrics.isCutoutSupported()) {
                if (ScreenMetrics.isCutoutEnabled()) {
                    topInsetVisible = true;
                }
                if (ScreenMetrics.isCutoutEnabled() && !isFullScreen) {
                    statusBarOffset = ScreenMetrics.statusBarHeight;
                } else {
                    statusBarOffset = 0;
                }
            }
            if (isFullScreen) {
                if (ScreenMetrics.hasCutout && isPortrait) {
                    statusBarOffset = ScreenMetrics.statusBarHeight;
                } else {
                    statusBarOffset = 0;
                }
            } else if (topInsetVisible) {
                statusBarOffset = ScreenMetrics.statusBarHeight;
            }

            // In landscape on a cutout screen a left inset equal to the status-bar height is
            // added. This matches the width the size calculations take off.
            if (llContent != null) {
                if (isPortrait) {
                    llContent.setPadding(0, statusBarOffset, 0, 0);
                } else {
                    llContent.setPadding(ScreenMetrics.hasCutout ? ScreenMetrics.statusBarHeight : 0, statusBarOffset, 0, 0);
                }
            }
            //侧边栏
            updateDirsPadding();
            // 顶部和底部填充
            if (pageFactory != null) {
                // The factory receives the orientation and the same offset so its own paging uses
                // matching padding.
                pageFactory.setOrientation(isPortrait, statusBarOffset);
            }

            // 设置菜单顶部padding
            menuView.setTopPadding(isFullScreen ? ScreenMetrics.statusBarHeight : statusBarOffset);

        }
    }


    private void cancelScreenTimers() {
        // Both runnables go, the pending time-out included, so each reset counts from now.
        handler.removeCallbacks(enableRunnable);
        handler.removeCallbacks(disableRunnable);
    }

    /**
     * Posted rather than called directly, so cancelScreenTimers can drop a pending run.
     */
    private Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
            autoTimer.setKeepScreenOn(true);
        }
    };

    /**
     * Also posted with a delay as the keep-screen-on time-out by resetScreenTimer.
     */
    private Runnable disableRunnable = new Runnable() {
        @Override
        public void run() {
            autoTimer.setKeepScreenOn(false);
        }
    };

    /**
     * 重置屏幕常亮计时
     */
    private void resetScreenTimer() {
        // Maps the stored mode to a keep-on time. 0 turns it off at once, 1 is 180000 ms, 2 is
        // 300000 ms, 3 is 600000 ms, and 4 keeps it on with no time-out. Any other value leaves
        // remainTime at 0, so screen-on is enabled and then disabled in the same pass.
        try {
            cancelScreenTimers();
            long remainTime = 0;
            //获取设置中的常亮时长
            int timeout = BookShelfManager.getInstance().getScreenCloseMode();
            if (timeout == 0) { // 不保持常亮
                handler.post(disableRunnable);
                return;
            }
            if (timeout == 1) { // 3分钟
                remainTime = 3 * 60 * 1000;
            } else if (timeout == 2) { // 5分钟
                remainTime = 5 * 60 * 1000;
            } else if (timeout == 3) { // 10分钟
                remainTime = 10 * 60 * 1000;
            } else if (timeout == 4) { // 永不息屏
                handler.post(enableRunnable);
                return;
            }
            // 开始常亮
            handler.post(enableRunnable);
            // 超时后取消常亮
            handler.postDelayed(disableRunnable, remainTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Page type saved by startAutoRead before it switches to type 0 or 1, with -1 meaning nothing
     * is saved. A second start keeps the first saved value. stopAutoRead restores it and resets it
     * to -1.
     */
    private int savedReadMode = -1;

    /**
     * Requests lasting music-stream focus for speech, fetching the manager once. Later focus
     * changes arrive through audioFocusListener.
     */
    private void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        }
    }

    /**
     * Gives up the focus held for audioFocusListener. It does nothing if focus was never
     * requested.
     */
    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Starts true and is reset to true by stopSpeech. pauseSpeech clears it and resumeSpeech sets
     * it, so each reaches the engine only on a real change.
     */
    private boolean audioFocused = true;

    private void pauseSpeech() {
        if (isSpeaking && audioFocused) {
            SpeechManager.getInstance().pause();
        }
        audioFocused = false;
    }

    private void resumeSpeech() {
        if (isSpeaking && !audioFocused) {
            SpeechManager.getInstance().resume();
        }
        audioFocused = true;
    }

    private void startScrollPaint() {
        // Starts cover-style auto reading. The menus close, and the overlay is hidden, stopped and
        // reset so a restart begins from its start. In simulation mode the pager is synced to its
        // position and PageView hidden before the overlay takes over.
        hideReadMenu();
        menuView.hideAutoReadMenu();
        scrollPaintView.setVisibility(View.GONE);
        scrollPaintView.stopScroll();
        scrollPaintView.resetScroll();
        if (BookShelfManager.getInstance().isSimulationMode()) {
            pageFactory.scrollToPosition(bookPager.getCurrentPosition());
            if (pageView != null) {
                pageView.setVisibility(View.GONE);
            }
        }

        autoReading = true;
        // Type 0 gives the overlay a snapshot of the current layout, shows and starts it, then
        // turns the factory to the next page. Other types only show and start the overlay.
        if (BookShelfManager.getInstance().getAutoReadType() == 0) {
            scrollPaintView.setImage(captureReadView());
            scrollPaintView.setVisibility(View.VISIBLE);
            scrollPaintView.startScroll();
            pageFactory.nextPage();
        } else {
            scrollPaintView.setVisibility(View.VISIBLE);
            scrollPaintView.startScroll();
        }
        // Screen-on is forced for the whole run, and the ad controller is told that auto reading
        // is active.
        autoTimer.setKeepScreenOn(true);
        AdController.getInstance().setAutoReading(true);
    }

    /**
     * 关闭自动阅读
     */
    private void stopAutoRead() {
        // Order matters: flags, menu, overlay and screen-on are reset first, then any page type
        // changed by auto reading is restored.
        autoReading = false;
        AdController.getInstance().setAutoReading(false);
        menuView.hideAutoReadMenu();
        scrollPaintView.setVisibility(View.GONE);
        scrollPaintView.stopScroll();
        scrollPaintView.resetScroll();
        autoTimer.setKeepScreenOn(false);

        boolean useSmooth = false;
        // When auto reading switched the page type, the stored type is put back and applied. The
        // pager and PageView are made invisible and the page reloads with the restoring flag set.
        // useSmooth then skips showPages, so both views stay invisible here.
        if (savedReadMode != -1) {
            // 恢复阅读模式
            BookShelfManager.getInstance().setPageType(savedReadMode);
            savedReadMode = -1;

            applyPageType();
            if (bookPager != null) {
                bookPager.setVisibility(View.INVISIBLE);
            }
            if (pageView != null) {
                pageView.setVisibility(View.INVISIBLE);
            }
            pageFactory.setRestoring(true);
            pageFactory.loadPage(readPage);
            useSmooth = true;
        }
        if (BookShelfManager.getInstance().isSimulationMode()) {
            pageFactory.scrollToPosition(bookPager.getCurrentPosition());
        }
        // The smooth scrolling enabled by startAutoRead is switched off in every case.
        bookPager.setUpSmoothScroll(false);
        if (!useSmooth) {
            showPages();
        }
    }

    /**
     * 自动滚屏
     */
    private ScrollPaintView.ScrollPaintListener scrollListener = new ScrollPaintView.ScrollPaintListener() {
        @Override
        public void onStateChanged(boolean auto) {
            // Ignored unless auto reading. A stop hides the auto-read menu. A start shows the menu
            // if it is hidden; if it is already showing, the menu is hidden and scrolling resumes.
            if (!autoReading) {
                return;
            }
            if (!auto) {
                menuView.hideAutoReadMenu();
            } else {
                if (!menuView.isAutoReadMenuShowing()) {
                    menuView.showAutoReadMenu();
                } else {
                    menuView.hideAutoReadMenu();
                    scrollPaintView.startScroll();
                }
            }
        }

        @Override
        public void onScrollComplete() {
            // Runs at the end of each scroll pass. If auto reading was turned off in the meantime,
            // the overlay is stopped and nothing else happens.
            if (!autoReading) {
                scrollPaintView.stopScroll();
                return;
            }
            // Stops with a toast on the last page of the last chapter.
            if (isLastPage(true)) { // 已经是最后一章
                ToastUtils.show(R.string.book_auto_read_stop_last_page_txt);
                stopAutoRead();
                return;
            }
            try {
                // The next pager item must exist and have loadable text, or auto reading stops
                // with a toast. An exception during this check is only logged, and the pass
                // continues.
                BookChapter bookChapter = pageFactory.getChapterAt(bookPager.getCurrentPosition() + 1);
                if (bookChapter == null) {
                    ToastUtils.show(R.string.book_auto_read_failed_stop_txt);
                    stopAutoRead();
                    return;
                }
                String chapterText = pageFactory.getChapterText(bookChapter.getChapterId(), bookChapter.getReadPage());
                if (TextUtils.isEmpty(chapterText) || PageFactory.LOAD_FAILED.equals(chapterText)) {
                    ToastUtils.show(R.string.book_auto_read_failed_stop_txt);
                    stopAutoRead();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Type 0 repeats startScrollPaint's steps: hide, re-snapshot, reset, show and restart
            // the overlay, then turn the page. Other types scroll the pager one page with smooth
            // scrolling and restart the overlay.
            if (BookShelfManager.getInstance().getAutoReadType() == 0) {
                // 继续滚屏
                scrollPaintView.setVisibility(View.INVISIBLE);
                scrollPaintView.setImage(captureReadView());
                scrollPaintView.resetScroll();
                scrollPaintView.setVisibility(View.VISIBLE);
                scrollPaintView.startScroll();
                pageFactory.nextPage();
            } else {
                pageFactory.scrollNextPage(true);
                scrollPaintView.resetScroll();
                scrollPaintView.startScroll();
            }
        }
    };

    /**
     * 截取阅读页面图像
     */
    private Bitmap captureReadView() {
        // Bitmap of the whole reading layout, made by NetworkUtils.captureView. Used as the
        // overlay image for type 0.
        return NetworkUtils.captureView(llContent);
    }

    /**
     * loading布局是否显示
     *
     * @return
     */
    private boolean isLoadingShowing() {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private void showCurrentChapterTip() {
        // Progress is the 1-based position over the chapter count, so position 4 of 120 shows
        // 5/120. Nothing shows when the book has no stored chapter list or the current id is not
        // found.
        if (BookShelfManager.getInstance().hasChapters(getBookId())) {
            ChapterBean bean = menuView.findChapter(currentChapterId);
            if (bean != null) {
                int position = bean.getPosition();
                String name = bean.getName();
                String progress = (position + 1) + "/" + menuView.getChapterCount();
                showChapterTip(name, progress);
                dismissChapterTip();
            }
        }
    }

    /**
     * Speech engine callbacks. onSpeechFinish and onInit synchronize on this listener, and page
     * changes from onSpeechFinish are moved onto the UI thread.
     */
    private SpeechListener speechListener = new SpeechListener() {
        @Override
        public void onSpeechStart() {
            // Speech actually started, so the loading layout shown by startSpeaking or
            // switchSpeaker is hidden.
            hideLoadingLayout();
        }

        @Override
        public void onSpeechFinish() {
            // Called once per finished utterance, and it resets the error count. With chunks
            // queued, the head chunk is removed and nothing else happens until the last chunk
            // ends. For example, with three chunks the first two finishes only shrink the list,
            // and the third empties it and turns the page, or stops on the last page.
            synchronized (this) {
                retryCount = 0;
                if (ttsTextChunks.size() > 0) {
                    ttsTextChunks.remove(0);
                    if (ttsTextChunks.size() > 0) {
                        return;
                    }
                }
                if (isSpeaking) {
                    if (isLastPage(true)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopSpeech();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageFactory.nextPage();
                            }
                        });
                    }
                } else {
                    // Speech was switched off while an utterance was running, so the engine is
                    // stopped.
                    SpeechManager.getInstance().stop();
                }
            }
        }

        @Override
        public void onInit(boolean success, boolean needConfirm) {
            // If the activity was destroyed during init, only the menu's speech state is reset.
            // Nothing starts while auto reading. A failed init shows a toast, and needConfirm asks
            // the user through a tip dialog before speaking.
            synchronized (this) {
                if (destroyed) {
                    menuView.resetSpeechState();
                } else {
                    if (!autoReading) {
                        if (success) {
                            if (needConfirm) {
                                String msg = ResourceUtils.getString(R.string.book_recode_start_voice_txt);
                                showTipDialog(BookReadActivity.this, msg, new ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        startSpeaking();
                                    }
                                }, null, false);
                            } else {
                                startSpeaking();
                            }

                        } else {
                            ToastUtils.show(R.string.book_recode_tts_init_failed_txt);
                        }
                    }
                }
            }
        }

        private void startSpeaking() {
            // Marks the factory as speaking and redraws. In page type 1 it scrolls to the read
            // position; in simulation mode it hides PageView. It then speaks the text for the
            // current chapter and page and takes audio focus. The loading layout shown at the
            // start is hidden at the end and again by onSpeechStart.
            showLoadingLayout();
            pageFactory.setSpeaking(true);
            pageFactory.notifyChanged();
            if (BookShelfManager.getInstance().getPageType() == 1) {
                pageFactory.scrollToReadPosition();
            } else if (BookShelfManager.getInstance().isSimulationMode()) {
                if (pageView != null) {
                    pageView.setVisibility(View.INVISIBLE);
                }
            }
            hideReadMenu();
            String chapterText = pageFactory.getChapterText(currentChapterId, readPage);
            speakText(chapterText);
            requestAudioFocus();
            hideLoadingLayout();
        }

        // Counts consecutive errors and is reset by each finished utterance. The first and second
        // errors re-speak the remaining text; the third and later are ignored.
        private int retryCount = 0;

        @Override
        public void onSpeechError() {
            retryCount++;
            if (retryCount >= 3) {
                return;
            }
            if (!TextUtils.isEmpty(ttsRemainingText)) {
                SpeechManager.getInstance().stop();
                speakText(ttsRemainingText);
            }
        }

        @Override
        public void onSpeechProgress(String id, int code) {
            // Drops one leading character per progress callback. A null remaining text throws, and
            // the exception is only logged.
            try {
                if (ttsRemainingText.length() > 0) {
                    ttsRemainingText = ttsRemainingText.substring(1, ttsRemainingText.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    private void stopSpeech() {
        // Stops and releases the engine, clears the menu and factory speech state, gives up focus
        // and resets audioFocused. In simulation mode the pager is synced and PageView hidden on
        // the next handler pass, then PageView is shown again 200 ms later.
        SpeechManager.getInstance().stop();
        SpeechManager.getInstance().release();
        isSpeaking = false;
        menuView.hideSpeechMenu();
        menuView.resetSpeechState();
        pageFactory.setSpeaking(false);
        abandonAudioFocus();
        audioFocused = true;
        if (BookShelfManager.getInstance().isSimulationMode()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pageFactory.scrollToPosition(bookPager.getCurrentPosition());
                    if (pageView != null) {
                        pageView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            if (pageView != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageView.setVisibility(View.VISIBLE);
                    }
                }, 200);
            }
        }
    }

    private void postCloseEvent() {
        // Stamps this reader with the current time and broadcasts the stamp. onEventCallback makes
        // any reader that receives a stamp differing from its own finish. The received value also
        // decides in onDestroy whether the chapter store is cleared.
        sessionStartTime = System.currentTimeMillis();
        EventMessage<Object> message = new EventMessage<Object>();
        message.setKey("random_close_read_key");
        message.setData(Long.valueOf(sessionStartTime));
        org.greenrobot.eventbus.EventBus.getDefault().post(message);
    }

    private void handleBackKey() {
        // Back is consumed step by step in this order: leave bookmark editing, close the drawer,
        // hide the speech menu or stop speech, stop auto reading, hide the menu. Only when none
        // applies, or after an exception, does exitReader run.
        try {
            if (bookmarkFragment != null && bookmarkFragment.isEditing()) {
                bookmarkFragment.exitEdit();
                return;
            }
            if (drawerLayout != null) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    closeDrawer(Gravity.START);
                    return;
                }
            }
            if (isSpeaking) {
                if (menuView.isSpeechMenuShowing()) {
                    menuView.hideSpeechMenu();
                } else {
                    stopSpeech();
                    ToastUtils.show(R.string.book_voice_is_exit_txt);
                }
                return;
            }
            if (autoReading) {
                stopAutoRead();
                ToastUtils.show(R.string.book_auto_read_is_exit_txt);
                return;
            }
            // With cutout mode on, only the settings panel holds back the exit; otherwise any
            // showing menu is hidden first.
            if (ScreenMetrics.isCutoutSupported() && ScreenMetrics.isCutoutEnabled()) {
                if (menuView.isSettingShowing()) {
                    hideReadMenu();
                    return;
                }
            } else {
                if (menuView.isMenuShowing()) {
                    hideReadMenu();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exitReader();
    }

    /**
     * 退出阅读器
     */
    private void exitReader() {
        // If the book is not on the shelf, a dialog offers to add it. Both answers then leave,
        // except that a full shelf on confirm keeps the reader open. For a shelved book, an open
        // settings panel is closed instead of leaving.
        try {
            CollectBook collectBook = bookshelfDao.getCollectBook(getBookId());
            // 如果没有收藏，提醒用户收藏
            if (collectBook == null) {
                final String txt = ResourceUtils.getString(R.string.txt_is_add_bookshlef_txt);
                showTipDialog(this, txt, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (bookshelfDao.isShelfFull(BookReadActivity.this, true)) {
                            return;
                        }
                        try {
                            if (book != null) {
                                // Saves the book with the current chapter, progress and page, and
                                // marks the shelf as changed for other screens.
                                bookshelfDao.addToShelf(BookReadActivity.this, book, currentChapterId, chapterProgress, readPage, true);
                                ResourceUtils.setBookshelfChanged(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onBackPressed();
                    }
                }, new CancelCallback() {
                    @Override
                    public void onCancel() {
                        onBackPressed();
                    }
                }, true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (menuView.isSettingShowing()) {
            menuView.hideSetting();
        } else {
            onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Auto reading keeps its own screen-on setting, so timers are left alone. Otherwise a
        // finger down cancels the keep-screen-on timers and lifting it restarts them, so the
        // time-out counts from the last touch.
        if (autoReading) {
            return super.dispatchTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancelScreenTimers();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            resetScreenTimer();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The overlay exists only after initScrollPaintView, so this is meant for use once auto
     * reading has been started.
     */
    public void setScrollSpeed(int speed) {
        scrollPaintView.setScrollSpeed(speed);
    }

    /**
     * 显示跳转应用的弹窗
     *
     * @param navBook
     * @param navCate
     */
    private void showNavToApp(NavtoappBook navBook, NavtoappCategory navCate) {
        // A book rule wins over a category rule. The category name becomes the popup title in the
        // second case.
        if (navBook != null) {
            showNavPopup(navBook.getNavicon(), navBook.getLandingtype(), navBook.getTo(), navBook.getName());
        } else if (navCate != null) {
            showNavPopup(navCate.getNavicon(), navCate.getLandingtype(), navCate.getTo(), navCate.getCategory());
        }
    }

    private void showNavPopup(final String img, final String type, final String appurl, final String webtitle) {
        // Wraps the entry in a single BqAdView and shows it in a ShowPopWindow 300 ms later, with
        // the book id. Touching outside does not dismiss it, and errors are only logged.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    List<BqAdView> list = new ArrayList<>();
                    BqAdView adView = new BqAdView();
                    adView.setImgurl(img);
                    adView.setAdurl(appurl);
                    adView.setAdtitle(webtitle);
                    adView.setLandingtype(type);
                    list.add(adView);
                    ShowPopWindow popWindow = new ShowPopWindow(BookReadActivity.this, list, true, getBookId());
                    popWindow.setCanceledOnTouchOutside(false);
                    popWindow.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);
    }


    public void setSpeechSpeed(int index) {
        // The engine is stopped, given the new speed index, and restarted on the remaining text so
        // speech resumes near where it was. It does nothing when no text remains.
        if (!TextUtils.isEmpty(ttsRemainingText)) {
            SpeechManager.getInstance().stop();
            SpeechManager.getInstance().setSpeed(index);
            speakText(ttsRemainingText);
        }
    }


    private void toggleReadMenu() {
        if (menuView.isMenuShowing()) {
            hideReadMenu();
        } else {
            showReadMenu();
        }
    }

    private void showReadMenu() {
        // The chapter list is loaded into the menu, positioned at the current chapter, only when
        // the book has stored chapters.
        menuView.showMenu();
        if (BookShelfManager.getInstance().hasChapters(getBookId())) {
            menuView.loadChapters(getBookId(), currentChapterId);
        }
    }

    private void hideReadMenu() {
        if (menuView.isMenuShowing()) {
            menuView.hideMenu();
        }
    }

    private boolean isMenuArea(int x, int y) {
        // The centre box lies strictly between a third from each side and a fifth from the top and
        // bottom. With viewWidth 1080 and viewHeight 1794 the zones are 360 and 358, so x from 361
        // to 719 and y from 359 to 1435 count as centre.
        if (x > leftTouchZone && x < viewWidth - leftTouchZone && y > topTouchZone && y < viewHeight - topTouchZone) {
            return true;
        }
        return false;
    }

    private boolean onSingleTap(MotionEvent event) {
        // Always returns false. Order: a showing menu closes, a centre tap toggles the menu, and
        // the full-screen-click option turns forward anywhere else. Otherwise the bands below
        // decide. Exceptions are only logged.
        try {
            if (menuView.isMenuShowing()) {
                // 菜单显示时直接隐藏
                toggleReadMenu();
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            if (isMenuArea((int) x, (int) y)) {
                toggleReadMenu();
                return false;
            }
            if (BookShelfManager.getInstance().isFullscreenClickNext()) {
                pageFactory.nextPage();
                return false;
            }
            // The top band turns back except in its right corner, and the bottom band turns
            // forward except in its left corner. On 1080x1794 a tap at (900, 100) turns forward
            // and one at (500, 100) turns back.
            if (x < leftTouchZone && y < topTouchZone) { //左上角
                pageFactory.previousPage();
            } else if (x > (viewWidth - leftTouchZone) && y < topTouchZone) { //右上角
                pageFactory.nextPage();
            } else if (y < topTouchZone) {
                pageFactory.previousPage();
            } else if (x < leftTouchZone && y > (viewHeight - topTouchZone)) {//左下角
                pageFactory.previousPage();
            } else if (x > (viewWidth - leftTouchZone) && y > (viewHeight - topTouchZone)) {//右下角
                pageFactory.nextPage();
            } else if (y > (viewHeight - topTouchZone)) {
                pageFactory.nextPage();
            } else {
                // In the middle band isPreviousArea reduces to whether x is inside the left third.
                if (isPreviousArea(x, y)) {
                    pageFactory.previousPage();
                } else {
                    pageFactory.nextPage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The top and bottom bands split at half the width, and the middle band splits at the left
     * third. viewWidth / 2 is integer division, so 1080 gives 540.
     */
    public boolean isPreviousArea(float x, float y) {
        if (y < topTouchZone) {//最上方
            if (x < (viewWidth / 2)) {//左半区
                return true;
            }
        } else if (y > viewHeight - topTouchZone) {//最下方
            if (x < (viewWidth / 2)) {//左半区
                return true;
            }
        } else if (x < leftTouchZone) {//中间区域
            return true;
        }
        return false;
    }

    /**
     * 手势动作
     */
    private class ReaderGestureListener extends SimpleOnGestureListener {
        /**
         * System touch slop in pixels. onFling uses it both as a minimum distance and as a minimum
         * speed.
         */
        private int touchSlop;

        public ReaderGestureListener() {
            touchSlop = ViewConfiguration.get(BookReadActivity.this)
                    .getScaledTouchSlop();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returns false; taps still reach onSingleTapUp.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return onSingleTap(event);
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Only the end of the book is acted on here. A left fling in horizontal mode, or an
            // upward fling in vertical mode, on the last page opens the end screen. Every path
            // returns false and leaves the motion to the pager.
            if (e1 == null || e2 == null) {
                return false;
            }
            try {
                if (menuView.isMenuShowing()) { //菜单显示时
                    toggleReadMenu();
                    return false;
                }
                if (bookPager.getViewPagerType() == RecyclerViewPager.ScrollType.horizontal) { // 水平滑动
                    if (e1.getX() - e2.getX() > touchSlop && Math.abs(velocityX) > touchSlop) {
                        // 向左手势
                        if (isLastPage(true)) { //已读到最后一页
                            openReadEnd();
                            return false;
                        }
                    } else if (e2.getX() - e1.getX() > touchSlop
                            && Math.abs(velocityX) > touchSlop) {
                        // 向右手势
                    }
                    return false;
                } else { // 垂直滑动
                    if (isLastPage(true)) { //已读到最后一页
                        if (e1.getY() - e2.getY() > touchSlop
                                && Math.abs(velocityY) > touchSlop) {
                            // 向上手势
                            openReadEnd();
                        }
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            // Any drag hides the menu and leaves scrolling to the pager.
            if (menuView.isMenuShowing()) {
                hideReadMenu();
            }
            return false;
        }


    }


    @Override
    protected void onEventCallback(EventMessage event) {
        // Dispatches event-bus messages by key, and keys not listed are ignored.
        String type = event.getKey();
        if ("backgorund_view_id".equals(type)) {
            // Uses the same steps as the eye and night buttons, except that the PageView refresh
            // runs only in simulation mode.
            applyReadTheme();
            applyDirsTheme(isNightMode);
            pageFactory.refreshTheme();
            if (BookShelfManager.getInstance().isSimulationMode()) {
                if (pageView != null) {
                    pageView.refreshTheme();
                }
            }
        } else if ("interval_view_action".equals(type)) {
            // Spacing and font changes are skipped while the current chapter is locked, which
            // keeps the old layout.
            if (!BookShelfManager.getInstance().isChapterLocked(getChapter(currentChapterId), false)) {
                ThemeManager.getInstance().refreshSpacing();
                pageFactory.relayout();
            }
        } else if ("refresh_read_font".equals(type)) {
            if (!BookShelfManager.getInstance().isChapterLocked(getChapter(currentChapterId), false)) {
                ReadFont font = (ReadFont) event.getData();
                ThemeManager.getInstance().setFontPath(font.getLocalPath());
                pageFactory.relayout();
            }
        } else if ("random_close_read_key".equals(type)) {
            // A stamp other than this reader's own comes from a reader created later, so this one
            // finishes.
            receivedSessionStartTime = (Long) event.getData();
            if (sessionStartTime != receivedSessionStartTime) {
                onBackPressed();
            }
        } else if ("refresh_time_action".equals(type)) {
            // On a clock tick, page type 0 redraws the time through the factory and type 1 redraws
            // the page strip. Other types do nothing.
            switch (BookShelfManager.getInstance().getPageType()) {
                case 0://滑动
                    pageFactory.refreshTime();
                    break;
                case 1://长篇阅读
                    pageTextView.postInvalidate();
                    break;
            }
        } else if ("refresh_bookmark_tablayout".equals(type)) {
            // Tab labels are re-read from the fragments after the bookmark list changes. The tabs
            // exist only after the drawer is first built.
            if (cateTab != null && categoryFragment != null) {
                cateTab.setText(categoryFragment.getTitle());
            }
            if (bookmarkTab != null && bookmarkFragment != null) {
                bookmarkTab.setText(bookmarkFragment.getTitle());
            }
        } else if ("BOOKREAD_IMMERSION_READ".equals(type)) {
            // The tip value shows the menu's immersion hint. The full value reapplies full screen
            // and, where supported, the cutout. Both then re-enable size changes, recompute insets
            // and re-measure.
            String immersionRead = (String) event.getData();
            if (EventNames.IMMERSION_READ_TIP.equals(immersionRead)) {
                //阅读页沉浸阅读提示
                menuView.setImmersionRead(BookReadActivity.this);
            } else if (EventNames.IMMERSION_READ_FULL.equals(immersionRead)) {
                initFullScreen();
                if (ScreenMetrics.isCutoutSupported()) {
                    ScreenMetrics.applyCutout(this);
                }
            }
            ScreenMetrics.ignoreSizeChange = false;
            updateInsets();
            measureLayout(true);
        } else if ("CHANGE_SOURCE_KEY".equals(type)) {
            // After a source change the book keeps the chosen source, the stored chapters are
            // dropped and the chapter reloads from its first page.
            BookShelfManager.getInstance().setBookSource(getBookId(), (String) event.getData());
            chapterDao.clear();
            readPage = 0;
            pageFactory.loadPage(readPage);
        } else if ("SWITCH_FOREGROUND_KEY".equals(type)) {
            // When the screen comes on and nothing is loading, the layout is re-measured only if
            // the factory holds pending content.
            boolean screenOn = (Boolean) event.getData();
            if (screenOn && !isLoadingShowing()) {
                //检查是否有缓存内容，如果有执行更新
                boolean ready = pageFactory.hasPendingContent();
                if (ready) {
                    measureLayout(true);
                }
            }
        } else if (EventNames.IMPORT_BOOK_PROGRESS.equals(type)) {
            // Import stages 1, 2 and 3 of a local book update the loading text. Other values, and
            // online books, are ignored.
            if (isLocalBook && loadingMessage != null) {
                String msgType = (String) event.getData();
                if ("1".equals(msgType)) {
                    loadingMessage.setText(getString(R.string.import_book_get_charset_txt));
                } else if ("2".equals(msgType)) {
                    loadingMessage.setText(getString(R.string.import_book_get_chapter_txt));
                } else if ("3".equals(msgType)) {
                    loadingMessage.setText(getString(R.string.progress_dialog_holdon));
                }
            }
        } else if (EventNames.PAGE_TURN_ACTION.equals(type)) {
            // The flag must be non-null. 1 and 2 set the turn direction and turn back or forward.
            // 3 is the centre action: a simulated turn in simulation mode, else a pager scroll.
            // Other values do nothing.
            Integer flag = (Integer) event.getData();
            switch (flag) {
                case 1: //上一页
                    pageFactory.setTurnBack(true);
                    pageFactory.turnPage(true);
                    break;
                case 2: //下一页
                    pageFactory.setTurnBack(false);
                    pageFactory.turnPage(false);
                    break;
                case 3: //中间点击
                    if (BookShelfManager.getInstance().isSimulationMode()) {
                        pageFactory.simulateNextPage();
                    } else {
                        pageFactory.scrollNextPage(true);
                    }
                    break;
            }
        } else if (EventNames.HIDE_BANNER_AD.equals(type)) {
            try {
                // Acts only when the banner is loaded and not already gone. Its height goes back
                // to the page with zones from the new size: a viewHeight of 1494 plus a 300 banner
                // gives 1794, and topTouchZone 358.
                if (adManager != null && adView != null && adView.getVisibility() != View.GONE) {
                    adView.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp2px(30.0F));
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    pageTextView.setLayoutParams(params);
                    pageTextView.setPadding(DisplayUtils.dp2px(15.0F), 0, DisplayUtils.dp2px(15.0F), 0);
                    pageFactory.setBannerShowing(false);
                    // The banner is hidden, so a later resize takes no banner height off.
                    bannerShown = false;
                    viewHeight = viewHeight + adBarHeight;
                    leftTouchZone = viewWidth / 3;
                    topTouchZone = viewHeight / 5;
                    // 广告条不显示，重新计算View 的宽高
                    pageFactory.setViewSize(viewWidth, viewHeight);
                    pageFactory.relayout();
                }
                if (pageFactory == null) {
                    return;
                }
                // The factory redraws whether or not the banner changed.
                pageFactory.notifyChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * Re-shows a hidden banner when not ad-free. The strip takes the banner height again, and
     * measureLayout recomputes sizes with bannerShown set. It does nothing once a close has
     * destroyed the loader.
     */
    public void showBanner() {
        try {
            if (adManager != null) {
                if (!AdSwitchManager.getInstance().isAdFree() && adView.getVisibility() != View.VISIBLE) {
                    adView.setVisibility(View.VISIBLE);
                    bannerShown = true;
                    pageFactory.setBannerShowing(true);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adBarHeight + pageStripHeight);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    pageTextView.setLayoutParams(params);
                    pageTextView.setPadding(horizontalPadding, 0, horizontalPadding, adBarHeight);
                    measureLayout(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 底部广告条回调，41 为关闭广告
     */
    private AdCallback bannerListener = new AdCallback() {
        @Override
        public void onAdEvent(int state) {
            switch (state) {
                case 41: // 关闭广告
                    // A close is remembered in AdConfig, the loader is destroyed and nulled, and
                    // the banner's height goes back to the page. bannerShown is then re-read from
                    // AdConfig rather than forced false.
                    AdConfig.getInstance().bannerBottomClosed = true;
                    adManager.destroy();
                    adManager = null;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp2px(30.0F));
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    pageTextView.setLayoutParams(params);
                    pageTextView.setPadding(DisplayUtils.dp2px(15.0F), 0, DisplayUtils.dp2px(15.0F), 0);
                    adView.setVisibility(View.GONE);
                    pageFactory.setBannerShowing(false);
                    bannerShown = AdConfig.getInstance().canShowBannerBottom();
                    viewHeight = viewHeight + adBarHeight;

                    leftTouchZone = viewWidth / 3;
                    topTouchZone = viewHeight / 5;
                    // 广告条不显示，重新计算View 的宽高
                    pageFactory.setViewSize(viewWidth, viewHeight);
                    pageFactory.relayout();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles every menu, drawer-header and loading-layout click. initReadViews sets its time-out
     * to 400.
     */
    private NoDoubleClickListener menuClickListener = new NoDoubleClickListener() {

        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.read_menu_reload_chapter: //刷新当前章节
                    // Local books cannot be reloaded from the network, so the button does nothing
                    // for them.
                    if (!isLocalBook) {
                        reloadChapter(currentChapterId);
                        hideReadMenu();
                    }
                    break;
                case R.id.book_read_menu_novel_list_bt://阅读目录
                    hideReadMenu();
                    // The drawer views are built on first use, 180 ms after the menu starts
                    // hiding.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initDirsView();
                            openDrawer(Gravity.START);
                        }
                    }, 180);
                    break;
                case R.id.read_menu_back://书架
                    exitReader();
                    break;
                case R.id.read_menu_comment_bt://读者点评
                    if (book != null) {
                        ResourceUtils.openComments(BookReadActivity.this, getBookId(), book.getName());
                    }
                    hideReadMenu();
                    break;
                case R.id.read_menu_eyeshield_bt://护眼模式
                case R.id.read_menu_day_night_switch_bt://夜间模式
                    // Eye and night buttons share this path. applyReadTheme reads the stored mode
                    // again, and the drawer, factory and PageView are recoloured.
                    applyReadTheme();
                    applyDirsTheme(isNightMode);
                    pageFactory.refreshTheme();
                    if (pageView != null) {
                        pageView.refreshTheme();
                    }
                    break;
                case R.id.read_menu_report_failed: //上报失败
                    if (!isLocalBook) {
                        // A chapter can be reported once, and a repeat only shows a toast.
                        if (BookShelfManager.getInstance().isFailureReported(getBookId(), currentChapterId)) {
                            ToastUtils.show(R.string.book_chapter_faild_back_in_txt);
                        } else {
                            BookNavigator.reportError(BookReadActivity.this, getBookId(), currentChapterId);
                            hideReadMenu();
                        }
                    }
                    break;
                case R.id.book_read_menu_last_chapter://上一章
                    pageFactory.previousChapter();
                    break;
                case R.id.book_read_menu_next_chapter://下一章
                    // isLastPage(false) only asks whether this is the last chapter, whatever the
                    // page.
                    if (isLastPage(false)) { // 已是最后一章的情况下, 跳到结尾页
                        openReadEnd();
                    } else {
                        pageFactory.nextChapter();
                    }
                    break;
                case R.id.read_menu_chang_source://换源
                    ChapterBean bean = getChapter(currentChapterId);
                    if (bean != null && book != null) {
                        if (!TextUtils.isEmpty(currentChapterId)) {
                            // 即将跳转换源页面
                            ScreenMetrics.ignoreSizeChange = true;
                            hideReadMenu();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(BookReadActivity.this, ChangeSourceActivity.class);
                                    intent.putExtra("bookId", getBookId());
                                    intent.putExtra("bookName", book.getName());
                                    intent.putExtra("author", book.getAuthor());
                                    intent.putExtra("chapterBean", getChapter(currentChapterId));
                                    startActivity(intent);
                                }
                            }, 200);
                        }
                    }
                    break;
                case R.id.book_read_menu_auto_read_bt://自动阅读
                    // startAutoRead may return early on the last page or empty text, but the
                    // menu's auto-read type and the pager's auto-page flag are still set.
                    startAutoRead();
                    menuView.setAutoReadType(BookShelfManager.getInstance().getAutoReadType());
                    if (bookPager != null) {
                        bookPager.setAutoPage(true);
                    }
                    break;
                case R.id.book_read_menu_read_aloud_bt://语音播放
                    // The speech engine is initialised only if access check 2 passes. Speaking
                    // begins later in speechListener.onInit.
                    if (AdFreeManager.getInstance().checkAccess(BookReadActivity.this, 2)) {
                        SpeechManager.getInstance().init(BookReadActivity.this, speechListener);
                    }
                    break;
                case R.id.book_read_menu_cache_bt://缓存
                    // Local books cannot be cached. A book not on the shelf needs free shelf space
                    // first, and the dialog is told to shelve it after a successful download.
                    if (isLocalBook) {
                        ToastUtils.show(R.string.tips_local_import_tips_txt);
                        return;
                    }
                    boolean addToShelf = bookshelfDao.getCollectBook(getBookId()) == null;
                    if (addToShelf) {
                        if (bookshelfDao.isShelfFull(BookReadActivity.this, false)) {
                            return;
                        }
                    }
                    showCacheDialog(addToShelf);
                    break;
                case R.id.book_read_menu_readaloud_men:
                    switchSpeaker("1");
                    break;
                case R.id.book_read_menu_readaloud_women:
                    switchSpeaker("0");
                    break;
                case R.id.book_read_menu_readaloud_men_xy:
                    switchSpeaker("3");
                    break;
                case R.id.book_read_menu_readaloud_women_yy:
                    switchSpeaker("4");
                    break;
                case R.id.book_read_menu_readaloud_logout:
                    stopSpeech();
                    ToastUtils.show(R.string.book_voice_is_exit_txt);
                    break;
                case R.id.book_read_menu_auto_read_exit:
                    stopAutoRead();
                    ToastUtils.show(R.string.book_auto_read_is_exit_txt);
                    break;
                case R.id.read_menu_read_orientation://横竖屏切换
                    // Flips the requested orientation and the stored flag, then recomputes insets,
                    // tells the factory and reloads. The menu, PageView and overlay are told next,
                    // and the settings panel is closed.
                    if (isPortrait) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        if (menuView != null) {
                            menuView.dismissPopups();
                        }
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    isPortrait = !isPortrait;
                    BookShelfManager.getInstance().setPortrait(isPortrait);
                    // 横竖屏切换后导致的padding变化
                    updateInsets();
                    pageFactory.onOrientationChanged();
                    pageFactory.reload(null, false);

                    menuView.onOrientationChanged();
                    if (pageView != null) {
                        pageView.onOrientationChanged();
                    }
                    if (scrollPaintView != null) {
                        scrollPaintView.onOrientationChanged();
                    }
                    if (menuView.isSettingShowing()) {
                        menuView.hideSetting();
                    }
                    break;
                case R.id.book_read_menu_font_lessen_bt://字体减少
                case R.id.book_read_menu_font_add_bt://字体增加
                    // Font size buttons reapply the stored font path and re-paginate, unless the
                    // current chapter is locked.
                    if (!BookShelfManager.getInstance().isChapterLocked(getChapter(currentChapterId), false)) {
                        //更新字体
                        ThemeManager.getInstance().setFontPath(BookShelfManager.getInstance().getFontPath());
                        pageFactory.relayout();
                    }
                    break;

                case R.id.book_read_menu_switch_coupling: // 阅读模式切换
                    // A page-mode switch re-paginates, and in simulation mode resyncs the pager
                    // position.
                    pageFactory.relayout();
                    if (BookShelfManager.getInstance().isSimulationMode()) {
                        pageFactory.scrollToPosition(bookPager.getCurrentPosition());
                    }
                    break;

                case R.id.novel_dirs_back_image:
                    closeDrawer(Gravity.START);
                    break;
                case R.id.novel_dirs_tab_cate_layout:
                    dirsPager.setCurrentItem(0);
                    break;
                case R.id.novel_dirs_tab_bookmark_layout:
                    dirsPager.setCurrentItem(1);
                    break;
                case R.id.novel_dirs_actionbar_collection:
                    try {
                        // On the chapter tab the icon's tag records the order. bottom sorts with
                        // 1, switches to the asc icon and sets top; top sorts with 0 and switches
                        // back. On the bookmark tab the button toggles edit mode.
                        int selectedTab = dirsPager.getCurrentItem();
                        if (selectedTab == 0) {
                            if (dirsActionImage.getTag().equals("top")) {
                                //目录降序
                                categoryFragment.sort(0);
                                dirsActionImage.setImageResource(R.drawable.reader_category);
                                dirsActionImage.setTag("bottom");
                            } else if (dirsActionImage.getTag().equals("bottom")) {
                                //目录升序
                                categoryFragment.sort(1);

                                dirsActionImage.setImageResource(R.drawable.reader_category_asc);
                                dirsActionImage.setTag("top");
                            }
                        } else {
                            //编辑书签
                            bookmarkFragment.toggleEdit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.view_readmenu_popview_add_bookmark:
                    // Saves a bookmark with the chapter, its progress text for readPage and the
                    // page, then refreshes the menu's bookmark icon.
                    ChapterBean readBean = getChapter(currentChapterId);
                    if (readBean != null) {
                        String chapterId = readBean.getOid();
                        String chapterName = readBean.getName();
                        String progress = chapterDao.getProgress(chapterId, readPage);
                        // 添加书签
                        BookShelfManager.getInstance().addBookmark(BookReadActivity.this, getBookId(), chapterId, chapterName, progress, readPage);
                        refreshBookmarkStatus();
                    }
                    break;
                case R.id.view_readmenu_popview_back_error:
                    //快速上报
                    if (!isLocalBook && book != null) {
                        // The feedback text is formatted from the book name, progress and chapter
                        // id, and passed to BookNavigator.shareByEmail.
                        final String feedbackText = ResourceUtils.getFormattedString(R.string.book_chapter_faild_back_txt,
                                new Object[]{book.getName(), chapterProgress, currentChapterId});
                        BookNavigator.shareByEmail(BookReadActivity.this, feedbackText, "");
                    }
                    break;
                case R.id.view_readmenu_popview_share:
                    if (book != null) {
                        BookNavigator.shareBook(BookReadActivity.this, book.getName(), 2);
                    }
                    break;
            }
        }
    };

    private void switchSpeaker(final String type) {
        // Runs on the background executor. showLoadingLayout posts itself to the UI thread.
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                showLoadingLayout();
                applySpeaker(type);
            }
        });
    }

    private void applySpeaker(String type) {
        // If chunks are queued, the last chunk is appended to the remaining text. The engine is
        // then stopped, the speaker set, and the text spoken again, which rebuilds the chunks.
        if (ttsTextChunks.size() > 0) {
            ttsRemainingText = ttsRemainingText + (ttsTextChunks.get(ttsTextChunks.size() - 1));
        }
        SpeechManager.getInstance().stop();
        SpeechManager.getInstance().setSpeaker(type);
        speakText(ttsRemainingText);
    }

    private void showCacheDialog(final boolean addToShelf) {
        // The button pressed picks the start chapter: the cache-all button starts from the book's
        // first chapter, anything else from the current one. On a successful download, a book that
        // was off the shelf when the dialog opened is added with the current position.
        new CacheDialog(this, new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                String chapterId = currentChapterId;
                String name = "";
                try {
                    switch (view.getId()) {
                        case R.id.pop_book_cache_all_txt:
                            chapterId = book.getFirstChapterId();
                            break;
                        case R.id.pop_book_cache_at_txt:
                            chapterId = currentChapterId;
                            break;
                        default:
                            break;
                    }
                    name = book.getName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppStateManager.getInstance().cacheBook(BookReadActivity.this, getBookId(), name, chapterId, true, new AppStateManager.DownloadCallback() {
                    @Override
                    public void onDownloadResult(boolean success) {
                        if (success && bookshelfDao != null && addToShelf) {
                            bookshelfDao.addToShelf(BookReadActivity.this, book, currentChapterId, chapterProgress, readPage, true);
                            ResourceUtils.setBookshelfChanged(true);
                        }
                    }
                });
            }
        }).show();
    }

    private void speakText(String chapterText) {
        // Empty or failed text stops speech with a toast, which also clears isSpeaking.
        if (TextUtils.isEmpty(chapterText) || PageFactory.LOAD_FAILED.equals(chapterText)) {
            // 内容播放失败,关闭播放
            ToastUtils.show(R.string.book_recode_tts_failed_stop_txt);
            stopSpeech();
            return;
        }

        // Text over 1024 bytes in the default charset is split with splitText and a limit of 500,
        // then queued as a batch. Shorter text is spoken whole. isSpeaking and ttsRemainingText
        // change only when the engine call returns 0 or more.
        ttsTextChunks.clear();
        if (chapterText.getBytes().length > 1024) {// 过长的章节切割播放
            ttsTextChunks = NetworkUtils.splitText(chapterText, 500);
        }
        if (ttsTextChunks.size() > 0) {
            List<SpeechSynthesizeBag> bagList = new ArrayList<SpeechSynthesizeBag>();
            for (String textChunk : ttsTextChunks) {
                SpeechSynthesizeBag synthesizeBag = new SpeechSynthesizeBag();
                synthesizeBag.setText(textChunk);
                bagList.add(synthesizeBag);
            }
            int result = SpeechManager.getInstance().batchSpeak(bagList);
            if (result >= 0) { // 第一片文本语音播放成功
                // Only the first chunk becomes the remaining text; the later chunks stay in
                // ttsTextChunks.
                ttsRemainingText = bagList.get(0).getText();
                isSpeaking = true;
            }
        } else {
            int result = SpeechManager.getInstance().speak(chapterText);
            if (result >= 0) {// 当前章节播放成功
                ttsRemainingText = chapterText;
                isSpeaking = true;
            }
        }
    }

    public void reloadCurrentPage() {
        // Reloads the current chapter from page 0 with a toast, and closes the menu.
        ToastUtils.show(R.string.bookread_reload_txt);
        readPage = 0;
        pageFactory.loadPage(readPage);
        hideReadMenu();
    }


    public void startAutoRead() {
        // Refuses with a toast on the last page, or when the chapter has no loadable text; page 0
        // is looked up as page 1. An exception during these checks is logged and auto reading
        // starts anyway.
        try {
            if (isLastPage(true)) {
                ToastUtils.show(R.string.book_auto_read_stop_last_page_txt);
                return;
            }
            String chapterText = pageFactory.getChapterText(currentChapterId, (readPage == 0 ? 1 : readPage));
            if (TextUtils.isEmpty(chapterText) || PageFactory.LOAD_FAILED.equals(chapterText)) { //无内容章节
                ToastUtils.show(R.string.book_auto_read_failed_stop_txt);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initScrollPaintView();
        // Type 0 uses the cover overlay. Type 1 switches to page type 0 and any other value to
        // page type 1. Both save the old type once, hide the pager, enable smooth scrolling and
        // reload the current page with auto reading set in the factory.
        int autoReadType = BookShelfManager.getInstance().getAutoReadType();
        if (autoReadType == 0) { // 覆盖滚屏
            startScrollPaint();
        } else if (autoReadType == 1) {
            int pageType = BookShelfManager.getInstance().getPageType();
            if (savedReadMode == -1) {
                // 记录原先阅读模式
                savedReadMode = pageType;
            }
            // 修改阅读模式为平移翻页
            BookShelfManager.getInstance().setPageType(0);
            applyPageType();

            bookPager.setVisibility(View.INVISIBLE);
            bookPager.setUpSmoothScroll(true);
            pageFactory.setAutoReading(true);
            pageFactory.loadPage(readPage);
        } else { // 上下流动
            int pageType = BookShelfManager.getInstance().getPageType();
            if (savedReadMode == -1) {
                // 记录原先阅读模式
                savedReadMode = pageType;
            }
            // 修改阅读模式为长篇阅读
            BookShelfManager.getInstance().setPageType(1);
            applyPageType();

            bookPager.setVisibility(View.INVISIBLE);
            bookPager.setUpSmoothScroll(true);
            pageFactory.setAutoReading(true);
            pageFactory.loadPage(readPage);
        }
    }

    public void startScrollRead() {
        // Starts the overlay, shows the pager again and clears the factory's auto-reading flag.
        startScrollPaint();
        bookPager.setVisibility(View.VISIBLE);
        pageFactory.setAutoReading(false);
    }

    public void showPages() {
        // The pager is always shown, and PageView only in simulation mode.
        if (bookPager != null) {
            bookPager.setVisibility(View.VISIBLE);
        }
        if (pageView != null) {
            if (!BookShelfManager.getInstance().isSimulationMode()) {
                pageView.setVisibility(View.GONE);
            } else {
                pageView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showLoadingLayout() {
        // Posts to the UI thread, so background tasks can call it directly. Errors are only
        // logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void hideLoadingLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return false;
    }

    public void restartSpeech() {
        // Re-speaks the text for the current chapter and page while speech is on, and does nothing
        // otherwise.
        if (isSpeaking) {
            String chapterText = pageFactory.getChapterText(currentChapterId, readPage);
            speakText(chapterText);
        }
    }

    /**
     * 横屏、自动阅读或听书时返回true
     *
     * @return
     */
    public boolean isTurnLocked() {
        if (!isPortraitMode() || autoReading || isSpeaking) {
            return true;
        }
        return false;
    }

    /**
     * 当前章节满足条件且处于第一页时返回true
     */
    public boolean shouldShowAdPage() {
        try {
            // True only when readPage is 1 and BookShelfManager.isChapterLoading reports true for
            // the chapter's getPid value. A missing chapter or an error gives false.
            ChapterBean bean = getChapter(currentChapterId);
            if (bean != null) {
                String pid = bean.getPid();
                if (BookShelfManager.getInstance().isChapterLoading(pid)) {
                    return readPage == 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断是否已读到最后一章（nextPage 为 true 时需读到最后一页）
     */
    public boolean isLastPage(boolean nextPage) {
        // The first check uses the chapter bean: a nid of -1 marks the last chapter. With nextPage
        // set, readPage must also equal the page count stored for that chapter.
        boolean isLastSeries = false;
        try {
            ChapterBean bean = getChapter(currentChapterId);
            if (bean != null) {
                String nid = bean.getNid();
                if ("-1".equals(nid)) { //最后一章
                    if (nextPage) {
                        int page = chapterDao.getPageCount(bean.getOid());
                        if (readPage == page) { //最后一页
                            isLastSeries = true;
                        }
                    } else {
                        isLastSeries = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // If that fails with nextPage set, the pager's current item decides instead: the last
        // chapter, with its read page equal to its page count. A 12-page chapter on page 12
        // returns true; on page 11 it returns false.
        if (nextPage && !isLastSeries) {
            try {
                BookChapter chapter = pageFactory.getChapterAt(bookPager.getCurrentPosition());
                ChapterBean chapterBean = getChapter(currentChapterId);
                if (chapter == null || chapterBean == null) {
                    return isLastSeries;
                }
                String nid = chapterBean.getNid();
                if (!"-1".equals(nid)) { //不是最后一章
                    return false;
                }
                // This local shadows the field and holds the pager item's page.
                int readPage = chapter.getReadPage();
                int total = chapter.getAllPage();
                return readPage == total; //最后一页
            } catch (Exception e) {
                e.printStackTrace();
                return isLastSeries;
            }
        }
        return isLastSeries;
    }

    /**
     * 进入阅读完章节弹框
     */
    public void openReadEnd() {
        // No end screen opens while AdConfig.unpublished is set. Size changes are ignored while it
        // is up, and the night and eye flags go with the intent.
        synchronized (this) {
            if (!AdConfig.getInstance().unpublished) {
                ScreenMetrics.ignoreSizeChange = true;
                Intent intent = new Intent(BookReadActivity.this, BookReadEndActivity.class);
                intent.putExtra("isNight", BookShelfManager.getInstance().isNightMode());
                intent.putExtra("isEye", BookShelfManager.getInstance().isEyeMode());
                startActivity(intent);
            }
        }
    }

    /**
     * 刷新书签状态
     */
    public void refreshBookmarkStatus() {
        // Sets the menu's bookmark icon from whether the current chapter and page have a bookmark.
        // Errors are only logged.
        try {
            if (BookShelfManager.getInstance().hasBookmark(getBookId(), currentChapterId, readPage)) {
                menuView.setBookMarkStatus(true);
            } else {
                menuView.setBookMarkStatus(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the chapter in BookShelfManager by the current book id, which is empty before the
     * book loads.
     */
    public ChapterBean getChapter(String chapterId) {
        return BookShelfManager.getInstance().getChapter(getBookId(), chapterId);
    }

    public void updateChapterInfo(final BookChapter chapter) {
        // Only in page type 1 do the title and page strip update. A missing name is looked up from
        // the stored chapter list. The views are set through the handler, so the caller's thread
        // does not matter.
        try {
            if (chapter != null && BookShelfManager.getInstance().getPageType() == 1) {
                String chapterName = chapter.getChapterName();
                if (TextUtils.isEmpty(chapterName)) {
                    chapterName = BookShelfManager.getInstance().getChapterName(getBookId(), chapter.getChapterId());
                }
                final String title = chapterName;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chapterTitleView.setText(title);
                        pageTextView.setPage(chapter.getReadPage(), chapter.getAllPage());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the shared read position used by shelving, bookmarks, reports, speech and auto reading.
     */
    public void setReadProgress(String chapterId, String progress, int page) {
        currentChapterId = chapterId;
        chapterProgress = progress;
        readPage = page;
    }

    public void onChapterChanged(boolean jump, ChapterBean bean) {
        // jump true loads the chapter from page 0 and schedules the tip dismissal. false only
        // shows the tip with a 1-based position. Errors are only logged.
        if (jump) {
            try {
                currentChapterId = bean.getOid();
                pageFactory.setChapter(getBookId(), currentChapterId);
                readPage = 0;
                pageFactory.loadPage(readPage);
                dismissChapterTip();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                showChapterTip(bean.getName(), bean.getPosition() + 1 + "/" + menuView.getChapterCount());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void applyPageType() {
        // Page type 0 is a horizontal pager without title or page strip. Type 1 is vertical with
        // both. Type 2 is horizontal with PageView visible. Other values only update the menu.
        int pageType = BookShelfManager.getInstance().getPageType();
        switch (pageType) {
            case 0:
                bookPager.setScrollType(RecyclerViewPager.ScrollType.horizontal);
                chapterTitleView.setVisibility(View.GONE);
                pageTextView.setVisibility(View.GONE);
                if (pageView != null) {
                    pageView.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                bookPager.setScrollType(RecyclerViewPager.ScrollType.vertical);
                chapterTitleView.setVisibility(View.VISIBLE);
                pageTextView.setVisibility(View.VISIBLE);
                if (pageView != null) {
                    pageView.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                bookPager.setScrollType(RecyclerViewPager.ScrollType.horizontal);
                chapterTitleView.setVisibility(View.GONE);
                pageTextView.setVisibility(View.GONE);
                if (pageView != null) {
                    pageView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        menuView.setPageType(pageType);
    }

    public void preloadNextChapter(final String chapterId) {
        // On the background executor, finds the chapter after chapterId through its next id and
        // preloads it.
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ChapterBean bean = getChapter(chapterId);
                if (bean != null) {
                    ChapterBean nextBean = getChapter(bean.getNid());
                    preloadChapter(nextBean);
                }
            }
        });
    }

    private void preloadChapter(ChapterBean bean) {
        // Skipped while the chapter is loading. A saved chapter is preloaded only if its file
        // exists, and an unsaved one only if no pages are stored yet.
        if (bean != null) {
            String oid = bean.getOid();
            String name = bean.getName();
            if (!BookShelfManager.getInstance().isChapterLoading(oid)) {
                if (BookShelfManager.getInstance().isChapterSaved(getBookId(), oid, false)) {
                    if (ChapterContentStore.hasChapterFile(getBookId(), oid)) {
                        pageFactory.preloadChapter(getBookId(), oid, name);
                    }
                } else {
                    List pages = chapterDao.getPages(oid);
                    if (pages == null || pages.size() == 0) {
                        pageFactory.preloadChapter(getBookId(), oid, name);
                    }
                }
            }
        }
    }

    public void setBannerVisible(boolean visible) {
        // Forwards banner visibility to the loader once both it and the banner view exist.
        if (adManager != null && adView != null) {
            adManager.setShowing(visible);
        }
    }

    public void beginSettingUpdate() {
        // Starts re-rendering after a settings change. PageView is created if simulation was just
        // chosen, the page type is applied, the views are hidden and the page reloads with
        // refreshing set. endSettingUpdate shows them again and clears the flag, so the two are
        // used as a pair.
        if (BookShelfManager.getInstance().isSimulationMode()) {
            initPageView();
        }
        applyPageType();
        bookPager.setVisibility(View.INVISIBLE);
        if (BookShelfManager.getInstance().isSimulationMode() && pageView != null) {
            pageView.setVisibility(View.INVISIBLE);
        }
        pageFactory.setRefreshing(true);
        pageFactory.loadPage(readPage);
    }

    public void endSettingUpdate() {
        bookPager.setVisibility(View.VISIBLE);
        if (BookShelfManager.getInstance().isSimulationMode() && pageView != null) {
            pageView.setVisibility(View.VISIBLE);
        }
        ToastUtils.show(R.string.book_save_update_txt);
        pageFactory.setRefreshing(false);
    }

    private void openDrawer(int gravity) {
        drawerLayout.openDrawer(gravity);
    }

    private void closeDrawer(int gravity) {
        drawerLayout.closeDrawer(gravity);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Locked closed again after each close, so swipes cannot open it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Both lists reload on every open, the chapter list with the current chapter. The drawer
        // is then unlocked so it can be swiped shut.
        try {
            if (categoryFragment != null) {
                categoryFragment.load(false, book, currentChapterId);
            }
            if (bookmarkFragment != null) {
                bookmarkFragment.load(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // Tab 0 shows the sort icon for the order held in the tag, and tab 1 shows the edit icon.
        // The tab highlights follow.
        if (index == 0) {
            if ("top".equals(dirsActionImage.getTag())) {
                dirsActionImage.setImageResource(R.drawable.reader_category_asc);
            } else {
                dirsActionImage.setImageResource(R.drawable.reader_category);
            }
            cateTab.setSelected(true);
            bookmarkTab.setSelected(false);
        } else {
            dirsActionImage.setImageResource(R.drawable.icon_edit);
            cateTab.setSelected(false);
            bookmarkTab.setSelected(true);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    /**
     * 进入章节目录
     */
    private void initDirsView() {
        // Built once; a null dirsLayout means not yet built. It reads book, so it runs only after
        // OpenBookTask has set it.
        if (dirsLayout == null) {
            dirsLayout = (LinearLayout) findViewById(R.id.activity_novel_dirs_layout);
            dirsTitleView = (TextView) findViewById(R.id.novel_dirs_title_txt);
            dirsTitleView.setText(book.getName());
            dirsActionImage = (ImageView) findViewById(R.id.novel_dirs_actionbar_collection);
            dirsPager = (InterceptTouchViewPager) findViewById(R.id.novel_dirs_view_pager);
            dirsPager.setOffscreenPageLimit(2);
            dirsPager.addOnPageChangeListener(this);
            cateTab = (TextView) findViewById(R.id.novel_dirs_tab_cate_layout);
            bookmarkTab = (TextView) findViewById(R.id.novel_dirs_tab_bookmark_layout);
            cateTab.setSelected(true);
            cateTab.setOnClickListener(menuClickListener);
            bookmarkTab.setOnClickListener(menuClickListener);

            dirsActionImage.setImageResource(R.drawable.reader_category);
            dirsActionImage.setTag("bottom");
            dirsActionImage.setOnClickListener(menuClickListener);
            findViewById(R.id.novel_dirs_back_image).setOnClickListener(menuClickListener);
            initDirsPager();
            applyDirsTheme(isNightMode);
            updateDirsPadding();
        }
    }

    /**
     * 初始化目录View
     */
    private void initDirsPager() {
        // Fragments are created once and share chapterListener. Tab 0 holds chapters and tab 1
        // bookmarks, matching onPageSelected and the tab clicks.
        if (categoryFragment == null) {
            categoryFragment = new TitledFragment();
            categoryFragment.setChapterListener(chapterListener);
        }
        if (bookmarkFragment == null) {//书签
            bookmarkFragment = new NamedFragment();
            bookmarkFragment.setChapterListener(chapterListener);
        }
        List<Fragment> fragmentList = new ArrayList<Fragment>();
        fragmentList.add(categoryFragment);
        fragmentList.add(bookmarkFragment);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), null, null, fragmentList);
        dirsPager.setAdapter(adapter);
    }

    /**
     * 重新加载指定章节
     */
    private void reloadChapter(final String chapterId) {
        // Deletes the chapter's stored pages off the UI thread, then reloads from page 0 on the UI
        // thread with a toast. Errors in the delete are only logged.
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                showLoadingLayout();
                try {
                    ChapterContentStore.hasChapterFile(getBookId(), chapterId);
                    //删除数据库下内容
                    chapterDao.deleteChapter(chapterId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readPage = 0;
                        pageFactory.loadPage(readPage);
                        ToastUtils.show(R.string.book_refresh_finish_txt);
                    }
                });
            }
        });
    }

    /**
     * 设置目录的日夜间配色
     *
     * @param night
     */
    private void applyDirsTheme(boolean night) {
        // Recolours the drawer header when built, and passes the mode to both fragments.
        if (dirsLayout != null && dirsTitleView != null) {
            if (night) {
                dirsLayout.setBackgroundColor(Color.parseColor("#333333"));
                dirsTitleView.setTextColor(Color.parseColor("#888888"));
            } else {
                dirsLayout.setBackgroundColor(Color.parseColor("#E4E0D8"));
                dirsTitleView.setTextColor(Color.parseColor("#3F3F3F"));
            }
        }
        if (categoryFragment != null) {
            categoryFragment.setNightMode(night);
        }
        if (bookmarkFragment != null) {
            bookmarkFragment.setNightMode(night);
        }
    }


    protected boolean isSwipeBackEnable() {
        return false;
    }

    /**
     * 获取书籍id
     *
     * @return
     */
    public String getBookId() {
        // Returns an empty string until OpenBookTask has set book, so lookups made earlier use
        // that.
        if (book != null) {
            return book.getId();
        } else {
            return "";
        }
    }

    public FragmentManager getReadFragmentManager() {
        return getSupportFragmentManager();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onBackPressed() {
        // ScreenMetrics.ignoreSizeChange is static and outlives this activity, so it is cleared as
        // the reader finishes.
        menuView.dismissPopups();
        finish();
        ScreenMetrics.ignoreSizeChange = false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: orientation and full-screen flags come before setContentView, and the
        // cutout after it. Views come next, then the theme, which needs menuView and llContent,
        // then the banner, which needs pageFactory and pageTextView. The receiver and the
        // background open follow.
        super.onCreate(savedInstanceState);
        postCloseEvent();
        initReadOrientation();
        initFullScreen();
        setContentView(R.layout.activity_book_read);
        initCutout();
        initReadViews();
        applyReadTheme();
        initBannerAd();
        registerBatteryReceiver();
        openBook();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroyed makes a late speech init only reset the menu.
        destroyed = true;
        // onCreate's postCloseEvent gave both stamps this reader's own time. So the chapter store
        // is cleared unless this reader received a close event stamped by another reader.
        if (sessionStartTime == receivedSessionStartTime) {
            chapterDao.clear();
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }
        // Cancelling with interruption stops the open task if it is still running.
        if (openTask != null) {
            openTask.cancel(true);
        }
        AdBannerHelper.getInstance().release();
        AdController.getInstance().onDestroy();
        AdController.getInstance().release();
        // Dismissed now: a delayed dismissal would be removed with the handler's callbacks below.
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
        }
        BookShelfManager.getInstance().clearCache();
        BookShelfManager.getInstance().release();
        menuView.release();
        // Drops every pending runnable, including chapter tips, drawer jumps, speech UI steps and
        // screen timers.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and handled step by step by handleBackKey.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackKey();
            return true;
        } else if ((!autoReading && !isSpeaking) && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (AdController.getInstance().isShowing()) { // 广告弹窗暂停快捷键
                return true;
            }
            if (event.getRepeatCount() != 0) {
                return true;
            }
            // 检测是否使用音量键翻页
            if (!BookShelfManager.getInstance().isVolumeFlipPage()) {
                return false;
            }
            if (BookShelfManager.getInstance().isSimulationMode()) {
                pageFactory.simulateNextPage();
            } else {
                pageFactory.nextPage();
            }
            hideReadMenu();
            return true;
        } else if ((!autoReading && !isSpeaking) && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (AdController.getInstance().isShowing()) { // 广告弹窗暂停快捷键
                return true;
            }
            if (event.getRepeatCount() != 0) {
                return true;
            }
            // 检测是否使用音量键翻页
            if (!BookShelfManager.getInstance().isVolumeFlipPage()) {
                return false;
            }
            if (BookShelfManager.getInstance().isSimulationMode()) {
                pageFactory.simulatePreviousPage();
            } else {
                pageFactory.previousPage();
            }
            hideReadMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-ups are consumed under the same condition as the key-downs above.
        if ((!autoReading && !isSpeaking) && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if ((!autoReading && !isSpeaking) && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // In landscape, size changes are ignored from pause until focus returns. Auto reading
        // pauses by stopping the overlay and releasing screen-on; onWindowFocusChanged restarts
        // it.
        if (!BookShelfManager.getInstance().isPortrait()) {
            ScreenMetrics.ignoreSizeChange = true;
        }
        if (autoTimer != null) {
            autoTimer.onPause();
        }
        if (adManager != null) {
            adManager.pause();
        }
        if (autoReading) { //暂停滚屏
            if (scrollPaintView != null) {
                scrollPaintView.stopScroll();
            }
            autoTimer.setKeepScreenOn(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Brightness settings are observed only between onStart and onStop.
        registerBrightnessObserver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBrightnessObserver();
    }

    private boolean firstFocus = true;
    private boolean collectUpdated;
    private boolean shelfRefreshed;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On focus gain, auto reading resumes a stopped overlay. Full screen and cutout are
        // reapplied unless the menu is open or this is the first focus, screen-on timing restarts,
        // and size changes are re-enabled one second later. On focus loss, size changes are
        // ignored at once.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (autoReading) { //长亮屏
                if (scrollPaintView != null) {
                    if (!scrollPaintView.isScrolling()) {
                        scrollPaintView.startScroll();
                        menuView.hideAutoReadMenu();
                    }
                }
                autoTimer.setKeepScreenOn(true);
            }
            if (!menuView.isMenuShowing() && !firstFocus) {
                initFullScreen();
                initCutout();
            }
            if (autoTimer != null) {
                autoTimer.refresh();
            }
            if (!autoReading) {
                resetScreenTimer();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScreenMetrics.ignoreSizeChange = false;
                }
            }, 1000);
            // The shelf is flagged as changed once, after OpenBookTask has updated the shelf
            // entry.
            if (collectUpdated && !shelfRefreshed) {
                shelfRefreshed = true;
                ResourceUtils.setBookshelfChanged(true);
            }
        } else {
            ScreenMetrics.ignoreSizeChange = true;
        }
        firstFocus = false;
    }

    /**
     * Settings rows watched for brightness changes; each outside change refreshes autoTimer.
     */
    private final Uri brightnessModeUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
    private final Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
    private final Uri autoBrightnessUri = Settings.System.getUriFor("screen_auto_brightness_adj");

    private boolean observerRegistered = false;
    /**
     * Runs callbacks on a main-thread handler. The one-argument form forwards to the two-argument
     * form. Self changes are ignored.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            if (selfChange) {
                return;
            }
            autoTimer.refresh();
        }
    };

    /**
     * observerRegistered keeps it from registering twice, and the unregister first removes any
     * stale registration. Any throwable is swallowed.
     */
    private void registerBrightnessObserver() {
        try {
            if (brightnessObserver == null) {
                return;
            }
            if (observerRegistered) {
                return;
            }
            ContentResolver resolver = getContentResolver();
            resolver.unregisterContentObserver(brightnessObserver);
            resolver.registerContentObserver(brightnessModeUri, false, brightnessObserver);
            resolver.registerContentObserver(brightnessUri, false, brightnessObserver);
            resolver.registerContentObserver(autoBrightnessUri, false, brightnessObserver);
            observerRegistered = true;
        } catch (Throwable ee) {
        }
    }

    /**
     * Unregisters only if registered and swallows any throwable.
     */
    private void unregisterBrightnessObserver() {
        try {
            if (brightnessObserver == null) {
                return;
            }
            if (!observerRegistered) {
                return;
            }
            ContentResolver resolver = getContentResolver();
            resolver.unregisterContentObserver(brightnessObserver);
            observerRegistered = false;
        } catch (Throwable ee) {
        }
    }

    /**
     * 是否竖屏
     *
     * @return
     */
    public boolean isPortraitMode() {
        return isPortrait;
    }

    private void initReadOrientation() {
        // Reads the stored orientation and requests landscape only when it is off; portrait keeps
        // the manifest's setting.
        isPortrait = BookShelfManager.getInstance().isPortrait();
        if (isPortrait) {
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void initFullScreen() {
        // Full screen hides the status bar and sets FLAG_FULLSCREEN. Otherwise the status bar is
        // shown, FLAG_FULLSCREEN is cleared because the mask covers only that flag, and the bar is
        // coloured black. Immersion reading hides the status bar in either case.
        if (statusBarHelper == null) {
            statusBarHelper = new StatusBarHelper(this);
        }
        isFullScreen = BookShelfManager.getInstance().isFullscreenMode();
        Window window = getWindow();
        if (isFullScreen) {
            statusBarHelper.hideStatusBar(false);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            statusBarHelper.showStatusBar();
            window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setWindowStatusBarColor(this, android.R.color.black);
        }
        if (ScreenMetrics.immersionRead) {
            statusBarHelper.hideStatusBar(true);
        }
    }

    private void initCutout() {
        // Cutout mode is set only where supported and enabled.
        if (ScreenMetrics.isCutoutSupported() && ScreenMetrics.isCutoutEnabled()) {
            ScreenMetrics.setCutoutMode(BookReadActivity.this, false, false);
        }
    }

    final void registerBatteryReceiver() {
        /* 注册电量、时间、网络状态广播 */
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(batteryReceiver, filter);
        }
    }

    private void initReadViews() {
        // Must run before applyReadTheme and initBannerAd. It wires the menu, drawer, pager and
        // page factory, and the factory gets the shared handler and chapter store.
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        loadingLayout.setOnClickListener(menuClickListener);
        loadingMessage = (TextView) findViewById(R.id.id_tv_loadingmsg);
        menuView = (BookReadMenuView) findViewById(R.id.read_book_menu_view);
        menuView.setHandler(handler);
        autoTimer = new AutoTimer(this);
        menuView.setAutoTimer(autoTimer);
        menuView.setCallBackListener(menuClickListener);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(this);

        llContent = (ReadBookLayout) findViewById(R.id.read_book_layout);
        chapterTitleView = (BookTitleTextView) findViewById(R.id.book_read_chapter_name_txt);
        pageTextView = (BookPageTextView) findViewById(R.id.book_read_slide_page_txt);
        bookPager = (RecyclerViewPager) findViewById(R.id.book_read_listview);
        bookPager.setHasFixedSize(true);
        ResourceUtils.initPager(bookPager);
        chapterDao = new ChapterDao();
        pageFactory = new PageFactory(this, handler, chapterDao, bookPager);
        // PageView exists only when simulation mode is on at start; beginSettingUpdate creates it
        // later if needed.
        if (BookShelfManager.getInstance().isSimulationMode()) {
            initPageView();
        }
        applyPageType();
        updateInsets();
        initSizeListener();

        // 设置手势识别
        gestureDetector = new GestureDetector(BookReadActivity.this,
                new ReaderGestureListener());

        // Pager touches go through onPagerTouch, which feeds the gesture detector unless speech is
        // running.
        bookPager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPagerTouch(event);
            }
        });
        menuClickListener.setTimeOut(400);
    }

    /**
     * 触摸事件
     *
     * @param event
     * @return
     */
    private boolean onPagerTouch(MotionEvent event) {
        // While speaking, every touch is consumed, and each finger down toggles the speech menu
        // instead of turning pages.
        if (isSpeaking) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (menuView.isSpeechMenuShowing()) {
                    menuView.hideSpeechMenu();
                } else {
                    menuView.showSpeechMenu();
                }
            }
            return true;
        }
        return gestureDetector.onTouchEvent(event);
    }

    private void initScrollPaintView() {
        // Inflates the overlay once and attaches scrollListener.
        if (scrollPaintView == null) {
            scrollPaintView = (ScrollPaintView) ((ViewStub) findViewById(R.id.roll_scroll_view)).inflate();
            scrollPaintView.setScrollPaintCompleteListener(scrollListener);
        }
    }

    /**
     * Runs off the UI thread. It resolves the book from the intent, imports a local book if
     * needed, picks the starting chapter and page, calls initReader, records a footprint and
     * updates the shelf entry.
     */
    private class OpenBookTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            bookshelfDao = new ShelfSelectionStore();
            Intent intent = getIntent();
            // A Book extra wins. When only a CollectBook extra came, a Book is rebuilt from it
            // below.
            if (intent.hasExtra("book")) {
                book = (Book) intent.getSerializableExtra("book");
                if (book != null) {
                    collectBook = bookshelfDao.getCollectBook(getBookId());
                    if (collectBook != null) {
                        if (collectBook.isLocalBook(collectBook.getFileType())) {
                            isLocalBook = true;
                        }
                    }
                }

            }
            //书架收藏转换为Book对象内容，重新加载章节
            if (intent.hasExtra("collectBook")) {
                collectBook = (CollectBook) intent.getSerializableExtra("collectBook");
            }
            // With neither extra, a dialog on the UI thread reports the failure and finishes on
            // confirm.
            if (book == null && collectBook == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = ResourceUtils.getString(R.string.tips_loadfaild_txt);
                        showTipDialog(BookReadActivity.this, msg,
                                new ConfirmListener() {

                                    @Override
                                    public void onConfirm() {
                                        finish();
                                    }
                                }, false);
                    }
                });
                return null;
            } else {
                //显示加载界面
                showLoadingLayout();
                if (collectBook != null && book == null) {
                    book = new Book();
                    book.setId(collectBook.getCollectId());
                    book.setName(collectBook.getName());
                    book.setImg(collectBook.getIcon());
                    book.setCName(collectBook.getBookType());
                    book.setAuthor(collectBook.getAuthor());
                    book.setDesc(collectBook.getDesc());
                    book.setLastChapterId(collectBook.getLastCapterId());
                    book.setFirstChapterId(collectBook.getFirstChapterId());
                }
                // For a local book, the import runs when no chapter list exists and the file is
                // present. With a chapter list, it runs again from the last read chapter when the
                // file for chapter id 0 is missing.
                if (collectBook != null && collectBook.isLocalBook(collectBook.getFileType())) {
                    isLocalBook = true;
                    try {
                        File file = new File(collectBook.getIcon());
                        String firstId = "0";
                        if (!BookShelfManager.getInstance().hasChapters(getBookId())) {
                            if (file.exists()) {
                                ChapterLoader.getInstance().importBook(getBookId(), file.getAbsolutePath(), collectBook.getName(), firstId, "");
                            }
                        } else {
                            if (!ChapterContentStore.hasChapterFile(getBookId(), firstId)) {
                                ChapterLoader.getInstance().importBook(getBookId(), file.getAbsolutePath(), collectBook.getName(), collectBook.getReadChapterId(), "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pageFactory.setLocalBook(isLocalBook);
                }
                try {
                    // A detail_new_chapter launch opens readChapterId at page 0. Otherwise the
                    // shelf entry's read chapter and page are used, falling back to its first
                    // chapter, or the book's first chapter at page 0 when the book is not shelved.
                    String type = intent.getStringExtra("type");
                    if ("detail_new_chapter".equals(type)) {
                        currentChapterId = intent.getStringExtra("readChapterId");
                        readPage = 0;
                    } else {
                        CollectBook existBook = bookshelfDao.getCollectBook(getBookId());
                        if (existBook != null) {
                            currentChapterId = existBook.getReadChapterId();
                            if (TextUtils.isEmpty(currentChapterId)) {
                                currentChapterId = existBook.getFirstChapterId();
                            }
                            readPage = existBook.getReadPage();
                        } else {
                            currentChapterId = book.getFirstChapterId();
                            readPage = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            menuView.setImportFile(isLocalBook);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                initReader();
                BookShelfManager.getInstance().addFootprint(book, isLocalBook);
                try {
                    CollectBook existBook = bookshelfDao.getCollectBook(getBookId());
                    if (existBook != null) {
                        // For a shelved book, saveTime is set to now and isNew is cleared through
                        // LitePal. collectUpdated makes the next focus gain flag the shelf as
                        // changed.
                        ContentValues values = new ContentValues();
                        values.put("saveTime", String.valueOf(System.currentTimeMillis()));
                        values.put("isNew", false);
                        LitePal.updateAll(CollectBook.class, values, "collectId = ?", getBookId());
                        collectUpdated = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                checkNavToApp();
            }
            return null;
        }
    }

    /**
     * Set in onDestroy and read by speechListener.onInit.
     */
    private boolean destroyed;

    private void measureLayout(final boolean refreshPager) {
        // View 未附加到窗口时延后测量
        synchronized (this) {
            // Runs under the activity lock. When attached, the size task goes straight onto
            // llContent's queue; otherwise it passes through the handler first and is then posted
            // to llContent.
            if (attached) {
                llContent.post(new LayoutSizeTask(refreshPager));
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        llContent.post(new LayoutSizeTask(refreshPager));
                    }
                });
            }
        }
    }


    /**
     * Reads llContent's current size and sets viewWidth, viewHeight and the tap zones. refresh
     * also re-paginates.
     */
    private class LayoutSizeTask implements Runnable {

        private boolean refresh;

        public LayoutSizeTask(boolean refreshPager) {
            refresh = refreshPager;
        }

        @Override
        public void run() {
            try {
                viewWidth = llContent.getWidth();
                viewHeight = llContent.getHeight();

                // 重新计算View 的宽高
                if (bannerShown) {
                    // Example: 1080x2160 with a 150 banner and statusBarOffset 72 gives viewHeight
                    // 1938, and topTouchZone 387 by integer division.
                    viewHeight = viewHeight - adBarHeight;
                }

                viewHeight = viewHeight - statusBarOffset;

                if (!isPortrait) {
                    // In landscape on a cutout screen, the status-bar height comes off the width,
                    // matching the left padding set in updateInsets.
                    viewWidth = viewWidth - (ScreenMetrics.hasCutout ? ScreenMetrics.statusBarHeight : 0);
                }

                // Unlike the size listener, these zones use the adjusted size.
                leftTouchZone = viewWidth / 3;
                topTouchZone = viewHeight / 5;
                //计算View 的宽高
                pageFactory.setViewSize(viewWidth, viewHeight);
                if (refresh) {
                    pageFactory.relayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
