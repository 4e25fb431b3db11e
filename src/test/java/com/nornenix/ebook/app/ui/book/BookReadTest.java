/*
 * Runs the reader activity end to end under Robolectric against BookServer, which is started and
 * reset before every test. Each test opens the reader through ReaderTestSupport and then acts on
 * it with menu clicks, volume keys and hand-built touch streams. It checks the current page held
 * by the activity's PageFactory, the LitePal rows the reader writes (shelf position, footprints,
 * bookmarks, imported chapters) and the shared BookShelfManager and ThemeManager settings. Pages
 * and saved rows can arrive after the action that caused them, so results are awaited with UiWait
 * or waitForChapter rather than read at once.
 */
package com.nornenix.ebook.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.FootprintBook;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.MyFootprintActivity;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import bookserver.BookServer;

/** The reader core against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReadTest {

    @Before
    public void startServer() {
        // Both steps run before every test: start makes the server available, and reset follows it
        // so that a server already running from an earlier test begins this one from its starting
        // state.
        BookServer.start();
        BookServer.reset();
    }

    /**
     * Blocks until the first page is shown. Its first chapter id is the book id plus "001", so
     * "101001".
     */
    private static BookReadActivity openLantern() throws Exception {
        return ReaderTestSupport.open(ReaderTestSupport.bookIntent("101", "The Lantern Keeper")).get();
    }

    /** Clicks a reader control, past the menu's double-click guard. */
    private static void click(BookReadActivity activity, int id) {
        click(activity.findViewById(id));
    }

    /**
     * Every click goes through here so that the guard in the previous comment and the looper drain
     * are applied the same way each time.
     */
    private static void click(View view) {
        // Under Robolectric's paused looper this advances the clock rather than blocking, so two
        // clicks in a row land far enough apart that the guard does not drop the second one.
        SystemClock.sleep(450);
        view.performClick();
        // Runs the work the click posted, so its effects can be asserted on the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags across the view from one x to another, as a finger would, and lets the scroll settle. */
    private static void swipe(View view, float fromX, float toX) {
        // Drains a second of pending work first, so an earlier page animation has ended and the
        // gesture starts from a settled page.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // All events share one down time; each event time is an offset from it, so the whole
        // gesture lasts 60 ms.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        // Five moves evenly spaced 10 ms apart. For 395 to 5 the x values are 317, 239, 161, 83
        // and 5; y stays at 200.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, toX, 200, 0));
        // Lets the fling or snap finish, so the page number read afterwards is the final one.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void opensAnOnlineBookAtItsFirstChapter() throws Exception {
        BookReadActivity activity = openLantern();
        BookChapter page = ReaderTestSupport.page(activity);
        assertEquals("101001", page.getChapterId());
        assertEquals(1, page.getReadPage());
        assertTrue(page.getContent(), page.getContent().contains("Every evening, when the bells"));
        // The chapter list for book 101 was stored when the book opened, not only its first
        // chapter text.
        assertTrue(BookShelfManager.getInstance().hasChapters("101"));
        // The list ends at chapter 101004, whose next-chapter id is "-1", the same marker the
        // import test checks for the last imported chapter.
        assertEquals("-1", activity.getChapter("101004").getNid());
    }

    @Test
    public void resumesAShelfBookAtItsSavedChapterAndKeepsThePosition() throws Exception {
        // The empty path and the 0 mark an online book, unlike the local file test, which passes a
        // path and 1.
        CollectBook row = ResourceUtils.createCollectBook("101", "The Lantern Keeper", "", 0);
        row.setReadChapterId("101002");
        row.save();
        // Opening from a shelf row uses the "collectBook" extra instead of "book", and the reader
        // resumes at the row's saved chapter.
        BookReadActivity activity = ReaderTestSupport.open(new Intent().putExtra("collectBook", row)).get();
        assertEquals("101002", ReaderTestSupport.page(activity).getChapterId());
        ReaderTestSupport.factory(activity).nextChapter();
        ReaderTestSupport.waitForChapter(activity, "101003");
        UiWait.until("the saved position", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled until the shelf row reports the new chapter; isNew() being false shows
                // the value came from a stored row and not from an unsaved object.
                CollectBook saved = LitePal.where("collectId = ?", "101").findFirst(CollectBook.class);
                return "101003".equals(saved.getReadChapterId()) && !saved.isNew();
            }
        });
    }

    @Test
    public void theFootprintListsTheBooksOpenedInTheReaderNewestFirst() throws Exception {
        // A shelved book that was never opened is not in it; an opened book that is not shelved is.
        ResourceUtils.createCollectBook("103", "Salt Roads", "", 0);
        // Opened without being shelved; it is opened before the other book, so it must come
        // second.
        ReaderTestSupport.open(ReaderTestSupport.bookIntent("102", "Ashes of the Ninth Gate"));
        openLantern();
        // Each opening writes one footprint row, so two rows mean both openings were recorded
        // before the list screen loads.
        UiWait.until("both openings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LitePal.count(FootprintBook.class) == 2;
            }
        });
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(MyFootprintActivity.class).setup().get()
                .findViewById(R.id.my_footprint_recyclerview);
        List<String> names = new ArrayList<>();
        // The adapter's rows are CollectBook objects; only their names are compared, in adapter
        // order.
        for (Object row : ((BaseQuickAdapter) list.getAdapter()).getData()) {
            names.add(((CollectBook) row).getName());
        }
        assertEquals(Arrays.asList("The Lantern Keeper", "Ashes of the Ninth Gate"), names);
    }

    @Test
    public void turnsPagesInEachModeAndGoesToTheNextChapter() throws Exception {
        // A large text size makes the first chapter run past two pages, which the next assertion
        // checks, so every page step below stays inside chapter 101001.
        BookShelfManager.getInstance().setTextSize(30);
        final BookReadActivity activity = openLantern();
        RecyclerViewPager pager = (RecyclerViewPager) activity.findViewById(R.id.book_read_listview);
        assertTrue(ReaderTestSupport.page(activity).getAllPage() > 2);
        // slide: a volume key turns the page
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, ReaderTestSupport.page(activity).getReadPage());
        // and so does a tap on the right edge of the page
        long time = SystemClock.uptimeMillis();
        float right = pager.getWidth() - 5;
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, right, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, right, 200, 0));
        assertEquals(3, ReaderTestSupport.page(activity).getReadPage());
        // a swipe to the left turns on, one to the right turns back
        swipe(pager, right, 5);
        assertEquals(4, ReaderTestSupport.page(activity).getReadPage());
        swipe(pager, 5, right);
        assertEquals(3, ReaderTestSupport.page(activity).getReadPage());
        // vertical long page
        click(activity, R.id.book_read_menu_switch_coupling);
        ReaderTestSupport.waitForChapter(activity, "101001");
        assertEquals(RecyclerViewPager.ScrollType.vertical, pager.getViewPagerType());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(2, ReaderTestSupport.page(activity).getReadPage());
        // simulation: a tap on the right of the page view turns forward
        click(activity, R.id.book_read_menu_switch_coupling);
        ReaderTestSupport.waitForChapter(activity, "101001");
        // The simulation view is private in the activity, so it is read by reflection.
        PageView pageView = (PageView) ReaderTestSupport.field(activity, "pageView");
        assertEquals(View.VISIBLE, pageView.getVisibility());
        float x = pageView.getWidth() - 5;
        long now = SystemClock.uptimeMillis();
        // The same right-edge tap as in slide mode, but on the page view and at y = 100; it moves
        // the page from 2 to 3.
        pageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        pageView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
        assertEquals(3, ReaderTestSupport.page(activity).getReadPage());
        swipe(pageView, 5, x);
        assertEquals(2, ReaderTestSupport.page(activity).getReadPage());
        // next chapter from the menu
        click(activity, R.id.book_read_menu_next_chapter);
        ReaderTestSupport.waitForChapter(activity, "101002");
        assertEquals(1, ReaderTestSupport.page(activity).getReadPage());
    }

    @Test
    public void fontSizeAndNightModeLayThePagesOutAgain() throws Exception {
        BookReadActivity activity = openLantern();
        // Page count at the starting size; more pages after the increases shows the chapter was
        // split again with the larger text.
        int pages = ReaderTestSupport.page(activity).getAllPage();
        for (int i = 0; i < 8; i++) {
            click(activity, R.id.book_read_menu_font_add_bt);
        }
        assertEquals(26, BookShelfManager.getInstance().getTextSize());
        assertTrue(ReaderTestSupport.page(activity).getAllPage() > pages);

        click(activity, R.id.read_menu_day_night_switch_bt);
        assertTrue(BookShelfManager.getInstance().isNightMode());
        assertEquals(ThemeManager.Mode.night, ThemeManager.getInstance().getMode());
        // The night background is written straight to the reader layout, read here as an opaque
        // colour.
        assertEquals(0xFF333333, ((ColorDrawable) activity.findViewById(R.id.read_book_layout).getBackground()).getColor());
    }

    @Test
    public void paperColourLineSpacingAndFontAreChosenInTheMenu() throws Exception {
        BookReadActivity activity = openLantern();
        click(activity, R.id.read_menu_setting_bt);
        ViewGroup papers = (ViewGroup) activity.findViewById(R.id.read_menu_paper_layout);
        // The second paper swatch. Its colour is saved as a string and applied to the layout with
        // full alpha.
        click(papers.getChildAt(1));
        assertEquals("#00793F", BookShelfManager.getInstance().getBackgroundColor());
        assertEquals(0xFF00793F, ((ColorDrawable) activity.findViewById(R.id.read_book_layout).getBackground()).getColor());

        // Lines on the current page before the change; wider spacing must leave fewer lines on a
        // page of the same height.
        int lines = ReaderTestSupport.page(activity).getContent().split("\n").length;
        ViewGroup spacings = (ViewGroup) activity.findViewById(R.id.read_menu_spacing_layout);
        click(spacings.getChildAt(2));
        assertTrue(spacings.getChildAt(2).isSelected());
        assertTrue(ReaderTestSupport.page(activity).getContent().split("\n").length < lines);

        // The device's fonts: here those of Robolectric's own runtime.
        BookReadMenuView.fontDir = new File(System.getProperty("robolectric.nativeruntime.fontdir"));
        click(activity, R.id.read_menu_font_bt);
        ListView fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(fonts.getCount() > 1);
        // Picks the second font in the list; the first entry is the default typeface, as the reset
        // at the end shows.
        fonts.performItemClick(null, 1, 1);
        assertTrue(BookShelfManager.getInstance().getFontPath().startsWith(BookReadMenuView.fontDir.getPath()));
        assertTrue(ThemeManager.getInstance().getPaint().getTypeface() != Typeface.DEFAULT);
        // back to the defaults, which the other tests lay their pages out with
        click(spacings.getChildAt(1));
        click(activity, R.id.read_menu_font_bt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(Typeface.DEFAULT, ThemeManager.getInstance().getPaint().getTypeface());
    }

    @Test
    public void addsABookmarkAndJumpsBackToIt() throws Exception {
        BookShelfManager.getInstance().setTextSize(30);
        final BookReadActivity activity = openLantern();
        // Moves to page 2 so the bookmark records a page other than the first.
        ReaderTestSupport.factory(activity).nextPage();
        click(activity, R.id.view_readmenu_popview_add_bookmark);
        // The bookmark row stores both chapter and page, and the button shows as selected because
        // the current page now has a mark.
        BookMark mark = LitePal.where("bookId = ?", "101").findFirst(BookMark.class);
        assertEquals("101001", mark.getChapterId());
        assertEquals(2, mark.getPage());
        assertTrue(activity.findViewById(R.id.view_readmenu_popview_add_bookmark).isSelected());

        // Leaves the bookmarked chapter so that jumping back can be seen.
        ReaderTestSupport.factory(activity).nextChapter();
        ReaderTestSupport.waitForChapter(activity, "101002");
        click(activity, R.id.book_read_menu_novel_list_bt);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The drawer's slide-in does not finish under Robolectric; its listener is told as the drawer would.
        activity.onDrawerOpened(activity.findViewById(R.id.activity_novel_dirs_layout));
        // The bookmark list is a fragment whose view is created only after the drawer reports it
        // is open, so the wait checks both the fragment and its single entry.
        UiWait.until("the bookmark list", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Fragment fragment = (Fragment) ReaderTestSupport.field(activity, "bookmarkFragment");
                return fragment != null && fragment.getView() != null && ((ListView) fragment.getView()).getCount() == 1;
            }
        });
        ListView bookmarks = (ListView) ((Fragment) ReaderTestSupport.field(activity, "bookmarkFragment")).getView();
        // Clicking the only bookmark must go back to chapter 101001 at page 2, not to the start of
        // that chapter.
        bookmarks.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ReaderTestSupport.waitForChapter(activity, "101001");
        assertEquals(2, ReaderTestSupport.page(activity).getReadPage());
    }

    @Test
    public void opensALocalTxtFileSplitIntoChapters() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "harbour.txt");
        FileOutputStream out = new FileOutputStream(file);
        // Text before the first heading, followed by three headings each with one line of body.
        out.write(("Foreword text.\n第1章 The Pier\nGulls over the pier.\n第2章 The Tide\nThe tide came in.\n"
                + "第3章 The Boat\nA boat at dawn.\n").getBytes("UTF-8"));
        out.close();
        // A local book: the file path and 1 in place of the online rows' empty path and 0.
        CollectBook row = ResourceUtils.createCollectBook("local7", "Harbour", file.getAbsolutePath(), 1);
        BookReadActivity activity = ReaderTestSupport.open(new Intent().putExtra("collectBook", row)).get();
        // Four chapter rows: the text before the first heading becomes its own chapter, followed
        // by one chapter per heading.
        assertEquals(4, LitePal.where("novelId = ?", "local7").count(com.nornenix.ebook.app.bean.ChapterBean.class));
        // Chapter ids here are indexes, so "1" is the first heading and the foreword is chapter
        // "0", where the reader opens.
        assertEquals("第1章 The Pier", activity.getChapter("1").getName());
        BookChapter page = ReaderTestSupport.page(activity);
        assertEquals("0", page.getChapterId());
        assertTrue(page.getContent(), page.getContent().contains("Foreword text."));
        // Chapter "0" fits on one page, so the next page crosses into chapter "1".
        ReaderTestSupport.factory(activity).nextPage();
        ReaderTestSupport.waitForChapter(activity, "1");
        assertTrue(ReaderTestSupport.page(activity).getContent().contains("Gulls over the pier."));
    }

    @Test
    public void aChapterTheServerLacksShowsLoadFailedAndStopsAutoRead() throws Exception {
        // Points the reader at a chapter id the server does not have, so the page content becomes
        // the LOAD_FAILED text.
        Intent intent = ReaderTestSupport.bookIntent("101", "The Lantern Keeper")
                .putExtra("type", "detail_new_chapter").putExtra("readChapterId", "101999");
        BookReadActivity activity = ReaderTestSupport.open(intent).get();
        assertEquals(PageFactory.LOAD_FAILED, ReaderTestSupport.page(activity).getContent());
        // Auto-read refuses to start on a failed page: it shows a toast and leaves the private
        // autoReading flag false.
        activity.startAutoRead();
        assertEquals(activity.getString(R.string.book_auto_read_failed_stop_txt), ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) ReaderTestSupport.field(activity, "autoReading"));
        assertNotNull(activity);
    }
}
