/*
 * Fetches the featured sections for the reader's gender in an AsyncTask and builds them into a
 * vertical LinearLayout inside a NestedScrollView, one title view and one non-scrolling
 * RecyclerView per section. refresh runs on creation, on the retry button and when called from
 * outside, and cancels any running load so only the latest one fills the page. showState switches
 * the shared loading container between spinner and retry button, and destroying the view cancels
 * the task.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.SimpleBookAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The featured page of the book city: the sections of the current gender, each a title and its
 * books. A tap on a book opens its detail.
 */
public class CityFragment extends Fragment {
    private NestedScrollView scrollView;
    private LinearLayout sectionLayout;
    private View loadingView;
    /**
     * The load in flight, kept so a new refresh or the view's destruction can cancel it.
     */
    private AsyncTask<Void, Void, JSONArray> loadTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_city_page, container, false);
        scrollView = (NestedScrollView) view.findViewById(R.id.book_city_page_scrollview);
        sectionLayout = (LinearLayout) view.findViewById(R.id.book_city_page_content_layout);
        loadingView = view.findViewById(R.id.loading_container);
        view.findViewById(R.id.ll_error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        refresh();
        return view;
    }

    public boolean isAtTop() {
        // With no view yet, the page counts as being at the top.
        return scrollView == null || scrollView.getScrollY() == 0;
    }

    /** Loads the sections of the gender that BookShelfManager holds now. */
    public void refresh() {
        // Before onCreateView there is no layout to fill, so nothing is loaded.
        if (sectionLayout == null) {
            return;
        }
        showState(R.id.ll_progress_bar);
        // A cancelled AsyncTask skips onPostExecute, so an older, slower response cannot replace a
        // newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Adds gender=man or gender=lady to the book city URL, read from BookShelfManager at call
        // time, so a gender change shows on the next refresh.
        final String url = Uri.parse(ApiUrls.getBookCityUrl()).buildUpon()
                .appendQueryParameter("gender", BookShelfManager.getInstance().isMale() ? "man" : "lady").build().toString();
        loadTask = new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                // Runs off the main thread; no response, or one without a data array, yields null,
                // which becomes the error state.
                JSONObject json = HttpCache.getJson(url);
                return json == null ? null : json.optJSONArray("data");
            }

            @Override
            protected void onPostExecute(JSONArray sections) {
                // The page may have been detached by the time the result arrives.
                if (isAdded()) {
                    showSections(sections);
                }
            }
        };
        // The thread pool lets this load run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showSections(JSONArray sections) {
        // On error the earlier sections are not removed; only the loading container changes.
        if (sections == null) {
            showState(R.id.ll_error_refresh);
            return;
        }
        loadingView.setVisibility(View.GONE);
        // Old sections are removed before building, so a refresh replaces rather than appends; an
        // empty array leaves the page blank.
        sectionLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            JSONArray books = section == null ? null : section.optJSONArray("books");
            List<Book> list = books == null ? null : GsonDataHelper.formClassListToBook(books);
            // A section that is not an object, has no books array, or whose books fail to convert
            // is skipped whole, title included.
            if (list == null) {
                continue;
            }
            TextView title = (TextView) inflater.inflate(R.layout.item_city_section_title, sectionLayout, false);
            title.setText(section.optString("title"));
            sectionLayout.addView(title);
            RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The outer NestedScrollView does the scrolling, so the page scrolls as one.
            recyclerView.setNestedScrollingEnabled(false);
            final SimpleBookAdapter adapter = new SimpleBookAdapter();
            recyclerView.setAdapter(adapter);
            adapter.setNewData(new ArrayList<>(list));
            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                    // Each section's listener reads its own adapter, so the position is within
                    // that section's books.
                    Book book = adapter.getItem(position);
                    if (book != null) {
                        Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                        intent.putExtra("book", book);
                        AppNavigator.getInstance().startActivity(getActivity(), intent);
                    }
                }
            });
            sectionLayout.addView(recyclerView);
        }
    }

    private void showState(int shownId) {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.ll_progress_bar).setVisibility(shownId == R.id.ll_progress_bar ? View.VISIBLE : View.GONE);
        loadingView.findViewById(R.id.ll_error_refresh).setVisibility(shownId == R.id.ll_error_refresh ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            // Stops a pending load so its result never reaches a destroyed view.
            loadTask.cancel(true);
        }
    }
}
