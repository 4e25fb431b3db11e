/*
 * Turns a book's chapters into pages for the reader. loadPage fetches a chapter's text on the
 * background executor and posts it to the handler, where showChapter splits it with the current
 * paint and view size into BookChapter entries that back the pager adapter. The pages list holds
 * the current chapter followed by any chapters preloaded behind it, and it is only changed on the
 * handler thread. Turning past either end of the list moves to the neighbouring chapter through
 * the pid/nid links stored in the chapter rows. The view size must be set before layout; until
 * then a loaded chapter waits as pending for relayout.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBannerHelper;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import org.json.JSONObject;
import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the reader's chapters (from the session store, the chapter files or the book server),
 * splits them into pages that fit the measured view with the current text style, and feeds the
 * pages to the pager and the curl view. Page numbers are 1-based; page 0 means the first page.
 */
public class PageFactory {
    /**
     * Returned instead of text when a chapter could not be loaded; paginate turns it into a single
     * page, and drawPage replaces it with the failure message.
     */
    public static final String LOAD_FAILED = "LOAD_FAILED";
    /**
     * Page request meaning the chapter's last page, used when turning back into the previous
     * chapter.
     */
    private static final int LAST_PAGE = Integer.MAX_VALUE;

    private final BookReadActivity activity;
    private final Handler handler;
    private final ChapterDao chapterDao;
    private final RecyclerViewPager pager;
    /**
     * Flat list of every page the pager shows, in reading order; it may span the current chapter
     * and chapters appended by preloadChapter.
     */
    private final List<BookChapter> pages = new ArrayList<BookChapter>();
    private final PageAdapter adapter = new PageAdapter();
    /**
     * Optional curl view, redrawn after page changes when set.
     */
    private PageView pageView;

    private String bookId;
    private String chapterId;
    private int viewWidth;
    private int viewHeight;
    private int topOffset;
    private boolean portrait = true;
    private boolean bannerShowing;
    private boolean restoring;
    private boolean refreshing;
    private boolean speaking;
    private boolean autoReading;
    private boolean localBook;
    private boolean turnBack;
    /**
     * Set before a background load starts and cleared in showChapter; isReady and relayout read it
     * while the load runs.
     */
    private volatile boolean loading;
    /**
     * Chapter loaded before the view size was known, with the page it should open at; relayout
     * shows it once both sizes are positive.
     */
    private String pendingChapter;
    private int pendingPage;
    /**
     * Adapter position whose page gets an ad when it is bound, or -1 for none; insertAd chooses
     * the insert ad over the last-page ad.
     */
    private int adPosition = -1;
    private boolean insertAd;

    public PageFactory(BookReadActivity activity, Handler handler, ChapterDao chapterDao, RecyclerViewPager pager) {
        this.activity = activity;
        this.handler = handler;
        this.chapterDao = chapterDao;
        this.pager = pager;
        // Every page the pager settles on goes through onPageSelected, which drives progress,
        // preloading and ads.
        pager.setAdapter(adapter);
        pager.setOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void onPageChanged(int position) {
                onPageSelected(position);
            }
        });
    }

    public void setChapter(String bookId, String chapterId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    public void openPage(int page) {
        loadPage(page);
    }

    /** Loads the current chapter off the UI thread and shows it at the given page. */
    public void loadPage(final int page) {
        // Set before the task is queued, so isReady turns false at once and further chapter turns
        // wait until showChapter runs.
        loading = true;
        // Captures the id now, so a later change of chapterId does not change what this task
        // loads.
        final String id = chapterId;
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String cid = id;
                if (!localBook) {
                    // Online books get their chapter list first, so the rows with pid/nid links
                    // exist before the first chapter is looked up and before pages are turned.
                    loadChapterList(bookId);
                }
                if (TextUtils.isEmpty(cid)) {
                    // With no chapter chosen, opens the book's lowest-positioned row whose url is
                    // not GROUP_URL; with no rows the id stays empty and no server fetch is made
                    // for it.
                    ChapterBean first = LitePal.where("novelId = ? and url != ?", bookId, ChapterBean.GROUP_URL)
                            .order("position").findFirst(ChapterBean.class);
                    cid = first != null ? first.getOid() : "";
                }
                final String chapter = cid;
                final String text = loadText(cid);
                // Layout and every pager change happen on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showChapter(chapter, text, page);
                    }
                });
            }
        });
    }

    /**
     * Fetches and stores an online book's chapter list when it has none: the server's groups and
     * chapters, with each chapter linked to its neighbours (pid/nid, "-1" at the ends) and
     * numbered by position. Returns whether the book has chapters.
     */
    public static boolean loadChapterList(String bookId) {
        // Any stored row, group or chapter, counts as a list, so the server is asked at most once
        // while rows exist.
        if (LitePal.where("novelId = ?", bookId).count(ChapterBean.class) > 0) {
            return true;
        }
        try {
            JSONObject result = HttpCache.getJson(ApiUrls.getChapterListUrl(bookId));
            if (result == null) {
                return false;
            }
            List<ChapterBean> list = GsonDataHelper.formListToChapterBean(bookId, result);
            List<ChapterBean> chapters = new ArrayList<ChapterBean>();
            // Groups stay in the saved list but are left out of the numbering and links, so
            // positions and neighbours skip over them.
            for (ChapterBean bean : list) {
                if (!bean.isGroup()) {
                    chapters.add(bean);
                }
            }
            // For three chapters A, B and C: A gets position 0, pid -1, nid B; B gets 1, A, C; C
            // gets 2, B, -1.
            for (int i = 0; i < chapters.size(); i++) {
                ChapterBean bean = chapters.get(i);
                bean.setPosition(i);
                bean.setPid(i == 0 ? "-1" : chapters.get(i - 1).getOid());
                bean.setNid(i == chapters.size() - 1 ? "-1" : chapters.get(i + 1).getOid());
            }
            // Saves groups and chapters together; the chapter beans carry the values just set
            // because they are the same objects held in list.
            LitePal.saveAll(list);
            // A reply holding only groups returns false even though its rows were saved.
            return chapters.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The chapter's text from the session store, its file, or the book server; LOAD_FAILED if none. */
    private String loadText(String cid) {
        // A chapter already in the session store skips disk, network and the source check.
        String text = chapterDao.getText(cid);
        if (text != null) {
            return text;
        }
        // The source is read before any loading, so a change during a slow fetch can be detected
        // below.
        String source = BookShelfManager.getInstance().getBookSource(bookId);
        text = ChapterContentStore.readContent(bookId, cid);
        // Only online books go to the server, and an empty id is never requested.
        if (text == null && !localBook && !TextUtils.isEmpty(cid)) {
            text = fetchText(cid);
        }
        // An imported file's chapters are written by AppService off the importing thread: wait
        // for the chapter's file for up to 5 s.
        for (int i = 0; text == null && localBook && BookShelfManager.getInstance().getChapter(bookId, cid) != null && i < 100; i++) {
            SystemClock.sleep(50);
            text = ChapterContentStore.readContent(bookId, cid);
        }
        if (!source.equals(BookShelfManager.getInstance().getBookSource(bookId))) {
            // The source was changed while this chapter was fetched: fetch it from the new one.
            return loadText(cid);
        }
        // Empty text also counts as a failure, and failures are not stored, so a later load tries
        // again.
        if (TextUtils.isEmpty(text)) {
            return LOAD_FAILED;
        }
        chapterDao.putText(cid, text);
        return text;
    }

    private String fetchText(String cid) {
        try {
            JSONObject result = HttpCache.getJson(ApiUrls.getChapterUrl(bookId, cid));
            if (result != null) {
                // Takes data.content from the reply; a missing object or empty content gives null,
                // which loadText reports as a failure.
                JSONObject data = result.optJSONObject("data");
                String content = data != null ? data.optString("content") : "";
                return TextUtils.isEmpty(content) ? null : content;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showChapter(String cid, String text, int page) {
        loading = false;
        // The shown chapter becomes current even when none was requested, as when the first
        // chapter was looked up.
        chapterId = cid;
        if (viewWidth <= 0 || viewHeight <= 0) {
            // Laid out once the view size is known (relayout).
            pendingChapter = cid;
            pendingPage = page;
            return;
        }
        pendingChapter = null;
        // The pager starts again from this chapter: no other chapter's pages are held, so the
        // next one is appended again when it is preloaded.
        chapterDao.clearPages();
        pages.clear();
        // paginate also stores the layout in chapterDao, where getChapterText and the progress
        // text read it.
        List<String> list = paginate(cid, text);
        addPages(cid, list);
        adapter.notifyDataSetChanged();
        int index;
        // A turn back or LAST_PAGE opens the last page; otherwise page n opens index n-1, clamped:
        // page 0 or 1 gives index 0, and page 9 of a 5-page chapter gives index 4.
        if (turnBack || page == LAST_PAGE) {
            index = list.size() - 1;
        } else {
            index = page <= 1 ? 0 : Math.min(page, list.size()) - 1;
        }
        // turnBack applies to one load only.
        turnBack = false;
        pager.jumpTo(index);
        activity.hideLoadingLayout();
        // Exactly one of these follows a load, in this order of priority: settings refresh, auto
        // scroll reading, plain page display.
        if (refreshing) {
            activity.endSettingUpdate();
        } else if (autoReading) {
            activity.startScrollRead();
        } else {
            activity.showPages();
        }
        restoring = false;
        // A failed chapter does not start the preload of the next one.
        if (!LOAD_FAILED.equals(text)) {
            activity.preloadNextChapter(cid);
        }
    }

    private List<String> paginate(String cid, String text) {
        List<String> list;
        if (LOAD_FAILED.equals(text)) {
            list = new ArrayList<String>();
            list.add(LOAD_FAILED);
        } else {
            // The text area is the view less 15dp on each side and the 30dp strips above and
            // below, the same margins drawPage uses, so a laid-out page fits what is drawn.
            TextPaint paint = ThemeManager.getInstance().getPaint();
            int padding = DisplayUtils.dp2px(15.0F);
            int lines = linesPerPage(viewHeight - 2 * DisplayUtils.dp2px(30.0F), paint, ThemeManager.getInstance().getLineSpacing());
            list = splitPages(text, paint, viewWidth - 2 * padding, lines);
        }
        chapterDao.putPages(cid, list);
        return list;
    }

    private void addPages(String cid, List<String> list) {
        // Each page records its 1-based number and the chapter's page count, which the progress
        // text, ads and the page footer read.
        String name = BookShelfManager.getInstance().getChapterName(bookId, cid);
        for (int i = 0; i < list.size(); i++) {
            pages.add(new BookChapter(cid, name, i + 1, list.size(), list.get(i)));
        }
    }

    /** How many lines of the paint's text fit into the height, with spacing between lines. */
    public static int linesPerPage(int height, Paint paint, int spacing) {
        // Spacing falls only between lines, hence height + spacing: with font spacing 40, spacing
        // 10 and height 540, (540+10)/50 gives 11 lines, and at least one line is always returned.
        int lineHeight = (int) Math.ceil(paint.getFontSpacing()) + spacing;
        return Math.max(1, (height + spacing) / lineHeight);
    }

    /**
     * Splits a chapter into pages of at most linesPerPage lines no wider than width. Each
     * non-blank paragraph starts on a new line, trimmed and indented by two ideographic spaces;
     * blank lines are dropped. A page's lines are joined with '\n'.
     */
    public static List<String> splitPages(String text, Paint paint, int width, int linesPerPage) {
        List<String> lines = new ArrayList<String>();
        // Splits on \n only; a \r left at a line end is stripped as whitespace by the trim pattern
        // below.
        for (String paragraph : text.split("\n")) {
            String line = paragraph.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
            if (line.length() == 0) {
                continue;
            }
            line = "\u3000\u3000" + line;
            while (line.length() > 0) {
                // breakText returns how many leading characters fit in width; forcing at least one
                // keeps the loop moving when a single character is wider than the page.
                int count = Math.max(1, paint.breakText(line, true, width, null));
                lines.add(line.substring(0, count));
                line = line.substring(count);
            }
        }
        List<String> result = new ArrayList<String>();
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0 && i % linesPerPage == 0) {
                result.add(page.toString());
                page.setLength(0);
            }
            if (page.length() > 0) {
                page.append('\n');
            }
            page.append(lines.get(i));
        }
        // Text with no non-blank paragraph still gives one empty page, so a chapter never has zero
        // pages.
        if (page.length() > 0 || result.isEmpty()) {
            result.add(page.toString());
        }
        return result;
    }

    private void onPageSelected(int position) {
        final BookChapter chapter = getChapterAt(position);
        if (chapter == null) {
            return;
        }
        // Moving into a preloaded chapter changes the current chapter without reloading the pages.
        boolean changed = !chapter.getChapterId().equals(chapterId);
        chapterId = chapter.getChapterId();
        String progress = chapterDao.getProgress(chapterId, chapter.getReadPage());
        activity.setReadProgress(chapterId, progress, chapter.getReadPage());
        activity.updateChapterInfo(chapter);
        activity.refreshBookmarkStatus();
        // Asks for the chapter after the last one held when a new chapter is entered or the reader
        // is within two pages of the end; preloadChapter ignores chapters already held.
        if (changed || position >= pages.size() - 2) {
            activity.preloadNextChapter(pages.get(pages.size() - 1).getChapterId());
        }
        // Saved on every page change, off the UI thread.
        saveReadPosition(chapterId, chapter.getReadPage());
        if (speaking) {
            activity.restartSpeech();
        }
        if (pageView != null) {
            pageView.invalidate();
        }
        showPageAd(position, chapter);
    }

    /**
     * The page in view gets its ad, now or when it is bound: the insert ad on a page for which the
     * reader wants an ad page, else the last-page ad (text link or banner) on a chapter's last page.
     */
    private void showPageAd(int position, BookChapter chapter) {
        AdConfig config = AdConfig.getInstance();
        // Reset first, so the ad slot never stays on a page the reader has left.
        adPosition = -1;
        if (LOAD_FAILED.equals(chapter.getContent())) {
            return;
        }
        if (activity.shouldShowAdPage() && config.canShowInsertStsw()) {
            insertAd = true;
        } else if (chapter.getReadPage() == chapter.getAllPage() && (config.canShowTextLink() || config.canShowBannerLastPage())) {
            insertAd = false;
        } else {
            return;
        }
        adPosition = position;
        // The holder is null while the page is not bound; onBindViewHolder then loads the ad
        // through adPosition.
        RecyclerView.ViewHolder holder = pager.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            loadPageAd((PageItemView) holder.itemView);
        }
    }

    private void loadPageAd(PageItemView view) {
        if (insertAd) {
            AdBannerHelper.getInstance().loadPageAd(activity, view.adLayout, view.chapter);
        } else {
            AdBannerHelper.getInstance().refreshPageAd(activity, view.adLayout, view.chapter);
        }
    }

    /** Keeps the reading position of a shelved book in its CollectBook row. */
    private void saveReadPosition(final String cid, final int page) {
        // bookId is captured now, so a book switch before the task runs does not change which row
        // is updated; books with no CollectBook row update nothing.
        final String id = bookId;
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("readChapterId", cid);
                values.put("readPage", page);
                LitePal.updateAll(CollectBook.class, values, "collectId = ?", id);
            }
        });
    }

    /** Runs on the chapter executor: loads the chapter and appends it if it follows the loaded pages. */
    public void preloadChapter(String bookId, final String oid, String name) {
        // Drops requests for a book other than the one open, as after switching books.
        if (!bookId.equals(this.bookId)) {
            return;
        }
        // The loading mark spans loadText, which blocks this executor thread for the network
        // fetch.
        BookShelfManager.getInstance().setChapterLoading(oid, true);
        final String text = loadText(oid);
        BookShelfManager.getInstance().setChapterLoading(oid, false);
        if (LOAD_FAILED.equals(text)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The pages may have been replaced since the load started; nothing is appended
                // before a chapter is shown or before the view is laid out.
                if (pages.isEmpty() || viewWidth <= 0) {
                    return;
                }
                // Skips a chapter already held, so duplicate preload requests append nothing.
                for (BookChapter page : pages) {
                    if (page.getChapterId().equals(oid)) {
                        return;
                    }
                }
                ChapterBean last = activity.getChapter(pages.get(pages.size() - 1).getChapterId());
                // Appends only the direct successor of the last held chapter, keeping pages in
                // reading order; any other chapter stays only in the store.
                if (last != null && oid.equals(last.getNid())) {
                    int start = pages.size();
                    addPages(oid, paginate(oid, text));
                    // Inserts only the new range, so the page in view keeps its position.
                    adapter.notifyItemRangeInserted(start, pages.size() - start);
                }
            }
        });
    }

    public void setViewSize(int width, int height) {
        // While either size is 0 nothing is laid out: showChapter keeps the chapter pending and
        // relayout returns.
        viewWidth = width;
        viewHeight = height;
    }

    /** Splits the current chapter again (new size, font or spacing), keeping the place in it. */
    public void relayout() {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        if (pendingChapter != null) {
            // A pending chapter with no stored text, such as a failed one, is shown as the failure
            // page.
            String text = chapterDao.getText(pendingChapter);
            showChapter(pendingChapter, text != null ? text : LOAD_FAILED, pendingPage);
            return;
        }
        BookChapter current = getChapterAt(pager.getCurrentPosition());
        // A load in progress lays out its own chapter with the current settings when it finishes.
        if (current == null || loading) {
            return;
        }
        String text = chapterDao.getText(current.getChapterId());
        int page = current.getReadPage();
        if (text != null) {
            List<String> list = paginate(current.getChapterId(), text);
            // Keeps the same fraction of the chapter: page 5 of 10 becomes 4 * 20 / 10 + 1 = 9 of
            // 20; the long product cannot overflow int.
            page = (int) ((page - 1) * (long) list.size() / current.getAllPage()) + 1;
        }
        // Reshowing clears every held page, so preloaded chapters are dropped and preloaded again
        // afterwards.
        showChapter(current.getChapterId(), text != null ? text : LOAD_FAILED, page);
    }

    public void scrollToPosition(int position) {
        // An out-of-range position leaves the pager where it is but still redraws the curl view.
        if (position >= 0 && position < pages.size()) {
            pager.jumpTo(position);
        }
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    public void scrollToReadPosition() {
        scrollToPosition(pager.getCurrentPosition());
    }

    public boolean isReady() {
        return !loading && !pages.isEmpty();
    }

    public void nextPage() {
        int position = pager.getCurrentPosition();
        // Within the held pages, including preloaded chapters, the pager just turns.
        if (position + 1 < pages.size()) {
            pager.turnTo(position + 1);
            return;
        }
        // Past the last held page, it moves on only when no load is running.
        if (!isReady()) {
            return;
        }
        BookChapter chapter = getChapterAt(position);
        ChapterBean bean = chapter != null ? activity.getChapter(chapter.getChapterId()) : null;
        // A missing row, or a next id of -1 or empty, marks the book's end; the read-end screen
        // opens only when the activity confirms the last page.
        if (bean == null || "-1".equals(bean.getNid()) || TextUtils.isEmpty(bean.getNid())) {
            if (activity.isLastPage(true)) {
                activity.openReadEnd();
            }
            return;
        }
        // Loads the next chapter from its first page, replacing all held pages.
        chapterId = bean.getNid();
        loadPage(0);
    }

    public void previousPage() {
        int position = pager.getCurrentPosition();
        if (position > 0) {
            pager.turnTo(position - 1);
            return;
        }
        if (isReady() && hasPrevious()) {
            // turnBack makes showChapter open the previous chapter at its last page.
            turnBack = true;
            // hasPrevious has just confirmed that the row exists and has a pid.
            chapterId = activity.getChapter(chapterId).getPid();
            loadPage(LAST_PAGE);
        }
    }

    private boolean hasPrevious() {
        ChapterBean bean = activity.getChapter(chapterId);
        return bean != null && !TextUtils.isEmpty(bean.getPid()) && !"-1".equals(bean.getPid());
    }

    public void nextChapter() {
        ChapterBean bean = activity.getChapter(chapterId);
        if (bean != null && !TextUtils.isEmpty(bean.getNid()) && !"-1".equals(bean.getNid())) {
            chapterId = bean.getNid();
            // Unlike nextPage, this jumps from any page and shows the loading layout, which
            // showChapter hides.
            activity.showLoadingLayout();
            loadPage(0);
        }
    }

    public void previousChapter() {
        if (hasPrevious()) {
            chapterId = activity.getChapter(chapterId).getPid();
            activity.showLoadingLayout();
            loadPage(0);
        }
    }

    public BookChapter getChapterAt(int position) {
        if (position < 0 || position >= pages.size()) {
            return null;
        }
        return pages.get(position);
    }

    /** The page in view. */
    public BookChapter getCurrentPage() {
        return getChapterAt(pager.getCurrentPosition());
    }

    /** The text of a chapter's page (page 0 counts as 1), LOAD_FAILED for a failed chapter, or null. */
    public String getChapterText(String chapterId, int page) {
        int read = Math.max(page, 1);
        for (BookChapter chapter : pages) {
            // A failed chapter has a single page, so any page number returns its LOAD_FAILED
            // content.
            if (chapter.getChapterId().equals(chapterId) && (chapter.getReadPage() == read || LOAD_FAILED.equals(chapter.getContent()))) {
                return chapter.getContent();
            }
        }
        // Falls back to the stored layout for chapters not held in pages; a page beyond its end
        // gives null.
        List<String> list = chapterDao.getPages(chapterId);
        return list != null && read <= list.size() ? list.get(read - 1) : null;
    }

    public void scrollNextPage(boolean smooth) {
        int next = pager.getCurrentPosition() + 1;
        if (next < pages.size()) {
            if (smooth) {
                pager.turnTo(next);
            } else {
                pager.jumpTo(next);
            }
        } else {
            // At the last held page this becomes nextPage, which may load the next chapter.
            nextPage();
        }
    }

    public void turnPage(boolean back) {
        if (back || turnBack) {
            previousPage();
        } else {
            nextPage();
        }
    }

    public void simulateNextPage() {
        nextPage();
    }

    public void simulatePreviousPage() {
        previousPage();
    }

    public boolean hasPendingContent() {
        return pendingChapter != null;
    }

    public void notifyChanged() {
        adapter.notifyDataSetChanged();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    public void refreshTheme() {
        notifyChanged();
    }

    public void refreshTime() {
        notifyChanged();
    }

    public void onOrientationChanged() {
        pager.stopScroll();
    }

    /** Lays the pages out again once the new size has been measured. */
    public void reload(Object unused, boolean smooth) {
        // Posting waits for the pager's next pass so the size from setViewSize is in place;
        // neither argument is read.
        pager.post(new Runnable() {
            @Override
            public void run() {
                relayout();
            }
        });
    }

    public void setOrientation(boolean portrait, int topOffset) {
        this.portrait = portrait;
        this.topOffset = topOffset;
    }

    public void setPageView(PageView pageView) {
        this.pageView = pageView;
    }

    public void setBannerShowing(boolean showing) {
        bannerShowing = showing;
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setSpeaking(boolean speaking) {
        this.speaking = speaking;
    }

    public void setAutoReading(boolean autoReading) {
        this.autoReading = autoReading;
    }

    public void setLocalBook(boolean localBook) {
        this.localBook = localBook;
    }

    public void setTurnBack(boolean turnBack) {
        this.turnBack = turnBack;
    }

    /**
     * Draws a page: its lines in the page text style and, unless the long-page strip shows them,
     * the chapter name above and the page number below.
     */
    public static void drawPage(Context context, Canvas canvas, BookChapter chapter, int width, int height) {
        if (chapter == null) {
            return;
        }
        TextPaint paint = ThemeManager.getInstance().getPaint();
        int padding = DisplayUtils.dp2px(15.0F);
        int strip = DisplayUtils.dp2px(30.0F);
        String content = chapter.getContent();
        if (LOAD_FAILED.equals(content)) {
            content = context.getString(R.string.reader_chapter_load_failed_txt);
        }
        // The first baseline starts below the top strip; subtracting the negative ascent moves it
        // down by the text's height above the baseline.
        float y = strip - paint.ascent();
        // Same line height as linesPerPage, so the lines paginate put on a page fit within it.
        float lineHeight = (float) Math.ceil(paint.getFontSpacing()) + ThemeManager.getInstance().getLineSpacing();
        for (String line : content.split("\n")) {
            canvas.drawText(line, padding, y, paint);
            y += lineHeight;
        }
        if (BookShelfManager.getInstance().getPageType() != 1) {
            // A 12dp copy of the paint draws the name in the top strip and the page number in the
            // bottom strip, leaving the text paint unchanged.
            TextPaint small = new TextPaint(paint);
            small.setTextSize(DisplayUtils.dp2px(12.0F));
            if (chapter.getChapterName() != null) {
                canvas.drawText(chapter.getChapterName(), padding, strip * 2 / 3, small);
            }
            canvas.drawText(BookPageTextView.pageText(chapter.getReadPage(), chapter.getAllPage()), padding,
                    height - strip / 3, small);
        }
    }

    /** A pager item: one page drawn to the pager's size, with a container for the page's ad at its foot. */
    private static class PageItemView extends FrameLayout {
        private BookChapter chapter;
        private final LinearLayout adLayout;

        PageItemView(Context context) {
            super(context);
            // FrameLayout skips onDraw by default; this enables it so the page is drawn.
            setWillNotDraw(false);
            adLayout = new LinearLayout(context);
            adLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            // The ad sits just above the 30dp footer strip where the page number is drawn.
            params.bottomMargin = DisplayUtils.dp2px(30.0F);
            addView(adLayout, params);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawPage(getContext(), canvas, chapter, getWidth(), getHeight());
        }
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new PageItemView(parent.getContext());
            // Each item takes the pager's full size once it is measured, one page per screen;
            // before that it matches its parent.
            view.setLayoutParams(new RecyclerView.LayoutParams(parent.getWidth() > 0 ? parent.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT,
                    parent.getHeight() > 0 ? parent.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PageItemView view = (PageItemView) holder.itemView;
            view.chapter = pages.get(position);
            // Recycled views drop any earlier page's ad; only the page at adPosition gets one
            // again.
            view.adLayout.removeAllViews();
            if (position == adPosition) {
                loadPageAd(view);
            }
            view.invalidate();
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }
}
