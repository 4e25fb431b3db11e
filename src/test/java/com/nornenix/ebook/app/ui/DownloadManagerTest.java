/*
 * Checks caching of whole books and of a book's remaining chapters, and the cache manager screen,
 * against BookServer. Progress is read from AppStateManager's shared bookMap, where each book id
 * maps to a CollectBook whose state, progress and max show how its cache stands. The cached helper
 * turns that entry into a wait condition, and state 2 is the one awaited as finished. Chapter
 * lists are read from LitePal and chapter files are checked through ChapterContentStore. setUp
 * starts and resets the server and resets the AppStateManager singleton before every test.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.reader.AppStateManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.DownloadManagerActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ChapterContentStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** Caching a book and the cache manager, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Before
    public void startServer() {
        BookServer.start();
        BookServer.reset();
        AppStateManager.getInstance().reset();
    }

    /**
     * Builds a poll condition that is true once book id has a bookMap entry in the given state. A
     * missing entry counts as false, so the wait can begin before the download has created it.
     */
    private static Callable<Boolean> cached(final String id, final int state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CollectBook entry = AppStateManager.getInstance().bookMap.get(id);
                return entry != null && entry.getState() == state;
            }
        };
    }

    /**
     * Lists a book's chapters in position order, leaving out rows whose url equals
     * ChapterBean.GROUP_URL, so only those chapters are counted against max and checked for files.
     */
    private static List<ChapterBean> chapters(String id) {
        return LitePal.where("novelId = ? and url != ?", id, ChapterBean.GROUP_URL).order("position").find(ChapterBean.class);
    }

    @Test
    public void bookCachedFromItsDetailScreenFinishesInTheCacheManager() throws Exception {
        Book book = new Book();
        book.setId("101");
        book.setName("The Lantern Keeper");
        ActivityController<BookDetailActivity> detail =
                Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("book", book)).setup();
        // Focus is given by hand, and the detail counts as loaded once its author text is filled
        // in.
        detail.windowFocusChanged(true);
        final BookDetailActivity detailActivity = detail.get();
        UiWait.until("the book's detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) detailActivity.findViewById(R.id.activity_book_detail_author_txt)).getText().length() > 0;
            }
        });
        // The cache button starts downloading the whole book, and the test then waits for state 2.
        detailActivity.findViewById(R.id.activity_book_detail_cache_bt).performClick();
        UiWait.until("the book to be cached", cached("101", 2));

        List<ChapterBean> chapters = chapters("101");
        CollectBook entry = AppStateManager.getInstance().bookMap.get("101");
        // Once finished, max equals the number of chapters, progress equals max, and every chapter
        // has its file.
        assertEquals(chapters.size(), entry.getMax());
        assertEquals(entry.getMax(), entry.getProgress());
        for (ChapterBean chapter : chapters) {
            assertTrue(ChapterContentStore.hasChapterFile("101", chapter.getOid()));
        }

        ActivityController<DownloadManagerActivity> manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        manager.windowFocusChanged(true);
        final RecyclerView list = manager.get().findViewById(R.id.rv_list);
        UiWait.until("the cache manager's row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UiWait.count(list) == 1;
            }
        });
        // Drains every intent started so far, so the next nextStarted call sees only what the row
        // click starts.
        while (UiWait.nextStarted() != null) {
            // screens the detail screen opened
        }
        UiWait.click(list, 0);
        TextView state = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_download_manager_state_bt);
        // A finished row shows the done label, and a click on it opens the reader.
        assertEquals(manager.get().getString(R.string.download_state_done_txt), state.getText().toString());
        assertEquals(BookReadActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
    }

    @Test
    public void rowsAreGatedDeletedByLongPressAndStartAllWarnsOnMobileData() throws Exception {
        // The download is started from a bare Activity, without any of the app's screens.
        AppStateManager.getInstance().startDownload(Robolectric.setupActivity(Activity.class), "102", "Second", false, null);
        UiWait.until("the whole book", cached("102", 2));
        ActivityController<DownloadManagerActivity> controller = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        controller.windowFocusChanged(true);
        final RecyclerView list = controller.get().findViewById(R.id.rv_list);
        UiWait.until("the row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UiWait.count(list) == 1;
            }
        });
        // Drains the started intents so the login check below reads the one the state button
        // starts.
        while (UiWait.nextStarted() != null) {
            // nothing else
        }
        // pausing or resuming a row needs the cache privilege: a signed-out user is sent to log in
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_download_manager_state_bt).performClick();
        // The signed-out user is sent to LoginActivity instead of pausing or resuming the row.
        assertEquals(LoginActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());

        // A long press and confirming the dialog delete the cache: progress drops to 0 while the
        // entry stays in bookMap.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_confirm_bt).performClick();
        assertEquals(0, AppStateManager.getInstance().bookMap.get("102").getProgress());

        // a download was started, so the one-click button first stops all, then starts all
        TextView oneClick = controller.get().findViewById(R.id.download_manager_one_click_download_bt);
        // Because a download has run, the first click stops everything and the label turns to the
        // start-all text.
        oneClick.performClick();
        assertFalse(AppStateManager.getInstance().isDownloading());
        assertEquals(controller.get().getString(R.string.download_manager_one_download_txt), oneClick.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        oneClick.performClick();
        // Starting everything off Wi-Fi first asks through a tip dialog with the no-Wi-Fi text.
        // Confirming it caches the book again, which is awaited as state 2.
        TextView warning = ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_message);
        assertEquals(controller.get().getString(R.string.cache_tips_no_wifi_txt), warning.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_confirm_bt).performClick();
        UiWait.until("the book cached again", cached("102", 2));
    }

    @Test
    public void cachingFromAChapterFetchesOnlyTheRestAndDeletingEmptiesIt() throws Exception {
        ActivityController<DownloadManagerActivity> controller = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        controller.windowFocusChanged(true);
        DownloadManagerActivity activity = controller.get();
        AppStateManager manager = AppStateManager.getInstance();
        manager.startDownload(activity, "102", "Second", false, null);
        UiWait.until("the whole book", cached("102", 2));
        List<ChapterBean> chapters = chapters("102");
        // More than two chapters are needed, because the partial cache below starts at index 2.
        assertTrue(chapters.size() > 2);

        // Deleting resets the entry to progress 0 and state 1 and removes the chapter files.
        manager.deleteDownload(activity, "102", "Second");
        assertEquals(0, manager.bookMap.get("102").getProgress());
        assertEquals(1, manager.bookMap.get("102").getState());
        assertFalse(ChapterContentStore.hasChapterFile("102", chapters.get(0).getOid()));

        // Caching from chapter index 2 fetches only that chapter and the ones after it. For a book
        // of five chapters, max becomes 3, chapter 1 stays without a file and chapter 2 gets one.
        manager.cacheBook(activity, "102", "Second", chapters.get(2).getOid(), false, null);
        UiWait.until("the rest of the book", cached("102", 2));
        assertEquals(chapters.size() - 2, manager.bookMap.get("102").getMax());
        assertFalse(ChapterContentStore.hasChapterFile("102", chapters.get(1).getOid()));
        assertTrue(ChapterContentStore.hasChapterFile("102", chapters.get(2).getOid()));
    }
}
