/*
 * Shows a paged list of books for the Classify passed in the intent, with pull-to-refresh and
 * load-more. onCreate binds the views, then initAdapter creates ClassifyPresenter and
 * SimpleBookAdapter and posts an automatic refresh. refreshData and loadMore both ask the
 * presenter for the page in pageIndex. The answer comes back through onBooksLoaded or
 * onLoadFailed. pageIndex is the shared state: a refresh resets it to 1, and each page that
 * reports more moves it on by one.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.SimpleBookAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.mvp.view.ClassifyView;
import com.nornenix.ebook.app.presenter.ClassifyPresenter;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.stub.StubApp;

import java.util.List;

public class BookRankListActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener, ClassifyView {

    private PtrClassicFrameLayout refreshLayout;
    private SimpleBookAdapter adapter;
    private RecyclerView recyclerView;
    private Classify classify;
    private ClassifyPresenter presenter;
    /**
     * Number of the next page to request; the value 1 also marks the pending answer as a refresh
     * in onBooksLoaded.
     */
    protected int pageIndex = 1;

    private void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (refreshLayout != null) {
                // autoRefresh is posted to the layout, so it runs after onCreate returns, when the
                // presenter and adapter already exist; it reaches refreshData through
                // onRefreshBegin.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.autoRefresh();
                    }
                });
            }
        } else {
            if (refreshLayout != null) {
                refreshLayout.refreshComplete();
            }
        }
    }

    private void onDataLoaded(boolean isRefresh, List data, boolean hasMore) {
        int size = data == null ? 0 : data.size();
        // Worked pages: a refresh with more to come shows page 1 and sets pageIndex to 2. The next
        // load-more fetches page 2 and moves it to 3. A page that reports no more ends load-more
        // and leaves pageIndex alone.
        if (isRefresh) {
            adapter.setNewData(data);
            if (hasMore) {
                adapter.setEnableLoadMore(true);
                pageIndex++;
            }else{
                // With load-more switched off, pageIndex can stay at 1 here without a later
                // load-more being taken for a refresh.
                adapter.setEnableLoadMore(false);
            }
        } else {
            // An empty or null page appends nothing but still settles the load-more state below.
            if (size > 0) {
                adapter.addData(data);
            }
            if (hasMore) {
                adapter.loadMoreComplete();
                pageIndex++;
            } else {
                adapter.loadMoreEnd();
            }
        }
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.book_list_actionbar, classify.getName());
        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ResourceUtils.setupRecyclerView(this, recyclerView);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.refresh_rv_layout);
        // Horizontal drags do not start a pull-to-refresh.
        refreshLayout.disableWhenHorizontalMove(true);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is accepted only when recyclerView cannot scroll further up, so ordinary
                // scrolling back toward the top does not start a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });
    }

    private void initAdapter() {
        // Must run after initViews, because the adapter and its load-more listener attach to
        // recyclerView.
        presenter = new ClassifyPresenter(BookRankListActivity.this);
        adapter = new SimpleBookAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMore();
            }
        }, recyclerView);
        setRefreshing(true);
    }

    private void refreshData() {
        try {
            // The reset must come before the request. onBooksLoaded tells a refresh from a load-more
            // only by pageIndex == 1.
            pageIndex =1;
            presenter.loadCategoryBooks(classify, pageIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMore() {
        try {
            // pageIndex moves on only in onDataLoaded, so after onLoadFailed the next load-more
            // asks for the same page again.
            presenter.loadCategoryBooks(classify, pageIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFailed() {
        // Stops the refresh indicator and marks load-more as failed, whichever of the two was
        // running; pageIndex is left unchanged.
        setRefreshing(false);
        if (adapter != null) {
            adapter.loadMoreFail();
        }
    }

    @Override
    public void onClassifyLoaded(List<Classify> classifies) {

    }

    @Override
    public void onBooksLoaded(List<Book> books, boolean hasMore) {
        // The pull indicator is stopped first, so it stops even if onDataLoaded throws.
        setRefreshing(false);
        try {
            if (pageIndex==1) {
                onDataLoaded(true, books, hasMore);
            } else {
                onDataLoaded(false, books, hasMore);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 10;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(EventMessage eventMessage) {

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The item comes from this activity's adapter field, not from the adapter argument. A null
        // item is ignored.
        Book book = this.adapter.getItem(position);
        if (book != null) {
            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("book", book);
            AppNavigator.getInstance().startActivity(this, intent);
        }
    }


    // Binds the native methods of this class through the packer stub.
    static {
        StubApp.interface11(3389);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        // classify must be read before initViews, which puts its name in the top bar, and before
        // any page request uses it.
        classify = (Classify) getIntent().getSerializableExtra("classify");
        initViews();
        initAdapter();
    }

}
