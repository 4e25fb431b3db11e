/*
 * Checks that BookDetailPresenter counts a book view once per day against BookServer. The first
 * recordHit leaves a cache row keyed by the book id, and a second call on the same day must not
 * add to the server's hit count.
 */
package com.nornenix.ebook.app.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.CacheStore;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.bean.NavtoappBook;
import com.nornenix.ebook.app.bean.NavtoappCategory;
import com.nornenix.ebook.app.mvp.view.BookDetailView;
import com.nornenix.ebook.app.net.cache.HttpCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
public class BookDetailPresenterTest {

    /**
     * Sends an addhit request for book 101 directly and returns the count after it, so each call
     * adds one hit of its own.
     */
    private static int hitsAfterOneMore() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "addhit");
        params.put("bookid", "101");
        return HttpCache.getJson(ApiUrls.addHitUrl(), params).optJSONObject("data").optInt("hits");
    }

    @Test
    public void aBookViewIsCountedOncePerDay() throws Exception {
        BookServer.start();
        BookServer.reset();
        // Only getContext is needed; the load callbacks stay empty.
        BookDetailPresenter presenter = new BookDetailPresenter(new BookDetailView() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public void onBookLoaded(Book book) {
            }

            @Override
            public void onNavigationLoaded(NavtoappBook book, NavtoappCategory category) {
            }

            @Override
            public void showComments(List<CommentItem> comments) {
            }
        });
        int before = hitsAfterOneMore();
        presenter.recordHit("101");
        // One 20 s deadline covers both waits.
        long end = System.currentTimeMillis() + 20000;
        // The stored row marks that the first hit went through.
        while (CacheStore.getCache("BOOKDETAIL_ADD_HIT_KEY#101") == null) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
        presenter.recordHit("101");
        // The second recordHit runs on the background executor; waiting until nothing is active or
        // queued makes sure any request it might send has finished.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AppExecutors.backgroundExecutor;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
        // Say before is 5: the presenter's one hit makes 6 and this call makes 7, which is before
        // + 2; a counted second hit would give 8.
        assertEquals(before + 2, hitsAfterOneMore());
    }
}
