package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.User;
import com.google.gson.Gson;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookNovelDirActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** Issue 5: the book detail screen and the chapter list, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    @Before
    public void startServer() {
        BookServer.start();
        BookServer.reset();
    }

    private static Intent bookIntent(String id, String name) {
        Book book = new Book();
        book.setId(id);
        book.setName(name);
        return new Intent().putExtra("book", book);
    }

    private static BookDetailActivity openDetail(String id, String name) throws Exception {
        ActivityController<BookDetailActivity> controller =
                Robolectric.buildActivity(BookDetailActivity.class, bookIntent(id, name)).setup();
        controller.windowFocusChanged(true);
        final BookDetailActivity activity = controller.get();
        UiWait.until("the book's detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.activity_book_detail_author_txt).contains("Mara Vell");
            }
        });
        return activity;
    }

    /** The detail screen's buttons drop a tap that comes within a second of the last. */
    private static void nextSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static String text(BookDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheBookAndTogglesTheShelf() throws Exception {
        BookDetailActivity activity = openDetail("101", "The Lantern Keeper");
        assertEquals("The Lantern Keeper", text(activity, R.id.activity_book_detail_name_txt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_detail_author_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.public_loadingview).getVisibility());
        final RecyclerView comments = (RecyclerView) activity.findViewById(R.id.book_detail_comment_recyclerview);
        UiWait.until("the comments", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return comments.getVisibility() == View.VISIBLE && UiWait.count(comments) > 0;
            }
        });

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
        assertEquals("101", ((Book) read.getSerializableExtra("book")).getId());

        nextSecond();
        activity.findViewById(R.id.book_detail_new_chapter_layout).performClick();
        Intent dirs = UiWait.nextStarted();
        assertEquals(BookNovelDirActivity.class.getName(), dirs.getComponent().getClassName());
    }

    @Test
    public void anUnknownBookLeavesTheRetryCover() throws Exception {
        ActivityController<BookDetailActivity> controller =
                Robolectric.buildActivity(BookDetailActivity.class, bookIntent("999", "Nothing")).setup();
        controller.windowFocusChanged(true);
        final ViewGroup cover = (ViewGroup) controller.get().findViewById(R.id.public_loadingview);
        UiWait.until("the retry text", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cover.getChildAt(1).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals("", text(controller.get(), R.id.activity_book_detail_name_txt));
    }

    @Test
    public void recommendTicketNeedsLogin() throws Exception {
        BookDetailActivity activity = openDetail("102", "Ashes of the Ninth Gate");
        activity.findViewById(R.id.activity_book_detail_recommend_bt).performClick();
        assertEquals(LoginActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());

        // Signed in, the recommend spends one of the user's three tickets on the server.
        UserManager.getInstance().updateUser(new Gson().fromJson("{\"loginName\":\"reader\"}", User.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.activity_book_detail_recommend_bt).performClick();
        UiWait.until("the ticket answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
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
                return list.getAdapter() != null && list.getAdapter().getCount() > 2;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.dirs_loading_layout).getVisibility());
        ChapterBean volume = (ChapterBean) list.getAdapter().getItem(0);
        assertEquals(true, volume.isGroup());
        ChapterBean chapter = (ChapterBean) list.getAdapter().getItem(1);

        list.performItemClick(null, 0, 0);
        assertNull(UiWait.nextStarted());
        list.performItemClick(null, 1, 1);
        Intent read = UiWait.nextStarted();
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("detail_new_chapter", read.getStringExtra("type"));
        assertEquals(chapter.getOid(), read.getStringExtra("readChapterId"));
    }
}
