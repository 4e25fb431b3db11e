/*
 * Lists stored news and marks items read as they are opened. showNews rebuilds the rows from
 * LitePal, and a NEWS_REFRESH event with no data, which follows a server load, calls it again.
 * openNews expands the tapped item and saves its read state; when no unread row is left it posts
 * NEWS_REFRESH carrying false so other screens can clear their badges. The activity is its own
 * MainView: UpdatePresenter is built with it, and the presenter it receives loads the news.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.mvp.update.MainContract;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.update.UpdatePresenter;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.ResourceUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * The news: those kept in LitePal (delete "false"), unread ones marked, reloaded from the news endpoint through
 * UpdatePresenter.loadNews. A tap opens a news item and marks it read; when none is unread any more the badges go.
 */
public class MyNewsActivity extends BaseActivity implements MainContract.MainView {
    private NewsAdapter adapter;
    private MainContract.HomePresenter presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_news);
        initTopBarOnlyTitle(R.id.my_news_actionbar, R.string.my_news_title_txt);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_news_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ResourceUtils.setupRecyclerView(this, recyclerView);
        adapter = new NewsAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                openNews(adapter.getItem(position));
            }
        });
        showNews();
        // presenter is only set through setPresenter, and the next line uses it, so it has to be
        // handed back while this constructor runs.
        new UpdatePresenter(this);
        presenter.loadNews(false);
    }

    private void showNews() {
        List<News> shown = new ArrayList<>();
        for (News news : LitePal.findAll(News.class)) {
            if ("false".equals(news.getDelete())) {
                // Inserting at 0 reverses the stored order, so the last stored item shows first;
                // rows whose delete is not "false" are hidden.
                shown.add(0, news);
            }
        }
        adapter.setNewData(shown);
        findViewById(R.id.my_news_empty_txt).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openNews(News news) {
        if (news == null) {
            return;
        }
        // Tapping the open item closes it and tapping another opens that one instead, so only one
        // is open at a time.
        adapter.toggle(news);
        if (!news.isRead()) {
            news.setRead(true);
            ContentValues values = new ContentValues();
            values.put("read", true);
            // The stored row is updated by nid, apart from the in-memory item set just above.
            LitePal.updateAll(News.class, values, "nid = ?", news.getNid());
            // The adapter holds this same object, already marked read, so the check sees the
            // change.
            if (!hasUnread()) {
                EventMessage<Boolean> message = new EventMessage<>();
                message.setKey(EventNames.NEWS_REFRESH);
                message.setData(false);
                EventBus.getDefault().post(message);
            }
        }
        // One redraw covers both the opened text and the removed unread dot.
        adapter.notifyDataSetChanged();
    }

    private boolean hasUnread() {
        for (News news : adapter.getData()) {
            if (!news.isRead()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onEventCallback(EventMessage message) {
        // a load from the server (no data) brings new rows; a badge change (data) does not
        if (EventNames.NEWS_REFRESH.equals(message.getKey()) && message.getData() == null) {
            showNews();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setPresenter(MainContract.HomePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Home notices do not apply to this screen, so the callback does nothing.
     */
    @Override
    public void showHomeNotice(JSONObject notice, JSONObject products) {
    }

    /** Rows of news: title, time, the text once opened, and a dot while unread. */
    private static class NewsAdapter extends BaseQuickAdapter<News, BaseViewHolder> {
        /**
         * The nid of the one expanded item, or null when all are closed.
         */
        private String openNid;

        NewsAdapter() {
            super(R.layout.item_news_layout);
        }

        void toggle(News news) {
            // With openNid "7", toggling nid 7 sets null and toggling nid 8 sets "8"; a null nid
            // always closes all.
            openNid = news.getNid() != null && news.getNid().equals(openNid) ? null : news.getNid();
        }

        @Override
        protected void convert(BaseViewHolder helper, News item) {
            helper.setText(R.id.item_news_title_txt, item.getTitle())
                    .setText(R.id.item_news_time_txt, item.getPubtime())
                    .setText(R.id.item_news_desc_txt, item.getDescription());
            helper.getView(R.id.item_news_desc_txt).setVisibility(
                    item.getNid() != null && item.getNid().equals(openNid) ? View.VISIBLE : View.GONE);
            helper.getView(R.id.item_news_unread_view).setVisibility(item.isRead() ? View.GONE : View.VISIBLE);
        }
    }
}
