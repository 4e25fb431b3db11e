/*
 * Runs the in-app book search and the screen around it. The home part shows hot words and hot
 * books from LitePal tables, plus a search history kept in SpHelper. search hides the home part,
 * shows the result list and loads page 1; later pages follow the same load and showPage path, one
 * request at a time. EventBus signals when the hot rows should be redrawn, and the host forwards
 * resume, pause, back and activity results through the handle and onHost methods. In choose mode,
 * chosenBooks, keyed by book id, keeps the marks across pages and searches until Done returns
 * them.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.NativeAdBlock;
import com.nornenix.ebook.app.ad.RectangleAdHelper;
import com.nornenix.ebook.app.adapter.SimpleBookAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.SearchStr;
import com.nornenix.ebook.app.bean.TopBook;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.KeyboardUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Search over the app's own books: the hot words (a tap searches one), the hot books and the
 * search history, then the books whose name or author hold the word, page by page. A tap opens a
 * book's detail. In choose mode (a book
 * list being made) a tap marks or unmarks a book instead, and Done hands the marked books back as
 * the "books" result.
 */
public class InteriorSearchFragment extends Fragment {
    /**
     * The history is one string under this key, its words joined by newlines, newest first.
     */
    private static final String HISTORY_KEY = "SP_SEARCH_HISTORY_KEY";
    /**
     * At most this many words are kept; older ones drop off the end.
     */
    private static final int HISTORY_MAX = 10;

    private EditText inputEdit;
    private View homeLayout;
    private LinearLayout hotWordsLayout;
    private LinearLayout hotBooksLayout;
    private LinearLayout historyLayout;
    private RecyclerView resultList;
    private View emptyView;
    private SearchResultAdapter adapter;
    /**
     * The word of the current search. load uses it for every page, so later pages stay on that
     * search even if the box is edited.
     */
    private String keyword;
    private int pageIndex = 1;
    private AsyncTask<Void, Void, JSONObject> searchTask;
    private RectangleAdHelper rectangleAd;
    private NativeAdBlock nativeAd;

    private boolean chooseMode;
    /**
     * Keyed by book id, so a book found twice is marked once. The linked map keeps marking order,
     * which is the order Done returns.
     */
    private final Map<String, Book> chosenBooks = new LinkedHashMap<>();

    /** Choose mode, with the books already in the list marked. Called before the view exists. */
    public void setSearchBooks(boolean choose, List<Book> books) {
        // Earlier marks are dropped, and the given books become the marked set; a later book with
        // the same id replaces an earlier one.
        chooseMode = choose;
        chosenBooks.clear();
        if (books != null) {
            for (Book book : books) {
                chosenBooks.put(book.getId(), book);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interior_search, container, false);
        inputEdit = (EditText) view.findViewById(R.id.search_input_et);
        homeLayout = view.findViewById(R.id.search_home_layout);
        hotWordsLayout = (LinearLayout) view.findViewById(R.id.search_hot_words_layout);
        hotBooksLayout = (LinearLayout) view.findViewById(R.id.search_hot_books_layout);
        historyLayout = (LinearLayout) view.findViewById(R.id.search_history_layout);
        emptyView = view.findViewById(R.id.search_empty_txt);
        resultList = (RecyclerView) view.findViewById(R.id.search_result_rv);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SearchResultAdapter();
        resultList.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View v, int position) {
                Book book = adapter.getItem(position);
                if (book == null) {
                    return;
                }
                if (chooseMode) {
                    // Map.remove returns null when the id was not marked, so one call either
                    // unmarks a marked book or leads to marking an unmarked one.
                    if (chosenBooks.remove(book.getId()) == null) {
                        chosenBooks.put(book.getId(), book);
                    }
                    adapter.notifyItemChanged(position);
                } else {
                    BookDetailActivity.start(getActivity(), book.getId(), book.getName());
                }
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                load(pageIndex);
            }
        }, resultList);
        view.findViewById(R.id.search_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text goes to search, which trims it and checks that it is not empty.
                search(inputEdit.getText().toString());
            }
        });
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(inputEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.search_history_clear_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // readHistory skips empty pieces, so the stored empty string reads as no history.
                SpHelper.getInstance().putString(HISTORY_KEY, "");
                showHistory();
            }
        });
        View doneButton = view.findViewById(R.id.search_done_bt);
        // The Done button shows only in choose mode, so setSearchBooks must run before the view is
        // made for the button to appear.
        doneButton.setVisibility(chooseMode ? View.VISIBLE : View.GONE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The books go out as an ArrayList of the marked values, in the order they were
                // marked.
                data.putExtra("books", new ArrayList<>(chosenBooks.values()));
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
        // This registration pairs with the unregister in onDestroyView, so events reach the
        // fragment only while it has a view.
        EventBus.getDefault().register(this);
        showHotBooks();
        showHistory();
        // The rows just drawn come from what is stored now; a later REFRESH_SEARCH_HOT_KEY event
        // redraws them.
        ShareHelper.getInstance().refreshTopBooks();
        loadAds(view);
        return view;
    }

    /** The search home's rectangle ad and native block, when the config allows them. */
    private void loadAds(View view) {
        AdConfig config = AdConfig.getInstance();
        if (config.canShowRectZnSearch()) {
            rectangleAd = new RectangleAdHelper();
            rectangleAd.attach(getActivity(), (ViewStub) view.findViewById(R.id.search_rect_adview_layout));
            rectangleAd.load(config.getRectZnSearch(), new AdCallback() {
                @Override
                public void onAdEvent(int event) {
                    // Any event from the rectangle ad counts as closing it: the config flag is
                    // set, and the ad is hidden and released.
                    AdConfig.getInstance().rectZnSearchClosed = true;
                    rectangleAd.hide();
                    rectangleAd.destroy();
                }
            });
        }
        if (config.canShowSearchNative()) {
            nativeAd = new NativeAdBlock();
            // Only the first slot of the search native ad list is used.
            nativeAd.showWithPosition(getActivity(), view.findViewById(R.id.search_native_adview_layout),
                    config.getAdList(config.getSearchNative()).get(0).getSlotId());
        }
    }

    /** Searches the word; an empty word is refused with a toast. */
    public void search(String word) {
        // Null counts as empty. The trimmed word is what gets shown, stored and searched.
        word = word == null ? "" : word.trim();
        if (TextUtils.isEmpty(word)) {
            ToastUtils.show(R.string.search_empty_tips_txt);
            return;
        }
        keyword = word;
        // Writing the word back into the box matters when the search comes from a hot word or a
        // history row.
        inputEdit.setText(word);
        // The word is recorded before any results arrive, so it stays in the history even if the
        // search fails or finds nothing.
        addHistory(word);
        KeyboardUtils.hideKeyboard(getActivity());
        homeLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);
        // The old results are cleared at once, so the previous word's rows never show while page 1
        // of the new word loads.
        adapter.setNewData(null);
        pageIndex = 1;
        load(1);
    }

    private void load(final int page) {
        if (searchTask != null) {
            // Cancelling the running request keeps a slow page of an earlier word from landing
            // after a new search; a cancelled AsyncTask never reaches onPostExecute.
            searchTask.cancel(true);
        }
        final String url = ApiUrls.getSearchUrl(keyword, page);
        searchTask = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return HttpCache.getJson(url);
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                // Results that arrive after the fragment has left its activity are dropped.
                if (isAdded()) {
                    showPage(page, json);
                }
            }
        };
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showPage(int page, JSONObject json) {
        // A missing response and a response without data both count as failures; only the second
        // has an info text to toast.
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data == null) {
            if (json != null) {
                ToastUtils.show(json.optString("info"));
            }
            // On any failure, page 1 included, the adapter shows its load-more failure footer.
            adapter.loadMoreFail();
            return;
        }
        List<Book> books = GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
        if (page == 1) {
            adapter.setNewData(books);
            // The empty text follows whether parsing BookList returned null.
            emptyView.setVisibility(books == null ? View.VISIBLE : View.GONE);
        } else if (books != null) {
            adapter.addData(books);
        }
        // pageIndex moves on only when HasNext is set: page 1 with HasNext makes the next
        // load-more ask for page 2.
        if (data.optBoolean("HasNext")) {
            pageIndex = page + 1;
            adapter.loadMoreComplete();
        } else {
            adapter.loadMoreEnd();
        }
    }

    private List<String> readHistory() {
        List<String> words = new ArrayList<>();
        // Empty pieces are skipped, which covers both an unset key and a cleared history.
        for (String word : SpHelper.getInstance().getString(HISTORY_KEY, "").split("\n")) {
            if (!TextUtils.isEmpty(word)) {
                words.add(word);
            }
        }
        return words;
    }

    private void addHistory(String word) {
        List<String> words = readHistory();
        // Removing the word first moves a repeated search to the top instead of listing it twice:
        // history [b, a, c] plus a search for a gives [a, b, c].
        words.remove(word);
        words.add(0, word);
        // Trimming from the end drops the oldest words: with ten stored, an eleventh search pushes
        // out the oldest.
        while (words.size() > HISTORY_MAX) {
            words.remove(words.size() - 1);
        }
        // The list is written back whole, newest first, and the rows are redrawn from what was
        // stored.
        SpHelper.getInstance().putString(HISTORY_KEY, TextUtils.join("\n", words));
        showHistory();
    }

    private void showHistory() {
        historyLayout.removeAllViews();
        // A row's click searches its word again, which also moves that word to the top of the
        // history.
        for (final String word : readHistory()) {
            addRow(historyLayout, word, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search(word);
                }
            });
        }
    }

    private void showHotBooks() {
        hotWordsLayout.removeAllViews();
        // Both sections are cleared and rebuilt from the LitePal tables on each call, so calling
        // again never duplicates rows.
        for (final SearchStr word : LitePal.findAll(SearchStr.class)) {
            addRow(hotWordsLayout, word.getName(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search(word.getName());
                }
            }).setPadding(0, 0, DisplayUtils.dp2px(16.0F), 0);
        }
        hotBooksLayout.removeAllViews();
        for (final TopBook book : LitePal.findAll(TopBook.class)) {
            addRow(hotBooksLayout, book.getName() + "  ·  " + book.getAuthor(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A hot book opens its detail by bId directly instead of running a search.
                    BookDetailActivity.start(getActivity(), book.getbId(), book.getName());
                }
            });
        }
    }

    private TextView addRow(LinearLayout parent, String text, View.OnClickListener listener) {
        // The row is inflated against the parent but not attached, then added by hand. The caller
        // gets the TextView back to adjust it, as the hot words do with padding.
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_search_text, parent, false);
        row.setText(text);
        row.setOnClickListener(listener);
        parent.addView(row);
        return row;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage message) {
        // hotBooksLayout is checked so an event that arrives before the layouts are found is
        // ignored.
        if (message != null && "REFRESH_SEARCH_HOT_KEY".equals(message.getKey()) && hotBooksLayout != null) {
            showHotBooks();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /** Back from the results goes to the hot books and history first. */
    public boolean handleBackPressed() {
        // Back is consumed only while the results show. It returns to the home part and returns
        // true; otherwise false leaves back to the host.
        if (resultList != null && resultList.getVisibility() == View.VISIBLE) {
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            homeLayout.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    public void onHostResume() {
        // History is redrawn on every host resume, so the rows match what is stored when the host
        // comes back.
        if (historyLayout != null) {
            showHistory();
        }
    }

    public void onHostPause() {
        // The keyboard is hidden as the host pauses; getActivity is null once the fragment is
        // detached.
        if (getActivity() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This unregister matches the register in onCreateView. The running request and both ads
        // are also released with the view.
        EventBus.getDefault().unregister(this);
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (rectangleAd != null) {
            rectangleAd.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    /** The book rows, with the chosen books marked in choose mode. */
    private class SearchResultAdapter extends SimpleBookAdapter {
        @Override
        protected void convert(BaseViewHolder helper, Book item) {
            super.convert(helper, item);
            // The background is set on every bind, either chosen or transparent, so a recycled row
            // never keeps another book's mark.
            helper.itemView.setBackgroundResource(chooseMode && chosenBooks.containsKey(item.getId())
                    ? R.color.color_chosen_book_bg : android.R.color.transparent);
        }
    }
}
