/*
 * Drives the book detail screen. loadBookDetail starts a BookDetailTask on the AsyncTask thread
 * pool. That task fetches the detail JSON, parses it into a Book and passes it through
 * CryptDesManager.decryptClass. Back on the main thread it tells the view whether it succeeded and
 * saves the book through the model. The other calls stand alone: addComment posts through the
 * model, loadNavigationTarget looks up a navigation match in AdConfig, and recordHit skips its
 * request when a hit for that book succeeded today, as tracked in CacheStore.
 */
package com.nornenix.ebook.app.presenter;

import android.os.AsyncTask;

import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.CacheStore;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.NavtoappBook;
import com.nornenix.ebook.app.bean.NavtoappCategory;
import com.nornenix.ebook.app.mvp.model.BookModel;
import com.nornenix.ebook.app.mvp.view.BookDetailView;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.jni.crypt.project.CryptDesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookDetailPresenter {
    private BookDetailView view;
    private BookModel model;
    /**
     * Holds the most recent detail request, so a new load can cancel it; a cancelled AsyncTask
     * never reaches onPostExecute and so cannot report a stale book.
     */
    private AsyncTask<Void, Void, Book> detailTask;

    public BookDetailPresenter(BookDetailView view) {
        this.view = view;
        model = new BookModel();
    }

    public void loadBookDetail(String bookId) {
        if (detailTask != null) {
            detailTask.cancel(true);
        }
        // Each load gets a fresh task because an AsyncTask instance can be executed only once.
        detailTask = new BookDetailTask(bookId, model, view);
        detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addComment(String id, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "addbookcommend");
        params.put("bookId", id);
        // The server's reply goes to the callback, not the view; the view only supplies the
        // context.
        model.post(view.getContext(), params, callback);
    }

    public void loadNavigationTarget(final String title, final String author, final String categoryName) {
        // When the flag is off nothing runs and the view gets no callback.
        if (AdConfig.getInstance().isToAppFlag()) {
            AppExecutors.backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A match by title and author wins. The category lookup runs only when no book
                    // matched, and when neither matches the view is never called. The view
                    // callback runs on the background executor thread.
                    NavtoappBook book = AdConfig.getInstance().findNavtoappBook(title, author);
                    if (book != null) {
                        view.onNavigationLoaded(book, null);
                    } else {
                        NavtoappCategory category = AdConfig.getInstance().findNavtoappCategory(title, categoryName);
                        if (category != null) {
                            view.onNavigationLoaded(null, category);
                        }
                    }
                }
            });
        }
    }

    public void recordHit(final String bookId) {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // For bookId "123" the key is "BOOKDETAIL_ADD_HIT_KEY#123", so each book is
                // tracked separately.
                String cacheKey = "BOOKDETAIL_ADD_HIT_KEY#" + bookId;
                // skip the request when a hit for this book was already recorded in the current period
                try {
                    CacheBean cacheBean = CacheStore.getCache(cacheKey);
                    if (cacheBean != null) {
                        if (DateUtils.isToday(cacheBean.getTime())) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    // A failed cache read does not block the hit; the request is still sent.
                    e.printStackTrace();
                }
                Map<String, String> params = new HashMap<>();
                params.put("action", "addhit");
                params.put("bookid", bookId);
                JSONObject jsonObject = HttpCache.getJson(ApiUrls.addHitUrl(), params);
                if (jsonObject != null) {
                    int status = jsonObject.optInt("status");
                    // The key is stored only on status 1, so a failed or missing response leaves
                    // the book eligible on the next call.
                    if (status == 1) {
                        CacheStore.saveCache(cacheKey);
                    }
                }

            }
        });
    }

    private static class BookDetailTask extends AsyncTask<Void, Void, Book> {
        private String bookId;
        private BookModel model;
        private BookDetailView view;

        public BookDetailTask(String bookId, BookModel model, BookDetailView view) {
            this.bookId = bookId;
            this.model = model;
            this.view = view;
        }

        @Override
        protected Book doInBackground(Void... params) {
            Book book = null;
            try {
                JSONObject detailJson = HttpCache.getJson(ApiUrls.bookDetailUrl(this.bookId), true, false, true);
                if (detailJson != null) {
                    // A null from parsing skips decryption and ends as a failure in onPostExecute.
                    book = GsonDataHelper.formBook(detailJson);
                    if (book != null) {
                        CryptDesManager.decryptClass(book);
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return book;
        }

        @Override
        protected void onPostExecute(Book book) {
            super.onPostExecute(book);
            // The view is told first, then the book is saved; an exception from either is printed
            // and swallowed.
            try {
                if (book == null) {
                    view.onBookLoadFailed();
                } else {
                    view.onBookLoaded(book);
                    model.saveBook(book);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
