package com.nornenix.ebook.app.ui.fragment;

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
import com.google.gson.reflect.TypeToken;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookRankAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.RankListBean;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonUtil;
import com.nornenix.ebook.app.reader.BookNavigator;
import com.nornenix.ebook.app.ui.book.BookShelfManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The rankings page of the book city: each ranking of the current gender with its top three
 * books. A tap opens the whole ranking.
 */
public class RankFragment extends Fragment {
    private RecyclerView recyclerView;
    private View loadingView;
    private BookRankAdapter adapter;
    private AsyncTask<Void, Void, List<RankListBean>> loadTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_city_list, container, false);
        loadingView = view.findViewById(R.id.loading_container);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BookRankAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View v, int position) {
                RankListBean rank = adapter.getItem(position);
                if (rank != null) {
                    BookNavigator.openRankListWeek(getActivity(), rank.getTitle(), gender(), rank.getType());
                }
            }
        });
        view.findViewById(R.id.ll_error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        refresh();
        return view;
    }

    private static String gender() {
        return BookShelfManager.getInstance().isMale() ? "man" : "lady";
    }

    public boolean isAtTop() {
        return recyclerView == null || !recyclerView.canScrollVertically(-1);
    }

    /** Loads the rankings of the gender that BookShelfManager holds now. */
    public void refresh() {
        if (recyclerView == null) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.ll_progress_bar).setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.ll_error_refresh).setVisibility(View.GONE);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        final String url = ApiUrls.getRankListUrl(gender());
        loadTask = new AsyncTask<Void, Void, List<RankListBean>>() {
            @Override
            protected List<RankListBean> doInBackground(Void... voids) {
                JSONObject json = HttpCache.getJson(url);
                JSONArray data = json == null ? null : json.optJSONArray("data");
                if (data == null) {
                    return null;
                }
                return GsonUtil.getGson().fromJson(data.toString(), new TypeToken<List<RankListBean>>() {
                }.getType());
            }

            @Override
            protected void onPostExecute(List<RankListBean> ranks) {
                if (!isAdded()) {
                    return;
                }
                if (ranks == null) {
                    loadingView.findViewById(R.id.ll_progress_bar).setVisibility(View.GONE);
                    loadingView.findViewById(R.id.ll_error_refresh).setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                    adapter.setNewData(ranks);
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
