/*
 * A process-wide singleton over SpHelper keys for reading, shelf and home-menu settings; each
 * getter returns its default when the key was never written. It also writes LitePal rows that keep
 * CollectBook, FootprintBook and BookMark data in step with what the reader loads. Setters write
 * straight through with no range checks, so callers such as the reader menu clamp values before
 * storing them. Two in-memory sets hold session state: chapter ids being fetched, wrapped for use
 * across threads, and book#chapter pairs already reported. Several methods raise ResourceUtils'
 * bookshelf-changed flag so the shelf reloads.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.FootprintBook;
import com.nornenix.ebook.app.bean.HomeMenu;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The reading and shelf preferences, kept in SpHelper, and the updates of shelf rows from newer
 * book data.
 */
public class BookShelfManager {
    private static BookShelfManager instance;
    /** Chapter ids being fetched now, so a second fetch of one is skipped. */
    private final Set<String> loadingChapters = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Created on first call; checking again inside the lock keeps two threads from each creating
     * an instance.
     */
    public static BookShelfManager getInstance() {
        if (instance == null) {
            synchronized (BookShelfManager.class) {
                if (instance == null) {
                    instance = new BookShelfManager();
                }
            }
        }
        return instance;
    }

    private SpHelper sp() {
        return SpHelper.getInstance();
    }

    /** The reading preference picked on first run: true for male. */
    public boolean isMale() {
        return sp().getBoolean("SP_SHELF_MALE_KEY", true);
    }

    public void setMale(boolean male) {
        sp().putBoolean("SP_SHELF_MALE_KEY", male);
    }

    /** The app's night mode, switched from the my tab and read by the reader. */
    public boolean isNightMode() {
        return sp().getBoolean("SP_NIGHT_MODE_KEY", false);
    }

    public void setNightMode(boolean night) {
        sp().putBoolean("SP_NIGHT_MODE_KEY", night);
    }

    public boolean isEyeMode() {
        return sp().getBoolean("SP_EYE_MODE_KEY", false);
    }

    public void setEyeMode(boolean eye) {
        sp().putBoolean("SP_EYE_MODE_KEY", eye);
    }

    /** Reader text size in dp. */
    public int getTextSize() {
        return sp().getInt("SP_READ_TEXT_SIZE_KEY", 18);
    }

    public void setTextSize(int size) {
        sp().putInt("SP_READ_TEXT_SIZE_KEY", size);
    }

    /** Reader line spacing in dp. */
    public int getLineSpacing() {
        return sp().getInt("SP_READ_LINE_SPACING_KEY", 8);
    }

    public void setLineSpacing(int spacing) {
        sp().putInt("SP_READ_LINE_SPACING_KEY", spacing);
    }

    public String getBackgroundColor() {
        return sp().getString("SP_READ_BG_COLOR_KEY", "#E8D8B7");
    }

    public void setBackgroundColor(String color) {
        sp().putString("SP_READ_BG_COLOR_KEY", color);
    }

    /** The reader font's file, "" for the default font. */
    public String getFontPath() {
        return sp().getString("SP_READ_FONT_PATH_KEY", "");
    }

    public void setFontPath(String path) {
        sp().putString("SP_READ_FONT_PATH_KEY", path);
    }

    /** The address of the source chosen for a book's chapters (change source), "" for the book server's own. */
    public String getBookSource(String bookId) {
        // Keyed per book; for example, book id 42 is stored under SP_BOOK_SOURCE_42.
        return sp().getString("SP_BOOK_SOURCE_" + bookId, "");
    }

    public void setBookSource(String bookId, String source) {
        sp().putString("SP_BOOK_SOURCE_" + bookId, source);
    }

    /** Whether the discover tab was opened since its page last changed. */
    public boolean isDiscoverVisited() {
        return sp().getBoolean("SP_DISCOVER_VISITED_KEY", false);
    }

    public void setDiscoverVisited(boolean visited) {
        sp().putBoolean("SP_DISCOVER_VISITED_KEY", visited);
    }

    /** False after a newer discover config, so the discover page loads its address again. */
    public boolean isDiscoverLoaded() {
        return sp().getBoolean("SP_DISCOVER_LOADED_KEY", false);
    }

    public void setDiscoverLoaded(boolean loaded) {
        sp().putBoolean("SP_DISCOVER_LOADED_KEY", loaded);
    }

    /**
     * A home menu counts as updated while its version differs from the one stored when it was
     * last opened; setMenuVersion stores it.
     */
    public boolean isMenuUpdated(String id, String version) {
        // For example, stored "3" and current "4" gives true until setMenuVersion stores "4";
        // TextUtils.equals also accepts null.
        return !TextUtils.equals(sp().getString("SP_HOME_MENU_VER_" + id, ""), version);
    }

    public void setMenuVersion(String id, String version) {
        sp().putString("SP_HOME_MENU_VER_" + id, version);
    }

    /** Stores the versions of the home menus, once their tab is opened, and has the main screen check its dot again. */
    public void storeMenuVersions(List<HomeMenu> menus) {
        // A null list stores nothing, but the refresh event is still posted.
        if (menus != null) {
            for (HomeMenu menu : menus) {
                setMenuVersion(menu.getId(), menu.getVer());
            }
        }
        EventMessage message = new EventMessage();
        message.setKey(EventNames.REFRESH_HOME_MENU);
        EventBus.getDefault().post(message);
    }

    /** Tinting with the app accent colour instead of the skin's. */
    public boolean useAppAccentColor() {
        return sp().getBoolean("SP_APP_ACCENT_COLOR_KEY", false);
    }

    /** Shelf look: 0 grid, 1 list, 2 small list. */
    public int getShelfStyle() {
        return sp().getInt("SP_SHELF_STYLE_KEY", 0);
    }

    public void setShelfStyle(int style) {
        sp().putInt("SP_SHELF_STYLE_KEY", style);
    }

    /** Auto-read scroll speed, 1 to 10. */
    public int getScrollSpeed() {
        return sp().getInt("SP_SCROLL_SPEED_KEY", 5);
    }

    public void setScrollSpeed(int speed) {
        sp().putInt("SP_SCROLL_SPEED_KEY", speed);
    }

    public int getScrollMode() {
        return sp().getInt("SP_SCROLL_MODE_KEY", 0);
    }

    /** Auto read: 0 overlay scroll, 1 horizontal paging, 2 vertical flow. */
    public int getAutoReadType() {
        return sp().getInt("SP_AUTO_READ_TYPE_KEY", 0);
    }

    public void setAutoReadType(int type) {
        sp().putInt("SP_AUTO_READ_TYPE_KEY", type);
    }

    /** Page turning: 0 slide, 1 long page, 2 simulation. */
    public int getPageType() {
        return sp().getInt("SP_PAGE_TYPE_KEY", 0);
    }

    public void setPageType(int pageType) {
        sp().putInt("SP_PAGE_TYPE_KEY", pageType);
    }

    public boolean isSimulationMode() {
        // Page type 2 is the third step of the reader menu's cycle.
        return getPageType() == 2;
    }

    /** Screen-on time: 0 system, 1/2/3 = 3/5/10 minutes, 4 always on. */
    public int getScreenCloseMode() {
        return sp().getInt("SP_SCREEN_CLOSE_MODE_KEY", 0);
    }

    public void setScreenCloseMode(int mode) {
        sp().putInt("SP_SCREEN_CLOSE_MODE_KEY", mode);
    }

    public boolean isVolumeFlipPage() {
        return sp().getBoolean("SP_VOLUME_FLIP_PAGE_KEY", true);
    }

    public void setVolumeFlipPage(boolean on) {
        sp().putBoolean("SP_VOLUME_FLIP_PAGE_KEY", on);
    }

    /** A tap anywhere in full screen turns to the next page. */
    public boolean isFullscreenClickNext() {
        return sp().getBoolean("SP_FULLSCREEN_CLICK_NEXT_KEY", false);
    }

    public void setFullscreenClickNext(boolean on) {
        sp().putBoolean("SP_FULLSCREEN_CLICK_NEXT_KEY", on);
    }

    public boolean isFullscreenMode() {
        return sp().getBoolean("SP_FULLSCREEN_MODE_KEY", false);
    }

    public void setFullscreenMode(boolean on) {
        sp().putBoolean("SP_FULLSCREEN_MODE_KEY", on);
    }

    public boolean isPortrait() {
        return sp().getBoolean("SP_READ_PORTRAIT_KEY", true);
    }

    public void setPortrait(boolean portrait) {
        sp().putBoolean("SP_READ_PORTRAIT_KEY", portrait);
    }

    public boolean isSwipeBackOn() {
        return sp().getBoolean("SP_SWIPE_BACK_KEY", true);
    }

    /** Marks the shelf for a reload, after a skin or a shelf change. */
    public void refresh(boolean changed) {
        ResourceUtils.setBookshelfChanged(true);
    }

    /**
     * Takes the newest chapter of a loaded book into its shelf row, if it is on the shelf, and
     * flags the row as updated, and the shelf as changed, when that chapter changed.
     */
    public void updateBook(Book book) {
        // Without an id there is no shelf row to match, so nothing is written.
        if (book == null || TextUtils.isEmpty(book.getId())) {
            return;
        }
        CollectBook row = LitePal.where("collectId = ?", book.getId()).findFirst(CollectBook.class);
        // Books that are not on the shelf get no row here, and a book without a newest chapter id
        // leaves its row untouched.
        if (row == null || TextUtils.isEmpty(book.getLastChapterId())) {
            return;
        }
        ContentValues values = new ContentValues();
        // The name and update time are written on every call, even when the chapter id has not
        // changed.
        values.put("lastCapterId", book.getLastChapterId());
        values.put("lastCapterName", book.getLastChapter());
        values.put("lastUpdateTime", book.getUpdateTime());
        // Compared with the row read before the update: stored c10 and new c11 set isNew and mark
        // the shelf changed, while c11 again only rewrites the same values.
        if (!TextUtils.equals(row.getLastCapterId(), book.getLastChapterId())) {
            values.put("isNew", true);
            ResourceUtils.setBookshelfChanged(true);
        }
        // Updates every row with this collectId, not only the row found above.
        LitePal.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
    }

    /** Records a book opened in the reader as the newest of the reading footprint. */
    public void addFootprint(Book book, boolean local) {
        FootprintBook row = new FootprintBook();
        row.setCollectId(book.getId());
        row.setName(book.getName());
        row.setIcon(book.getImg());
        row.setAuthor(book.getAuthor());
        // Online books get a null file type.
        row.setFileType(local ? CollectBook.FILE_TYPE_LOCAL : null);
        row.setSaveTime(String.valueOf(System.currentTimeMillis()));
        // Old rows for the book are deleted first, so each book keeps one footprint carrying the
        // newest save time.
        LitePal.deleteAll(FootprintBook.class, "collectId = ?", book.getId());
        row.save();
    }

    /** Takes the first and last chapter of a book's stored chapter rows into its shelf row. */
    public void updateBook(String bookId) {
        // With no order clause, first and last are simply index 0 and the final item in the order
        // LitePal returns the rows.
        List<ChapterBean> chapters = LitePal.where("novelId = ?", bookId).find(ChapterBean.class);
        if (chapters == null || chapters.isEmpty()) {
            return;
        }
        ChapterBean first = chapters.get(0);
        ChapterBean last = chapters.get(chapters.size() - 1);
        ContentValues values = new ContentValues();
        values.put("firstChapterId", first.getOid());
        values.put("lastCapterId", last.getOid());
        values.put("lastCapterName", last.getName());
        LitePal.updateAll(CollectBook.class, values, "collectId = ?", bookId);
        // The shelf is marked changed even when no shelf row matched the id.
        ResourceUtils.setBookshelfChanged(true);
    }

    /** A chapter the server has no text for (hasContent false) is locked. */
    public boolean isChapterLocked(ChapterBean bean, boolean notify) {
        // A null chapter counts as not locked.
        return bean != null && !bean.isHasContent();
    }

    private final Set<String> reportedChapters = new HashSet<String>();

    /** Whether the server already accepted a report of this chapter in this session. */
    public boolean isFailureReported(String bookId, String chapterId) {
        // The key joins the ids with #, so book 7, chapter 12 is "7#12"; the set lives only in
        // memory and is empty again in a new process.
        return reportedChapters.contains(bookId + "#" + chapterId);
    }

    public void setFailureReported(String bookId, String chapterId) {
        reportedChapters.add(bookId + "#" + chapterId);
    }

    /** Whether the chapter's text was saved to disk (imported or downloaded). */
    public boolean isChapterSaved(String bookId, String chapterId, boolean checkFile) {
        return ChapterContentStore.hasChapterFile(bookId, chapterId);
    }

    /** The stored chapter row of a book, or null. */
    public ChapterBean getChapter(String bookId, String chapterId) {
        // Both ids must match, since chapter rows are stored per book; it returns the first such
        // row.
        return LitePal.where("novelId = ? and oid = ?", bookId, chapterId).findFirst(ChapterBean.class);
    }

    public String getChapterName(String bookId, String chapterId) {
        ChapterBean chapter = getChapter(bookId, chapterId);
        return chapter == null ? null : chapter.getName();
    }

    public boolean hasChapters(String bookId) {
        return LitePal.where("novelId = ?", bookId).count(ChapterBean.class) > 0;
    }

    public boolean isChapterLoading(String chapterId) {
        return loadingChapters.contains(chapterId);
    }

    /**
     * Callers add an id when a fetch starts and remove it when it ends; an id that is never
     * removed keeps later fetches of it skipped until clearCache or release.
     */
    public void setChapterLoading(String chapterId, boolean loading) {
        if (loading) {
            loadingChapters.add(chapterId);
        } else {
            loadingChapters.remove(chapterId);
        }
    }

    public void addBookmark(Context context, String bookId, String chapterId, String chapterName, String progress, int page) {
        // Every call saves a new row; this method does not check for an existing mark, which
        // hasBookmark does separately.
        BookMark mark = new BookMark();
        mark.setBookId(bookId);
        mark.setChapterId(chapterId);
        mark.setChapterName(chapterName);
        mark.setProgress(progress);
        mark.setPage(page);
        mark.setTime(System.currentTimeMillis());
        mark.save();
    }

    public boolean hasBookmark(String bookId, String chapterId, int page) {
        // The page number is passed as a String, like the other where arguments.
        return LitePal.where("bookId = ? and chapterId = ? and page = ?", bookId, chapterId, String.valueOf(page)).count(BookMark.class) > 0;
    }

    /** Forgets the chapters being fetched, when the reader closes. */
    public void clearCache() {
        loadingChapters.clear();
    }

    public void release() {
        loadingChapters.clear();
    }
}
