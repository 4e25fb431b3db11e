/*
 * Loads the category list and the paged book lists for a category screen, each through its own
 * AsyncTask run on AppExecutors.backgroundExecutor. ClassifyTask fetches and parses the category
 * list. BookListTask fetches a URL chosen from the category's type and page. It reads the book
 * array and a HasNext flag from the response's data object and hands both to the view. Starting
 * either load cancels the previous task of the same kind, so only the newest request of each kind
 * reaches the view.
 */
package com.nornenix.ebook.app.presenter;

import android.os.AsyncTask;

import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.mvp.view.ClassifyView;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;

import java.util.List;

import org.json.JSONObject;

public class ClassifyPresenter {
    private ClassifyView view;
    /**
     * There is one handle per load kind, and each load method cancels only its own earlier task.
     */
    private AsyncTask<Void, Void, List<Classify>> classifyTask;
    private AsyncTask<Void, Void, List<Book>> bookTask;

    public ClassifyPresenter(ClassifyView view) {
        this.view = view;
    }

    public void loadClassify() {
        if (classifyTask != null) {
            classifyTask.cancel(true);
        }
        classifyTask = new ClassifyTask(view);
        classifyTask.executeOnExecutor(AppExecutors.backgroundExecutor);
    }

    public void loadCategoryBooks(Classify classify, int pageIndex) {
        // Starting from the common url means any category type other than 19 or 20 also gets it.
        String url = ApiUrls.categoryBooksUrl(classify.getId(), String.valueOf(pageIndex));
        // category type 19 uses the common list url, 20 the full-category url
        switch (classify.getCategoryType()) {
            case 19:
                url = ApiUrls.categoryBooksUrl(classify.getId(), String.valueOf(pageIndex));
                break;
            case 20:
                url = ApiUrls.fullCategoryBooksUrl(classify.getId(), String.valueOf(pageIndex));
                break;
        }
        if (bookTask != null) {
            bookTask.cancel(true);
        }
        bookTask = new BookListTask(view, url);
        bookTask.executeOnExecutor(AppExecutors.backgroundExecutor);
    }

    private static class ClassifyTask extends AsyncTask<Void, Void, List<Classify>> {
        private ClassifyView view;

        public ClassifyTask(ClassifyView view) {
            this.view = view;
        }

        @Override
        protected List<Classify> doInBackground(Void... params) {
            List<Classify> classifyList = null;
            try {
                JSONObject classifyJson = HttpCache.getJson(ApiUrls.classifyListUrl(), true, true);
                if (classifyJson != null) {
                    classifyList = GsonDataHelper.formListToClassify(classifyJson);
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (classifyList != null) {
                return classifyList;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Classify> classifies) {
            super.onPostExecute(classifies);
            // An empty list counts as a failure just like null, so onClassifyLoaded only ever
            // receives at least one category.
            if (classifies != null && classifies.size() > 0) {
                view.onClassifyLoaded(classifies);
            } else {
                view.onLoadFailed();
            }
        }
    }

    private static class BookListTask extends AsyncTask<Void, Void, List<Book>> {
        private ClassifyView view;
        private String url;
        /**
         * This is written in doInBackground and read in onPostExecute. It stays false when the
         * request or parsing fails.
         */
        private boolean hasNext;

        public BookListTask(ClassifyView view, String url) {
            this.view = view;
            this.url = url;
        }

        @Override
        protected List<Book> doInBackground(Void... params) {
            List<Book> books = null;
            JSONObject bookJson = HttpCache.getJson(url, true);
            // A null response leaves books null, which onPostExecute turns into onLoadFailed.
            if (bookJson != null) {
                try {
                    // If the response has no data object, optJSONObject gives null and the next
                    // line throws; the catch then returns a null result.
                    bookJson = bookJson.optJSONObject("data");
                    hasNext = bookJson.optBoolean("HasNext");
                    books = GsonDataHelper.formClassListToBook(bookJson.optJSONArray("BookList"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return books;
        }

        @Override
        protected void onPostExecute(List<Book> books) {
            super.onPostExecute(books);
            // A non-null empty list still goes to onBooksLoaded, unlike the category list, so an
            // empty page is not treated as a failure.
            if (books != null) {
                view.onBooksLoaded(books, hasNext);
            } else {
                view.onLoadFailed();
            }
        }
    }
}
