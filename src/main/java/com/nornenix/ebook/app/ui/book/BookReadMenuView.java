/*
 * A FrameLayout that inflates the reader's menu and drives its top bar, bottom bar, settings,
 * auto-read and read-aloud panels by switching their visibility; its Context must be a
 * BookReadActivity. Most taps go to one shared listener. That listener writes any changed setting
 * to the BookShelfManager singleton, updates this view or the reader, then forwards the click to
 * the callback the host sets; a few menu-only taps return before the forward. Paper colour, line
 * spacing and font choices are stored and then posted on EventBus. The chapter slider indexes a
 * list of non-group chapters loaded from LitePal.
 */
package com.nornenix.ebook.app.ui.book;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.ShelfAdPopup;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.reader.ScreenMetrics;
import com.nornenix.ebook.app.utils.AutoTimer;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.StatusBarHelper;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader's menu over the page: a top bar (back, reload, change source, comments, report,
 * bookmark, quick report, share), a bottom bar (previous/next chapter with a chapter slider,
 * contents, day/night, eye shield, settings, download, auto read, read aloud) with its settings
 * panel (font size, page mode, orientation, paper colour, line spacing, font, more settings), and
 * the auto-read and read-aloud panels. Clicks that change a reading setting store it first, then
 * every click goes to the reader's listener.
 */
public class BookReadMenuView extends FrameLayout {
    /**
     * Bounds for the text-size buttons: pressing plus at 30 stores 30 again, and pressing minus at
     * 12 stores 12 again.
     */
    private static final int MIN_TEXT_SIZE = 12;
    private static final int MAX_TEXT_SIZE = 30;
    /** The device's own font files, offered beside the default font. */
    static File fontDir = new File(Environment.getRootDirectory(), "fonts");

    private final View topBar;
    private final View bottomBar;
    private final View settingLayout;
    private final View autoReadLayout;
    private final View speechLayout;
    private final SeekBar chapterSeek;
    private final TextView bookmarkView;
    private final ViewGroup paperLayout;
    private final ViewGroup spacingLayout;
    /**
     * Non-group chapters in position order; slider progress i means chapters.get(i), so the
     * slider's max is the size minus one.
     */
    private final List<ChapterBean> chapters = new ArrayList<ChapterBean>();
    /**
     * Receives every click that clickListener does not end with a return; while it is null, clicks
     * only change settings.
     */
    private NoDoubleClickListener callBackListener;
    private Handler handler;
    private AutoTimer autoTimer;
    private Book book;
    /**
     * Non-null only while the top ad popup is shown; the null check in showTopAd keeps repeated
     * showMenu calls from stacking popups.
     */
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
        paperLayout = (ViewGroup) findViewById(R.id.read_menu_paper_layout);
        spacingLayout = (ViewGroup) findViewById(R.id.read_menu_spacing_layout);
        chapterSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the thumb is dragged, only user moves are forwarded, with false as the
                // first argument; the size check guards against an empty list or a progress past
                // its end.
                if (fromUser && progress < chapters.size()) {
                    reader().onChapterChanged(false, chapters.get(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs on release even if the position did not change, sending the chapter under
                // the thumb with true.
                if (seekBar.getProgress() < chapters.size()) {
                    reader().onChapterChanged(true, chapters.get(seekBar.getProgress()));
                }
            }
        });
        // Every id here must exist in view_read_menu: a missing one makes findViewById return
        // null, and the loop below would throw.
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
                R.id.book_read_menu_readaloud_women_yy, R.id.book_read_menu_readaloud_logout, R.id.read_menu_auto_type_bt,
                R.id.read_menu_font_bt};
        for (int id : ids) {
            findViewById(id).setOnClickListener(clickListener);
        }
        // Each child of the paper and spacing rows is a choice whose tag holds its value as a
        // String; choiceListener and showReadChoices both rely on this.
        for (int i = 0; i < paperLayout.getChildCount(); i++) {
            paperLayout.getChildAt(i).setOnClickListener(choiceListener);
        }
        for (int i = 0; i < spacingLayout.getChildCount(); i++) {
            spacingLayout.getChildAt(i).setOnClickListener(choiceListener);
        }
        // Button states and labels come from the stored settings, so the menu matches them before
        // it is first shown.
        showReadChoices();
        updateTheme();
        showAutoReadType();
    }

    /**
     * The cast throws ClassCastException unless this view's context is a BookReadActivity.
     */
    private BookReadActivity reader() {
        return (BookReadActivity) getContext();
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            BookShelfManager settings = BookShelfManager.getInstance();
            switch (v.getId()) {
                case R.id.read_menu_setting_bt:
                    // isSettingShowing also requires the bottom bar to be visible, so while the
                    // bar is hidden this branch always sets the panel to VISIBLE.
                    settingLayout.setVisibility(isSettingShowing() ? GONE : VISIBLE);
                    // These cases return, so the callback never sees these clicks; they are
                    // handled entirely inside the menu.
                    return;
                case R.id.read_menu_more_set_bt:
                    getContext().startActivity(new Intent(getContext(), BookMoreSetActivity.class));
                    return;
                case R.id.read_menu_font_bt:
                    chooseFont();
                    return;
                case R.id.read_menu_auto_slower_bt:
                case R.id.read_menu_auto_faster_bt:
                    // One step per tap, clamped to 1..12: at 12, faster stores 12 again; at 1,
                    // slower stays at 1. The same value is stored and pushed to the reader.
                    int speed = settings.getScrollSpeed() + (v.getId() == R.id.read_menu_auto_faster_bt ? 1 : -1);
                    speed = Math.max(1, Math.min(12, speed));
                    settings.setScrollSpeed(speed);
                    reader().setScrollSpeed(speed);
                    return;
                case R.id.read_menu_auto_type_bt:
                    // Cycles 0, 1, 2, 0 and relabels the button through showAutoReadType.
                    settings.setAutoReadType((settings.getAutoReadType() + 1) % 3);
                    showAutoReadType();
                    return;
                case R.id.read_menu_day_night_switch_bt:
                    // The toggled value is stored before updateTheme reads it back; unlike the
                    // cases above, these clicks still reach the callback after the switch.
                    settings.setNightMode(!settings.isNightMode());
                    updateTheme();
                    break;
                case R.id.read_menu_eyeshield_bt:
                    settings.setEyeMode(!settings.isEyeMode());
                    updateTheme();
                    break;
                case R.id.book_read_menu_font_lessen_bt:
                case R.id.book_read_menu_font_add_bt:
                    // Example: stored 18 plus one tap on plus stores 19; stored 30 plus a tap on
                    // plus stays 30. Only the stored value changes here, and the callback gets the
                    // click afterwards.
                    int size = settings.getTextSize() + (v.getId() == R.id.book_read_menu_font_add_bt ? 1 : -1);
                    settings.setTextSize(Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, size)));
                    break;
                case R.id.book_read_menu_switch_coupling:
                    // Cycles slide, long page and simulation, and calls beginSettingUpdate on the
                    // reader before the callback runs.
                    settings.setPageType((settings.getPageType() + 1) % 3);
                    reader().beginSettingUpdate();
                    break;
                case R.id.book_read_menu_auto_read_bt:
                case R.id.book_read_menu_read_aloud_bt:
                    // The bars close first; the callback then receives the same click.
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

    /** A paper colour or line spacing (the view's tag) is stored, and the reader is told to redraw. */
    private final OnClickListener choiceListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is cast to String, so a child without a String tag throws here.
            String value = (String) v.getTag();
            // The parent decides the kind of choice: a child of paperLayout is a colour, and any
            // other child is treated as a spacing.
            if (v.getParent() == paperLayout) {
                BookShelfManager.getInstance().setBackgroundColor(value);
                // The view id, not the colour string, is posted under this key.
                post("backgorund_view_id", v.getId());
            } else {
                // Spacing tags must parse as integers, for example "8"; a non-numeric tag throws
                // NumberFormatException before anything is stored.
                BookShelfManager.getInstance().setLineSpacing(Integer.parseInt(value));
                post("interval_view_action", value);
            }
            // Re-reads the stored values, so the new choice is highlighted and the others are
            // reset.
            showReadChoices();
        }
    };

    /**
     * Wraps the key and data in an EventMessage and posts it on the default EventBus to any
     * registered subscribers.
     */
    private static void post(String key, Object data) {
        EventMessage<Object> message = new EventMessage<Object>();
        message.setKey(key);
        message.setData(data);
        EventBus.getDefault().post(message);
    }

    /** Marks the stored paper colour and line spacing; the other colours are dimmed. */
    private void showReadChoices() {
        BookShelfManager settings = BookShelfManager.getInstance();
        for (int i = 0; i < paperLayout.getChildCount(); i++) {
            View paper = paperLayout.getChildAt(i);
            // The tag string must equal the stored colour exactly, letter case included, for
            // example "#E8D8B7"; colours that do not match are dimmed to 0.4 alpha.
            paper.setSelected(paper.getTag().equals(settings.getBackgroundColor()));
            paper.setAlpha(paper.isSelected() ? 1f : 0.4f);
        }
        for (int i = 0; i < spacingLayout.getChildCount(); i++) {
            View spacing = spacingLayout.getChildAt(i);
            // Spacing is stored as an int but compared as text, so a tag "8" matches the default
            // 8.
            spacing.setSelected(spacing.getTag().equals(String.valueOf(settings.getLineSpacing())));
        }
    }

    /** Offers the default font and the device's font files; the chosen one is stored and sent to the reader. */
    private void chooseFont() {
        // Entry 0 is the default font; its path matches the stored font path when no font file has
        // been chosen.
        final List<ReadFont> fonts = new ArrayList<ReadFont>();
        fonts.add(new ReadFont(getContext().getString(R.string.reader_font_default_txt), ""));
        // listFiles returns null when the directory cannot be listed, which leaves only the
        // default entry.
        File[] files = fontDir.listFiles();
        if (files != null) {
            // Sorting by File order keeps the list order stable between openings.
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                // Matches .ttf, .otf or .ttc in any case, with at least one character before the
                // dot; the shown name drops the extension, so Foo.TTF appears as Foo.
                if (name.matches("(?i).+\\.(ttf|otf|ttc)")) {
                    fonts.add(new ReadFont(name.substring(0, name.lastIndexOf('.')), file.getAbsolutePath()));
                }
            }
        }
        String[] names = new String[fonts.size()];
        // If the stored path matches no entry, for example because its file was removed, the
        // default entry stays checked.
        int checked = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = fonts.get(i).getName();
            if (fonts.get(i).getLocalPath().equals(BookShelfManager.getInstance().getFontPath())) {
                checked = i;
            }
        }
        new AlertDialog.Builder(getContext()).setTitle(R.string.reader_menu_font_txt)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The path is stored before the post, so any receiver that reads the
                        // setting sees the new font.
                        dialog.dismiss();
                        BookShelfManager.getInstance().setFontPath(fonts.get(which).getLocalPath());
                        post("refresh_read_font", fonts.get(which));
                    }
                }).show();
    }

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
        // At most one popup exists at a time, and one is created only when AdConfig allows it.
        if (topAd == null && AdConfig.getInstance().canShowReadMenuTop()) {
            topAd = new ShelfAdPopup(reader(), AdConfig.getInstance().getReadMenuTop());
            topAd.showAsDropDown(topBar);
        }
    }

    private void dismissTopAd() {
        if (topAd != null) {
            topAd.dismiss();
            // The popup is dismissed, then released, then the field is cleared, so the next
            // showMenu builds a fresh popup.
            topAd.release();
            topAd = null;
        }
    }

    public boolean isSettingShowing() {
        // Both views must be visible; hideMenu hides both, so this is false whenever the menu is
        // closed.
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
        // Rows come ordered by position, and group rows are left out, so slider steps count only
        // non-group chapters.
        for (ChapterBean bean : LitePal.where("novelId = ?", bookId).order("position").find(ChapterBean.class)) {
            if (!bean.isGroup()) {
                chapters.add(bean);
            }
        }
        // The max is the size minus one, or 0 when the list is empty; for example, 120 chapters
        // give progress 0..119.
        chapterSeek.setMax(Math.max(0, chapters.size() - 1));
        ChapterBean current = findChapter(chapterId);
        // When the current id is not among the loaded chapters, the slider keeps its previous
        // progress.
        if (current != null) {
            chapterSeek.setProgress(chapters.indexOf(current));
        }
    }

    public ChapterBean findChapter(String chapterId) {
        for (ChapterBean bean : chapters) {
            // Linear search by oid; it returns null when no chapter matches, including the id of a
            // group row, since those were left out.
            if (bean.getOid().equals(chapterId)) {
                return bean;
            }
        }
        return null;
    }

    public int getChapterCount() {
        return chapters.size();
    }

    /** Immersive reading hides the system bars, or shows them again as the full-screen setting has them. */
    public void setImmersionRead(Activity activity) {
        StatusBarHelper bars = new StatusBarHelper(activity);
        // Either immersive reading or the full-screen setting hides the bars, and the immersion
        // flag is passed on to hideStatusBar.
        if (ScreenMetrics.immersionRead || BookShelfManager.getInstance().isFullscreenMode()) {
            bars.hideStatusBar(ScreenMetrics.immersionRead);
        } else {
            bars.showStatusBar();
        }
        // The toast reports only ScreenMetrics.immersionRead, not the full-screen setting.
        Toast.makeText(activity, ScreenMetrics.immersionRead ? R.string.reader_immersion_on_txt
                : R.string.reader_immersion_off_txt, Toast.LENGTH_SHORT).show();
    }

    public void setTopPadding(int padding) {
        // Only the top padding changes; the other three sides keep their current values.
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
        showChoice(R.id.read_menu_auto_type_bt, BookShelfManager.getInstance().getAutoReadType(), R.string.book_auto_type_scroll_txt,
                R.string.book_auto_type_slide_txt, R.string.book_auto_type_flow_txt);
    }

    /**
     * The index is clamped into the names array, so a stored value of 5 shows the last name and -1
     * shows the first.
     */
    private void showChoice(int viewId, int index, int... names) {
        ((TextView) findViewById(viewId)).setText(names[Math.max(0, Math.min(names.length - 1, index))]);
    }

    public void setBookMarkStatus(boolean marked) {
        bookmarkView.setSelected(marked);
    }

    /** An imported file has no server: its reload, source, comment, report and download buttons go. */
    public void setImportFile(boolean importFile) {
        // One visibility is applied to all five buttons, so calling this again with false brings
        // them all back.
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

    /**
     * Closes the ad popup and drops the chapter list and the callback, so clicks after this only
     * change settings.
     */
    public void release() {
        dismissTopAd();
        chapters.clear();
        callBackListener = null;
    }
}
