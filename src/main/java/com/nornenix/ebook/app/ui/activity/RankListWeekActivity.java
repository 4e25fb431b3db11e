/*
 * Loads one ranking's books a page at a time and lists them under an optional ad header. load
 * builds the page URL from the gender and type extras and fetches it off the main thread. showPage
 * then replaces or appends the rows and drives the adapter's load-more state. pageIndex holds the
 * next page to request and only advances when the server says more pages exist; onDestroy cancels
 * the last task and releases the ad.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdLoader;
import com.nornenix.ebook.app.adapter.SimpleBookAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseActivity;

import org.json.JSONObject;

import java.util.List;

/**
 * The books of one ranking, page by page. Extras (BookNavigator.openRankListWeek): "title", the
 * gender in "category" (man or lady) and the ranking's sort in "type".
 */
public class RankListWeekActivity extends BaseActivity {
    private SimpleBookAdapter adapter;
    private String gender;
    private String type;
    /**
     * The next page the load-more listener asks for; it starts at 1 and stays put after a failed
     * load, so the retry asks for the same page.
     */
    private int pageIndex = 1;
    /**
     * Only the latest task is kept, for cancelling in onDestroy.
     */
    private AsyncTask<Void, Void, JSONObject> loadTask;
    private AdLoader adLoader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        gender = getIntent().getStringExtra("category");
        type = getIntent().getStringExtra("type");
        // String.valueOf turns a missing title into the text "null" rather than passing null.
        initTopBarOnlyTitle(R.id.book_list_actionbar, String.valueOf(getIntent().getStringExtra("title")));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SimpleBookAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                Book book = adapter.getItem(position);
                if (book != null) {
                    Intent intent = new Intent(RankListWeekActivity.this, BookDetailActivity.class);
                    intent.putExtra("book", book);
                    AppNavigator.getInstance().startActivity(RankListWeekActivity.this, intent);
                }
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                load(pageIndex);
            }
        }, recyclerView);
        loadAd();
        load(1);
    }

    /** The banner of the ranking's period (week, month or total) heads the list. */
    private void loadAd() {
        AdConfig config = AdConfig.getInstance();
        // The type string picks which ad slot heads the list; any other type, or a slot that may
        // not show, leaves adLoader null.
        if ("week".equals(type) && config.canShowTopWeek()) {
            adLoader = AdLoader.loadListHeader(this, adapter, config.getTopWeek());
        } else if ("month".equals(type) && config.canShowTopMonth()) {
            adLoader = AdLoader.loadListHeader(this, adapter, config.getTopMonth());
        } else if ("total".equals(type) && config.canShowTopTotal()) {
            adLoader = AdLoader.loadListHeader(this, adapter, config.getTopTotal());
        }
    }

    private void load(final int page) {
        final String url = ApiUrls.getRankBooksUrl(gender, type, page);
        loadTask = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Runs on a pool thread; a failed fetch or a reply without data yields null, which
                // showPage treats as a failed page.
                JSONObject json = HttpCache.getJson(url);
                return json == null ? null : json.optJSONObject("data");
            }

            @Override
            protected void onPostExecute(JSONObject data) {
                // onPostExecute runs on the main thread, so the adapter is only touched there.
                showPage(page, data);
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showPage(int page, JSONObject data) {
        if (data == null) {
            adapter.loadMoreFail();
            return;
        }
        List<Book> books = GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
        // Page 1 replaces the rows and later pages append; a null list on a later page adds
        // nothing.
        if (page == 1) {
            adapter.setNewData(books);
        } else if (books != null) {
            adapter.addData(books);
        }
        // Page 2 with HasNext true sets pageIndex to 3 and lets load-more ask again; HasNext false
        // or missing ends loading.
        if (data.optBoolean("HasNext")) {
            pageIndex = page + 1;
            adapter.loadMoreComplete();
        } else {
            adapter.loadMoreEnd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (adLoader != null) {
            adLoader.destroy();
        }
    }
}
