/*
 * Lists the book categories: ClassifyPresenter loads them and answers through the ClassifyView
 * methods, which either fill the adapter and hide the loading container or swap its spinner for a
 * retry button that loads again. An optional header ad is attached to the same adapter and
 * destroyed with the view.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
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
import com.nornenix.ebook.app.adapter.CategoryAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.mvp.view.ClassifyView;
import com.nornenix.ebook.app.presenter.ClassifyPresenter;
import com.nornenix.ebook.app.ui.activity.BookRankListActivity;

import java.util.List;

/**
 * The categories page of the book city. A tap opens the books of that category.
 */
public class CategoryFragment extends Fragment implements ClassifyView {
    private View loadingView;
    private CategoryAdapter adapter;
    private ClassifyPresenter presenter;
    private AdLoader adLoader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_city_list, container, false);
        loadingView = view.findViewById(R.id.loading_container);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created before the header ad is loaded, because the ad loader is given
        // this adapter.
        adapter = new CategoryAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View v, int position) {
                // Positions with no item are skipped.
                Classify classify = adapter.getItem(position);
                if (classify != null) {
                    Intent intent = new Intent(getActivity(), BookRankListActivity.class);
                    intent.putExtra("classify", classify);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                }
            }
        });
        view.findViewById(R.id.ll_error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        // The presenter must exist before load runs below.
        presenter = new ClassifyPresenter(this);
        if (AdConfig.getInstance().canShowCategoryList()) {
            adLoader = AdLoader.loadListHeader(getActivity(), adapter, AdConfig.getInstance().getCategoryList());
        }
        load();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adLoader != null) {
            // The ad loader is kept only so it can be destroyed here.
            adLoader.destroy();
        }
    }

    private void load() {
        // Every load, a retry included, shows the spinner again and hides the retry button.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.ll_progress_bar).setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.ll_error_refresh).setVisibility(View.GONE);
        presenter.loadClassify();
    }

    @Override
    public void onClassifyLoaded(List<Classify> classifies) {
        // The presenter may answer after the fragment has left its activity; the result is then
        // dropped.
        if (isAdded()) {
            loadingView.setVisibility(View.GONE);
            adapter.setNewData(classifies);
        }
    }

    @Override
    public void onLoadFailed() {
        if (isAdded()) {
            // On failure the container stays visible, showing only the retry button.
            loadingView.findViewById(R.id.ll_progress_bar).setVisibility(View.GONE);
            loadingView.findViewById(R.id.ll_error_refresh).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBooksLoaded(List<Book> books, boolean hasMore) {
    }
}
