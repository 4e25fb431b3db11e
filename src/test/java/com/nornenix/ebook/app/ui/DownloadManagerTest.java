package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.reader.AppStateManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.DownloadManagerActivity;
import com.nornenix.ebook.app.ui.book.ChapterContentStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** Issue 10, job 1: caching a book and the cache manager, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Before
    public void startServer() {
        BookServer.start();
        BookServer.reset();
        AppStateManager.getInstance().reset();
    }

    private static Callable<Boolean> cached(final String id, final int state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CollectBook entry = AppStateManager.getInstance().bookMap.get(id);
                return entry != null && entry.getState() == state;
            }
        };
    }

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
        detail.windowFocusChanged(true);
        final BookDetailActivity detailActivity = detail.get();
        UiWait.until("the book's detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) detailActivity.findViewById(R.id.activity_book_detail_author_txt)).getText().length() > 0;
            }
        });
        detailActivity.findViewById(R.id.activity_book_detail_cache_bt).performClick();
        UiWait.until("the book to be cached", cached("101", 2));

        List<ChapterBean> chapters = chapters("101");
        CollectBook entry = AppStateManager.getInstance().bookMap.get("101");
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
        UiWait.click(list, 0);
        TextView state = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_download_manager_state_bt);
        assertEquals(manager.get().getString(R.string.download_state_done_txt), state.getText().toString());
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
        assertTrue(chapters.size() > 2);

        manager.deleteDownload(activity, "102", "Second");
        assertEquals(0, manager.bookMap.get("102").getProgress());
        assertEquals(1, manager.bookMap.get("102").getState());
        assertFalse(ChapterContentStore.hasChapterFile("102", chapters.get(0).getOid()));

        manager.cacheBook(activity, "102", "Second", chapters.get(2).getOid(), false, null);
        UiWait.until("the rest of the book", cached("102", 2));
        assertEquals(chapters.size() - 2, manager.bookMap.get("102").getMax());
        assertFalse(ChapterContentStore.hasChapterFile("102", chapters.get(1).getOid()));
        assertTrue(ChapterContentStore.hasChapterFile("102", chapters.get(2).getOid()));
    }
}
