/*
 * Opens BookDetailActivity and BookNovelDirActivity under Robolectric with a Book that carries
 * only an id and a name, then checks what they load from BookServer and what their buttons do.
 * openDetail builds the activity, gives it window focus and waits for the author text, so every
 * test using it starts from a loaded detail. Between taps on one screen, nextSecond moves the main
 * looper past the one-second guard on its buttons. Shelf state is read back through
 * ShelfSelectionStore and LitePal. AppStateManager is reset around the cache test because its book
 * map outlives a single test.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.reader.AppStateManager;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.User;
import com.google.gson.Gson;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookNovelDirActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.widget.RateBookDialog;
import com.nornenix.ebook.app.widget.TipDialog;
import com.nornenix.ebook.app.widget.pinnedheaderlistview.SectionPinListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** The book detail screen and the chapter list, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    @Before
    public void startServer() {
        BookServer.start();
        // Reset undoes the score and ticket changes that the rating and recommend tests make on
        // the server.
        BookServer.reset();
    }

    /**
     * Only id and name are set, so anything else a screen shows had to come from the server.
     */
    private static Intent bookIntent(String id, String name) {
        Book book = new Book();
        book.setId(id);
        book.setName(name);
        return new Intent().putExtra("book", book);
    }

    private static BookDetailActivity openDetail(String id, String name) throws Exception {
        return openDetail(BookDetailActivity.class, id, name);
    }

    /**
     * Generic, so a subclass of the detail activity can be opened with the same wait.
     */
    private static <T extends BookDetailActivity> T openDetail(Class<T> type, String id, String name) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, bookIntent(id, name)).setup();
        // Robolectric's setup does not deliver window focus, so it is sent here by hand.
        controller.windowFocusChanged(true);
        final T activity = controller.get();
        UiWait.until("the book's detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Mara Vell is the author expected for both 101 and 102; a book by anyone else
                // would never satisfy this wait.
                return text(activity, R.id.activity_book_detail_author_txt).contains("Mara Vell");
            }
        });
        return activity;
    }

    /** The detail screen's buttons drop a tap that comes within a second of the last. */
    private static void nextSecond() {
        // 1100 ms passes the one-second window with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Casts unchecked, so the id must name a TextView or a subclass such as Button; the shelf
     * button's label is read this way.
     */
    private static String text(BookDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheBookAndTogglesTheShelf() throws Exception {
        BookDetailActivity activity = openDetail("101", "The Lantern Keeper");
        assertEquals("The Lantern Keeper", text(activity, R.id.activity_book_detail_name_txt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_detail_author_layout).getVisibility());
        // The loading cover is gone once the detail has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.public_loadingview).getVisibility());
        final RecyclerView comments = (RecyclerView) activity.findViewById(R.id.book_detail_comment_recyclerview);
        // The comments are waited for on their own even after openDetail has returned.
        UiWait.until("the comments", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return comments.getVisibility() == View.VISIBLE && UiWait.count(comments) > 0;
            }
        });

        // The first tap shelves 101 and relabels the button to remove. The immediate second tap is
        // dropped. After nextSecond, the third tap removes the book and the label returns to add.
        activity.findViewById(R.id.activity_book_detail_add_shelf_bt).performClick();
        assertNotNull(new ShelfSelectionStore().getCollectBook("101"));
        assertEquals(activity.getString(R.string.txt_remove_bookshlef_txt), text(activity, R.id.activity_book_detail_add_shelf_bt));
        activity.findViewById(R.id.activity_book_detail_add_shelf_bt).performClick();
        assertNotNull("a second tap within a second is dropped", new ShelfSelectionStore().getCollectBook("101"));
        nextSecond();
        activity.findViewById(R.id.activity_book_detail_add_shelf_bt).performClick();
        assertNull(new ShelfSelectionStore().getCollectBook("101"));
        assertEquals(activity.getString(R.string.txt_add_bookshlef_txt), text(activity, R.id.activity_book_detail_add_shelf_bt));

        nextSecond();
        activity.findViewById(R.id.activity_book_detail_read_bt).performClick();
        Intent read = UiWait.nextStarted();
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        // The reader gets the same Book, id 101, under the extra book.
        assertEquals("101", ((Book) read.getSerializableExtra("book")).getId());

        nextSecond();
        // Tapping the newest chapter row opens the chapter list.
        activity.findViewById(R.id.book_detail_new_chapter_layout).performClick();
        Intent dirs = UiWait.nextStarted();
        assertEquals(BookNovelDirActivity.class.getName(), dirs.getComponent().getClassName());
    }

    @Test
    public void detailShowsScoreIntroNewestChapterAndFadesInItsToolbar() throws Exception {
        BookDetailActivity activity = openDetail("101", "The Lantern Keeper");
        // startsWith lets the score text carry more after 9.1.
        assertTrue(text(activity, R.id.activity_book_detail_starbar_txt).startsWith("9.1"));
        assertTrue(text(activity, R.id.book_detail_intro_text).startsWith("Every night Ilse"));
        assertTrue(text(activity, R.id.activity_book_detail_newchapter_title_txt).contains("The Four Hundred and Thirteenth"));
        final ImageView blur = (ImageView) activity.findViewById(R.id.book_detail_content_bulr_layout);
        // The blurred cover is waited for because it arrives after openDetail has returned.
        UiWait.until("the blurred cover", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return blur.getDrawable() != null;
            }
        });
        View title = activity.findViewById(R.id.book_detail_tile_txt);
        // The toolbar title starts fully transparent. A 20 pixel scroll must leave it strictly
        // between 0 and 1, so it fades in instead of switching.
        assertEquals(0f, title.getAlpha(), 0f);
        activity.findViewById(R.id.book_detail_scrollview).scrollTo(0, 20);
        assertTrue(title.getAlpha() > 0f && title.getAlpha() < 1f);
    }

    /**
     * Collects item ids, taking each item as either a same-author or a same-category book; any
     * other item type throws ClassCastException. Because a set counts a repeated id once,
     * comparing its size with the adapter's size exposes duplicates.
     */
    private static Set<String> ids(RecyclerView list) {
        Set<String> ids = new HashSet<>();
        for (Object item : ((BaseQuickAdapter) list.getAdapter()).getData()) {
            ids.add(item instanceof Book.SameUserBooksNameBean ? ((Book.SameUserBooksNameBean) item).getId()
                    : ((Book.SameCategoryBooksNameBean) item).getId());
        }
        return ids;
    }

    @Test
    public void authorBooksShowThreeUntilMoreAndSameCategoryBooksFourAtRandom() throws Exception {
        BookDetailActivity activity = openDetail("101", "The Lantern Keeper");
        StringBuilder six = new StringBuilder();
        // Builds six books, b0 to b5, with no comma before the first. The same JSON array goes
        // into both fields, so both sections get the same six books.
        for (int i = 0; i < 6; i++) {
            six.append(i == 0 ? "" : ",").append("{\"id\":\"b").append(i).append("\",\"name\":\"B").append(i).append("\"}");
        }
        Book book = new Gson().fromJson("{\"sameUserBooks\":[" + six + "],\"sameCategoryBooks\":[" + six + "]}", Book.class);
        // Called directly with the parsed list, replacing what the server sent.
        activity.showAuthorBooks(book.getSameUserBooks());
        RecyclerView authors = (RecyclerView) activity.findViewById(R.id.book_detail_author_recyclerView);
        // Three books show at first; the more row toggles to all six and then back to three.
        assertEquals(3, ids(authors).size());
        nextSecond();
        activity.findViewById(R.id.book_detail_author_book_more_layout).performClick();
        assertEquals(6, ids(authors).size());
        nextSecond();
        activity.findViewById(R.id.book_detail_author_book_more_layout).performClick();
        assertEquals(3, ids(authors).size());

        activity.showSameCategoryBooks(book.getSameCategoryBooks());
        RecyclerView same = (RecyclerView) activity.findViewById(R.id.book_detail_recommend_recyclerView);
        Set<String> seen = new HashSet<>();
        // Twelve draws, each required to show exactly four distinct books, since the set and the
        // data must both be 4. Their union must cover all six. If draws are uniform, a given book
        // is left out of one draw with chance 2/6, and out of all twelve with (1/3)^12, about 2 in
        // a million.
        for (int i = 0; i < 12; i++) {
            assertEquals(4, ids(same).size());
            assertEquals(4, ((BaseQuickAdapter) same.getAdapter()).getData().size());
            seen.addAll(ids(same));
            nextSecond();
            activity.findViewById(R.id.book_detail_other_refresh).performClick();
        }
        assertEquals("the swap button draws other books", 6, seen.size());
    }

    @Test
    public void rateErrorMailShareAndToShelfActions() throws Exception {
        final BookDetailActivity activity = openDetail("101", "The Lantern Keeper");
        activity.findViewById(R.id.activity_book_detail_starbar_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateBookDialog);
        // Three stars: the server keeps the 6 beside the book's 9.1 and answers with the new score.
        shadowOf(Looper.getMainLooper()).idle();
        View stars = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rate_book_starbar);
        // A single down event at the middle of the bar, with no up event, sets the rating.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stars.getWidth() / 2f, 1, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rate_book_ok_bt).performClick();
        UiWait.until("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 7.6 fits the mean of 9.1 and 6, which is 7.55, rounded to one place.
                return "Thanks for rating. \"The Lantern Keeper\" now scores 7.6.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A freshly opened detail also shows 7.6, so the new score was stored on the server and
        // not only shown in the toast.
        assertTrue(text(openDetail("101", "The Lantern Keeper"), R.id.activity_book_detail_starbar_txt).startsWith("7.6"));

        nextSecond();
        activity.findViewById(R.id.activity_book_detail_error_bt).performClick();
        // Waits for an error mail that names the book.
        UiWait.untilErrorMail("The Lantern Keeper");

        nextSecond();
        activity.findViewById(R.id.activity_book_detail_share_bt).performClick();
        UiWait.until("the share text", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Share shows a TipDialog whose message names the book.
                return ShadowDialog.getLatestDialog() instanceof TipDialog && ((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(R.id.tip_dialog_message)).getText().toString().contains("The Lantern Keeper");
            }
        });

        nextSecond();
        activity.findViewById(R.id.book_detail_to_shelf_view).performClick();
        Intent main = UiWait.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The type extra must be 1001; the default 0 would mean the extra was absent. The detail
        // screen finishes itself after starting MainActivity.
        assertEquals(1001, main.getIntExtra("type", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cacheIsRefusedOnAFullShelfAndElseShelvesTheBook() throws Exception {
        // The AppStateManager singleton's book map would carry entries across tests, so it is
        // reset here and again at the end.
        AppStateManager.getInstance().reset();
        List<CollectBook> rows = new ArrayList<>();
        // MAX_BOOKS rows, x0, x1 and so on, fill the shelf before the screen opens.
        for (int i = 0; i < ShelfSelectionStore.MAX_BOOKS; i++) {
            CollectBook row = new CollectBook();
            row.setCollectId("x" + i);
            rows.add(row);
        }
        LitePal.saveAll(rows);
        BookDetailActivity activity = openDetail("101", "The Lantern Keeper");
        activity.findViewById(R.id.activity_book_detail_cache_bt).performClick();
        assertEquals(activity.getString(R.string.shelf_full_tips_txt), ShadowToast.getTextOfLatestToast());
        // A full shelf refuses the cache with a toast and puts no entry for 101 in the book map.
        assertNull(AppStateManager.getInstance().bookMap.get("101"));

        // Removing x0 leaves MAX_BOOKS - 1 rows, one free place.
        LitePal.deleteAll(CollectBook.class, "collectId = ?", "x0");
        nextSecond();
        activity.findViewById(R.id.activity_book_detail_cache_bt).performClick();
        // showedToast looks at every toast shown so far, not only the latest.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.cache_add_task_txt)));
        assertNotNull(new ShelfSelectionStore().getCollectBook("101"));
        // Caching also shelves the book, so the shelf button now reads remove.
        assertEquals(activity.getString(R.string.txt_remove_bookshlef_txt), text(activity, R.id.activity_book_detail_add_shelf_bt));
        AppStateManager.getInstance().reset();
    }

    @Test
    public void anUnknownBookLeavesTheRetryCover() throws Exception {
        ActivityController<BookDetailActivity> controller =
                Robolectric.buildActivity(BookDetailActivity.class, bookIntent("999", "Nothing")).setup();
        controller.windowFocusChanged(true);
        // Book 999 is unknown to the server. The loading cover stays visible, and its second
        // child, the retry text, must become visible.
        final ViewGroup cover = (ViewGroup) controller.get().findViewById(R.id.public_loadingview);
        UiWait.until("the retry text", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cover.getChildAt(1).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The name stays empty because nothing loaded; the name Nothing from the intent is never
        // shown.
        assertEquals("", text(controller.get(), R.id.activity_book_detail_name_txt));
    }

    @Test
    public void recommendTicketNeedsLogin() throws Exception {
        BookDetailActivity activity = openDetail("102", "Ashes of the Ninth Gate");
        activity.findViewById(R.id.activity_book_detail_recommend_bt).performClick();
        // With no user signed in, the recommend button opens login.
        assertEquals(LoginActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());

        // Signed in, the recommend spends one of the user's three tickets on the server.
        UserManager.getInstance().updateUser(new Gson().fromJson("{\"loginName\":\"reader\"}", User.class));
        // Two seconds of looper time clear the one-second tap guard before the signed-in tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.activity_book_detail_recommend_bt).performClick();
        UiWait.until("the ticket answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three tickets less the one spent leaves 2.
                return "Recommended, 2 tickets left".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void chapterListOpensTheReaderAtTheTappedChapter() throws Exception {
        BookNovelDirActivity activity = Robolectric.buildActivity(BookNovelDirActivity.class,
                bookIntent("101", "The Lantern Keeper")).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.comic_novel_dirs_recyclerview);
        UiWait.until("the chapters", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than two rows guarantees both the volume row at 0 and the chapter row at 1
                // exist.
                return list.getAdapter() != null && list.getAdapter().getCount() > 2;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.dirs_loading_layout).getVisibility());
        ChapterBean volume = (ChapterBean) list.getAdapter().getItem(0);
        assertEquals(true, volume.isGroup());
        ChapterBean chapter = (ChapterBean) list.getAdapter().getItem(1);

        list.performItemClick(null, 0, 0);
        // Row 0 is a volume group, so tapping it starts nothing.
        assertNull(UiWait.nextStarted());
        list.performItemClick(null, 1, 1);
        Intent read = UiWait.nextStarted();
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("detail_new_chapter", read.getStringExtra("type"));
        // The reader is told to open at the tapped chapter by its oid, with type
        // detail_new_chapter.
        assertEquals(chapter.getOid(), read.getStringExtra("readChapterId"));

        // The order button jumps to the last row, then back to the first.
        activity.findViewById(R.id.novel_dirs_actionbar_collection).performClick();
        // idle runs the posted scroll before the visible positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getAdapter().getCount() - 1, list.getLastVisiblePosition());
        nextSecond();
        activity.findViewById(R.id.novel_dirs_actionbar_collection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFirstVisiblePosition());

        // A scroll that stops takes the pinned volume title away, also after the relayout it starts.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The advance lets work posted by the stop run before the flag is read.
        nextSecond();
        // pinShown is private to SectionPinListView, so it is read by reflection; renaming the
        // field breaks this test at getDeclaredField.
        Field pinShown = SectionPinListView.class.getDeclaredField("pinShown");
        pinShown.setAccessible(true);
        assertFalse(pinShown.getBoolean(list));
    }
}
