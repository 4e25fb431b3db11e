/*
 * Fetches pages of book lists from the server and shows them in a list that loads the next page as
 * the user scrolls. refresh resets to page 1 and calls load, which runs one background request at
 * a time through HttpCache and cancels any earlier one. showPage then replaces the list for page 1
 * or appends for later pages, and sets the adapter's load-more state from HasNext. pageIndex holds
 * the next page to ask for and advances only when a page arrives with HasNext set. A failed page 1
 * shows a retry cover; a failed later page shows a load-more failure.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdLoader;
import com.nornenix.ebook.app.adapter.ElementBookAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;

import org.json.JSONObject;

import java.util.List;

/**
 * One page of book lists (type new, hot, collect or commend), paged with load-more. A tap opens
 * the list's detail.
 */
public class ElementListFragment extends Fragment {
    private String type;
    private RecyclerView recyclerView;
    private View loadingView;
    private ElementBookAdapter adapter;
    private int pageIndex = 1;
    private AsyncTask<Void, Void, JSONObject> loadTask;
    private AdLoader adLoader;

    public static ElementListFragment newInstance(String type) {
        ElementListFragment fragment = new ElementListFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments the page shows the "new" lists. With arguments but no type key, type
        // is null and matches no ad branch.
        type = getArguments() == null ? "new" : getArguments().getString("type");
        View view = inflater.inflate(R.layout.fragment_book_city_list, container, false);
        loadingView = view.findViewById(R.id.loading_container);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts empty; the first refresh fills it.
        adapter = new ElementBookAdapter(getContext(), null);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View v, int position) {
                BookElement element = adapter.getItem(position);
                if (element != null) {
                    Intent intent = new Intent(getActivity(), BookListDetailActivity.class);
                    intent.putExtra("bookElement", element);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                }
            }
        });
        // The listener asks for pageIndex, the page after the last one shown: after page 2 arrives
        // with HasNext, the next request is for page 3.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                load(pageIndex);
            }
        }, recyclerView);
        view.findViewById(R.id.ll_error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(true);
            }
        });
        loadAd();
        refresh(true);
        return view;
    }

    /** The banner of the page's type (new, hot, collect or commend) heads the list. */
    private void loadAd() {
        AdConfig config = AdConfig.getInstance();
        // Each type has its own config slot and on/off switch. Any other type, or a switch that is
        // off, leaves adLoader null, and onDestroyView then skips it.
        if ("new".equals(type) && config.canShowTopicNew()) {
            adLoader = AdLoader.loadListHeader(getActivity(), adapter, config.getTopicNew());
        } else if ("hot".equals(type) && config.canShowTopicHot()) {
            adLoader = AdLoader.loadListHeader(getActivity(), adapter, config.getTopicHot());
        } else if ("collect".equals(type) && config.canShowTopicCollect()) {
            adLoader = AdLoader.loadListHeader(getActivity(), adapter, config.getTopicCollect());
        } else if ("commend".equals(type) && config.canShowTopicRecommend()) {
            adLoader = AdLoader.loadListHeader(getActivity(), adapter, config.getTopicRecommend());
        }
    }

    public boolean isAtTop() {
        // Without a view the page counts as at the top; otherwise at the top means the list cannot
        // scroll further up.
        return recyclerView == null || !recyclerView.canScrollVertically(-1);
    }

    /** Reloads from the first page, over the loading cover when showLoading is set. */
    public void refresh(boolean showLoading) {
        // Before onCreateView there is no view to fill, so refresh does nothing.
        if (recyclerView == null) {
            return;
        }
        if (showLoading) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.ll_progress_bar).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.ll_error_refresh).setVisibility(View.GONE);
        }
        // Resetting pageIndex before the request means a page number from the old list is never
        // reused.
        pageIndex = 1;
        load(1);
    }

    private void load(final int page) {
        // Only one request runs at a time, and a new page or a refresh cancels the one in flight.
        // A cancelled AsyncTask never reaches onPostExecute, so a stale result cannot overwrite
        // newer data.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        final String url = ApiUrls.getBookListsUrl(type, page);
        loadTask = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                JSONObject json = HttpCache.getJson(url);
                // Only the data object is passed on; a failed fetch and a response without data
                // both arrive as null.
                return json == null ? null : json.optJSONObject("data");
            }

            @Override
            protected void onPostExecute(JSONObject data) {
                // isAdded drops a result that lands after the fragment has left its activity.
                if (isAdded()) {
                    showPage(page, data);
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showPage(int page, JSONObject data) {
        if (data == null) {
            // A failed page 1 turns the cover into the retry view and hides the spinner. A failed
            // later page keeps the list and lets the adapter show its load-more failure footer.
            if (page == 1) {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.findViewById(R.id.ll_progress_bar).setVisibility(View.GONE);
                loadingView.findViewById(R.id.ll_error_refresh).setVisibility(View.VISIBLE);
            } else {
                adapter.loadMoreFail();
            }
            return;
        }
        // Any answer with data hides the cover, even one with an empty list.
        loadingView.setVisibility(View.GONE);
        List<BookElement> elements = GsonDataHelper.formClassListToBookElement(data.optJSONArray("List"));
        boolean hasNext = data.optBoolean("HasNext");
        // Page 1 replaces the list, even when the parse gives null; later pages append only when
        // the parse gave a list.
        if (page == 1) {
            adapter.setNewData(elements);
        } else if (elements != null) {
            adapter.addData(elements);
        }
        // A missing HasNext reads as false, which ends load-more.
        if (hasNext) {
            pageIndex = page + 1;
            adapter.loadMoreComplete();
        } else {
            adapter.loadMoreEnd();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops onPostExecute, so no result reaches the destroyed views.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (adLoader != null) {
            adLoader.destroy();
        }
    }
}
