package com.nornenix.ebook.app.ui.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.ShelfAdPopup;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.reader.ScreenMetrics;
import com.nornenix.ebook.app.utils.AutoTimer;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu over the page: a top bar (back, reload, change source, comments, report,
 * bookmark, quick report, share), a bottom bar (previous/next chapter with a chapter slider,
 * contents, day/night, eye shield, settings, download, auto read, read aloud) with its settings
 * panel (font size, page mode, orientation, more settings), and the auto-read and read-aloud
 * panels. Clicks that change a reading setting store it first, then every click goes to the
 * reader's listener.
 */
public class BookReadMenuView extends FrameLayout {
    private static final int MIN_TEXT_SIZE = 12;
    private static final int MAX_TEXT_SIZE = 30;

    private final View topBar;
    private final View bottomBar;
    private final View settingLayout;
    private final View autoReadLayout;
    private final View speechLayout;
    private final SeekBar chapterSeek;
    private final TextView bookmarkView;
    private final List<ChapterBean> chapters = new ArrayList<ChapterBean>();
    private NoDoubleClickListener callBackListener;
    private Handler handler;
    private AutoTimer autoTimer;
    private Book book;
    private ShelfAdPopup topAd;

    public BookReadMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_read_menu, this);
        topBar = findViewById(R.id.read_menu_top_layout);
        bottomBar = findViewById(R.id.read_menu_bottom_layout);
        settingLayout = findViewById(R.id.read_menu_setting_layout);
        autoReadLayout = findViewById(R.id.read_menu_auto_read_layout);
        speechLayout = findViewById(R.id.read_menu_speech_layout);
        bookmarkView = (TextView) findViewById(R.id.view_readmenu_popview_add_bookmark);
        chapterSeek = (SeekBar) findViewById(R.id.read_menu_chapter_seek);
        chapterSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && progress < chapters.size()) {
                    reader().onChapterChanged(false, chapters.get(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() < chapters.size()) {
                    reader().onChapterChanged(true, chapters.get(seekBar.getProgress()));
                }
            }
        });
        int[] ids = {R.id.read_menu_back, R.id.read_menu_reload_chapter, R.id.read_menu_chang_source,
                R.id.read_menu_comment_bt, R.id.read_menu_report_failed, R.id.view_readmenu_popview_add_bookmark,
                R.id.view_readmenu_popview_back_error, R.id.view_readmenu_popview_share,
                R.id.book_read_menu_last_chapter, R.id.book_read_menu_next_chapter, R.id.book_read_menu_novel_list_bt,
                R.id.read_menu_day_night_switch_bt, R.id.read_menu_eyeshield_bt, R.id.read_menu_setting_bt,
                R.id.book_read_menu_cache_bt, R.id.book_read_menu_auto_read_bt, R.id.book_read_menu_read_aloud_bt,
                R.id.book_read_menu_font_lessen_bt, R.id.book_read_menu_font_add_bt, R.id.book_read_menu_switch_coupling,
                R.id.read_menu_read_orientation, R.id.read_menu_more_set_bt, R.id.read_menu_auto_slower_bt,
                R.id.read_menu_auto_faster_bt, R.id.book_read_menu_auto_read_exit, R.id.book_read_menu_readaloud_men,
                R.id.book_read_menu_readaloud_women, R.id.book_read_menu_readaloud_men_xy,
                R.id.book_read_menu_readaloud_women_yy, R.id.book_read_menu_readaloud_logout, R.id.read_menu_auto_type_bt};
        for (int id : ids) {
            findViewById(id).setOnClickListener(clickListener);
        }
        updateTheme();
        showAutoReadType();
    }

    private BookReadActivity reader() {
        return (BookReadActivity) getContext();
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            BookShelfManager settings = BookShelfManager.getInstance();
            switch (v.getId()) {
                case R.id.read_menu_setting_bt:
                    settingLayout.setVisibility(isSettingShowing() ? GONE : VISIBLE);
                    return;
                case R.id.read_menu_more_set_bt:
                    getContext().startActivity(new Intent(getContext(), BookMoreSetActivity.class));
                    return;
                case R.id.read_menu_auto_slower_bt:
                case R.id.read_menu_auto_faster_bt:
                    int speed = settings.getScrollSpeed() + (v.getId() == R.id.read_menu_auto_faster_bt ? 1 : -1);
                    speed = Math.max(1, Math.min(12, speed));
                    settings.setScrollSpeed(speed);
                    reader().setScrollSpeed(speed);
                    return;
                case R.id.read_menu_auto_type_bt:
                    settings.setAutoReadType((settings.getAutoReadType() + 1) % 3);
                    showAutoReadType();
                    return;
                case R.id.read_menu_day_night_switch_bt:
                    settings.setNightMode(!settings.isNightMode());
                    updateTheme();
                    break;
                case R.id.read_menu_eyeshield_bt:
                    settings.setEyeMode(!settings.isEyeMode());
                    updateTheme();
                    break;
                case R.id.book_read_menu_font_lessen_bt:
                case R.id.book_read_menu_font_add_bt:
                    int size = settings.getTextSize() + (v.getId() == R.id.book_read_menu_font_add_bt ? 1 : -1);
                    settings.setTextSize(Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, size)));
                    break;
                case R.id.book_read_menu_switch_coupling:
                    settings.setPageType((settings.getPageType() + 1) % 3);
                    reader().beginSettingUpdate();
                    break;
                case R.id.book_read_menu_auto_read_bt:
                case R.id.book_read_menu_read_aloud_bt:
                    hideMenu();
                    break;
                default:
                    break;
            }
            if (callBackListener != null) {
                callBackListener.onClick(v);
            }
        }
    };

    public void setCallBackListener(NoDoubleClickListener listener) {
        callBackListener = listener;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setAutoTimer(AutoTimer autoTimer) {
        this.autoTimer = autoTimer;
    }

    public void setBook(final Book book) {
        this.book = book;
    }

    /** Shows the night or day colours and the switches' states. */
    public void updateTheme() {
        boolean night = BookShelfManager.getInstance().isNightMode();
        int bg = night ? Color.parseColor("#E6202020") : Color.parseColor("#E6333333");
        topBar.setBackgroundColor(bg);
        bottomBar.setBackgroundColor(bg);
        autoReadLayout.setBackgroundColor(bg);
        speechLayout.setBackgroundColor(bg);
        findViewById(R.id.read_menu_day_night_switch_bt).setSelected(night);
        findViewById(R.id.read_menu_eyeshield_bt).setSelected(BookShelfManager.getInstance().isEyeMode());
    }

    public boolean isMenuShowing() {
        return topBar.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        topBar.setVisibility(VISIBLE);
        showTopAd();
        bottomBar.setVisibility(VISIBLE);
        settingLayout.setVisibility(GONE);
    }

    public void hideMenu() {
        topBar.setVisibility(GONE);
        dismissTopAd();
        bottomBar.setVisibility(GONE);
        settingLayout.setVisibility(GONE);
    }

    /** The menu's top ad (readmenutop), shown under the top bar while the menu is open. */
    private void showTopAd() {
        if (topAd == null && AdConfig.getInstance().canShowReadMenuTop()) {
            topAd = new ShelfAdPopup(reader(), AdConfig.getInstance().getReadMenuTop());
            topAd.showAsDropDown(topBar);
        }
    }

    private void dismissTopAd() {
        if (topAd != null) {
            topAd.dismiss();
            topAd.release();
            topAd = null;
        }
    }

    public boolean isSettingShowing() {
        return bottomBar.getVisibility() == VISIBLE && settingLayout.getVisibility() == VISIBLE;
    }

    public void hideSetting() {
        settingLayout.setVisibility(GONE);
    }

    public boolean isAutoReadMenuShowing() {
        return autoReadLayout.getVisibility() == VISIBLE;
    }

    public void showAutoReadMenu() {
        autoReadLayout.setVisibility(VISIBLE);
    }

    public void hideAutoReadMenu() {
        autoReadLayout.setVisibility(GONE);
    }

    public boolean isSpeechMenuShowing() {
        return speechLayout.getVisibility() == VISIBLE;
    }

    public void showSpeechMenu() {
        speechLayout.setVisibility(VISIBLE);
    }

    public void hideSpeechMenu() {
        speechLayout.setVisibility(GONE);
    }

    /** Read aloud has ended: its panel is closed and no speaker is marked. */
    public void resetSpeechState() {
        hideSpeechMenu();
        findViewById(R.id.book_read_menu_read_aloud_bt).setSelected(false);
    }

    /** Loads the book's chapters for the chapter slider and puts it at the current chapter. */
    public void loadChapters(String bookId, String chapterId) {
        chapters.clear();
        for (ChapterBean bean : LitePal.where("novelId = ?", bookId).order("position").find(ChapterBean.class)) {
            if (!bean.isGroup()) {
                chapters.add(bean);
            }
        }
        chapterSeek.setMax(Math.max(0, chapters.size() - 1));
        ChapterBean current = findChapter(chapterId);
        if (current != null) {
            chapterSeek.setProgress(chapters.indexOf(current));
        }
    }

    public ChapterBean findChapter(String chapterId) {
        for (ChapterBean bean : chapters) {
            if (bean.getOid().equals(chapterId)) {
                return bean;
            }
        }
        return null;
    }

    public int getChapterCount() {
        return chapters.size();
    }

    /** Tells the reader whether immersive reading is now on. */
    public void setImmersionRead(Activity activity) {
        Toast.makeText(activity, ScreenMetrics.immersionRead ? R.string.reader_immersion_on_txt
                : R.string.reader_immersion_off_txt, Toast.LENGTH_SHORT).show();
    }

    public void setTopPadding(int padding) {
        topBar.setPadding(topBar.getPaddingLeft(), padding, topBar.getPaddingRight(), topBar.getPaddingBottom());
    }

    /** Marks the running auto-read type in its panel. */
    public void setAutoReadType(int type) {
        findViewById(R.id.book_read_menu_auto_read_bt).setSelected(true);
    }

    /** Shows the page mode's name on the mode button. */
    public void setPageType(int pageType) {
        showChoice(R.id.book_read_menu_switch_coupling, pageType, R.string.reader_page_slide_txt,
                R.string.reader_page_vertical_txt, R.string.reader_page_simulation_txt);
    }

    /** Shows the stored auto-read type (0 scroll, 1 pages, 2 flow) on its button. */
    private void showAutoReadType() {
        showChoice(R.id.read_menu_auto_type_bt, BookShelfManager.getInstance().getAutoReadType(), R.string.reader2_auto_type_scroll_txt,
                R.string.reader2_auto_type_slide_txt, R.string.reader2_auto_type_flow_txt);
    }

    private void showChoice(int viewId, int index, int... names) {
        ((TextView) findViewById(viewId)).setText(names[Math.max(0, Math.min(names.length - 1, index))]);
    }

    public void setBookMarkStatus(boolean marked) {
        bookmarkView.setSelected(marked);
    }

    /** An imported file has no server: its reload, source, comment, report and download buttons go. */
    public void setImportFile(boolean importFile) {
        int visibility = importFile ? GONE : VISIBLE;
        findViewById(R.id.read_menu_reload_chapter).setVisibility(visibility);
        findViewById(R.id.read_menu_chang_source).setVisibility(visibility);
        findViewById(R.id.read_menu_comment_bt).setVisibility(visibility);
        findViewById(R.id.read_menu_report_failed).setVisibility(visibility);
        findViewById(R.id.book_read_menu_cache_bt).setVisibility(visibility);
    }

    public void dismissPopups() {
        hideSetting();
    }

    public void onOrientationChanged() {
        hideSetting();
    }

    public void release() {
        dismissTopAd();
        chapters.clear();
        callBackListener = null;
    }
}
