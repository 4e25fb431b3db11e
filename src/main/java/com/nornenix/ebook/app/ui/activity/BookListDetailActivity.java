/*
 * Shows one book list. A header holds the cover, title, book count, date, expandable description,
 * a one-comment preview and action buttons, and the list's books follow below, with banner and
 * rectangle ads mixed in. onCreate reads a BookElement from the "bookElement" extra, then
 * initTopBar builds the recycler view and loading overlay. initHeader then inflates the header,
 * starts the ads, launches BookListLoadTask and asks CommentPresenter for comments. The task
 * fetches and parses the list's JSON off the main thread and hands a BookListInfo, or null, to
 * dataCallback, which either fills the header and rows or shows an error view whose tap repeats
 * the loading steps. Lifecycle callbacks pass pause, resume and destroy on to the ads, and
 * onDestroy also cancels the task.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdLoader;
import com.nornenix.ebook.app.ad.RectangleAdHelper;
import com.nornenix.ebook.app.adapter.AdBookAdapter;
import com.nornenix.ebook.app.adapter.CommentAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.bean.NavtoappBook;
import com.nornenix.ebook.app.bean.NavtoappCategory;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.callback.DataCallback;
import com.nornenix.ebook.app.mvp.presenter.CommentPresenter;
import com.nornenix.ebook.app.mvp.view.BookDetailView;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.reader.BookNavigator;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.ExpandableTextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.stub.StubApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public class BookListDetailActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener, BookDetailView {
    private RecyclerView bookRecyclerView;
    private AdBookAdapter bookListAdapter;
    private BookElement bookElement;
    private String listId;
    private ImageView coverImage;
    private TextView nameText, authorText, dateText;
    private ExpandableTextView introText;

    private CommentPresenter commentPresenter;
    private RecyclerView commentRecyclerView;
    private CommentAdapter commentAdapter;
    private LinearLayout moreCommentLayout;
    private AsyncTask<Void, Void, BookListInfo> loadTask;
    private AdLoader adManager;
    private View adLayout;
    private Book headerBook;
    private ViewStub rectangleAdStub;
    private RectangleAdHelper rectangleAd;
    private RelativeLayout loadingContainer;
    private LinearLayout errorLayout;
    private LinearLayout progressLayout;
    /**
     * Runs on the main thread from onPostExecute; a null result shows the retry view, anything
     * else hides the overlay and fills the header and rows.
     */
    private DataCallback dataCallback = new DataCallback() {
        @Override
        public void onData(Object data) {
            if (data != null) {
                // Kept in the field so that updateCollect can later copy the cover, title and
                // other details into its local record.
                bookListInfo = (BookListInfo) data;
                if (bookListInfo != null) {
                    hideLoading();
                    ImageLoader.load(bookListInfo.getCover(), coverImage);
                    nameText.setText(bookListInfo.getTitle());
                    // The book count comes from the length of the server's BookList array, or 0
                    // when that array was missing or empty.
                    authorText.setText(getString(R.string.element_book_count_txt, String.valueOf(bookListInfo.getBookCount())));
                    dateText.setText(bookListInfo.getAddTime());
                    introText.setText(bookListInfo.getDescription());
                    List<Book> bookList = bookListInfo.getBooks();
                    // With no books the adapter keeps its earlier rows and no ad row is added.
                    if (bookList.size() > 0) {
                        // headerBook exists only when the ad config allows list ads, and it has
                        // item type 2, which onItemClick ignores. With fewer than three books it
                        // is appended, e.g. 2 books give book, book, ad row; otherwise it goes in
                        // at index 2, so 5 books give book, book, ad row and then the other three.
                        if (headerBook != null) {
                            if (bookList.size() < 3) {
                                bookList.add(headerBook);
                            } else {
                                bookList.add(2, headerBook);
                            }
                        }
                        // Replaces the adapter's rows with the freshly built list.
                        bookListAdapter.setNewData(bookList);
                    }
                }
            } else {
                showError();
            }
        }
    };
    private NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                // The two "more" controls and the comment button all lead to the same full comment
                // screen.
                case R.id.act_element_detail_book_hot_comment_more:
                case R.id.comment_more_layout:
                    try {
                        openCommentList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_recommend_bt:
                    try {
                        // listId stays null when no BookElement arrived, and in that case the
                        // recommend and collect actions are skipped.
                        if (!TextUtils.isEmpty(listId)) {
                            addRecommend(listId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_collect_bt:
                    try {
                        if (!TextUtils.isEmpty(listId)) {
                            // This is the only caller of updateCollect and it always passes true,
                            // so from this screen the method only adds collections.
                            updateCollect(true, listId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_error_bt:
                    try {
                        String title = bookElement.getTitle();
                        // As in openCommentList, a list opened through start() takes the header name.
                        if (TextUtils.isEmpty(title)) {
                            title = nameText.getText().toString();
                        }
                        String errorTip = ResourceUtils.getFormattedString(R.string.problem_feedback_booklist_txt,
                                new Object[]{title});
                        BookNavigator.shareByEmail(BookListDetailActivity.this, errorTip, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_comment_bt:
                    try {
                        openCommentList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.ll_error_refresh:
                    // Switches the overlay back from the error view to the progress view, then
                    // repeats the three loading steps from initHeader; each retry creates a new
                    // task and a new CommentPresenter.
                    showLoading();
                    try {
                        loadBookListInfo();
                        loadAds();
                        initCommentPresenter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    };

    static {
        // Binds the native methods of this class.
        StubApp.interface11(3377);
    }

    /**
     * Used when only the list id is known: the id is wrapped in a new BookElement that carries
     * nothing else, so where a title is needed the screen falls back to the header name. An empty
     * id opens nothing.
     */
    public static void start(Context context, String elementId) {
        if (!TextUtils.isEmpty(elementId)) {
            try {
                Intent intent = new Intent(context, BookListDetailActivity.class);
                BookElement element = new BookElement();
                element.setListId(elementId);
                intent.putExtra("bookElement", element);
                AppNavigator.getInstance().startActivity(context, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_element_detail);
        // Null when the activity starts without the extra; loadBookListInfo then skips loading.
        bookElement = (BookElement) getIntent().getSerializableExtra("bookElement");
        // initTopBar must run first, because it creates the recycler view and the loading overlay
        // that initHeader and the later callbacks use.
        initTopBar();
        initHeader();
    }

    private void initHeaderViews(View headerView) {
        coverImage = (ImageView) headerView.findViewById(R.id.act_element_detail_book_image);
        nameText = (TextView) headerView.findViewById(R.id.act_element_detail_book_name_txt);
        authorText = (TextView) headerView.findViewById(R.id.act_element_detail_book_author_txt);
        dateText = (TextView) headerView.findViewById(R.id.act_element_detail_book_date_txt);
        introText = (ExpandableTextView) headerView.findViewById(R.id.book_detail_intro_text);
        View moreButton = headerView.findViewById(R.id.act_element_detail_book_hot_comment_more);
        moreButton.setOnClickListener(clickListener);

        // Both this row and the header "more" button route to openCommentList through
        // clickListener.
        moreCommentLayout = (LinearLayout) headerView.findViewById(R.id.comment_more_layout);
        moreCommentLayout.setOnClickListener(clickListener);
        TextView commentMoreTxt = (TextView) moreCommentLayout.findViewById(R.id.item_more_bt);
        commentMoreTxt.setText(getResources().getString(R.string.comment_more_txt));
        commentMoreTxt.setTextColor(ResourceUtils.getColor(R.color.color_3498DB));

        View recommendLayout = headerView.findViewById(R.id.act_booklist_recommend_bt);
        recommendLayout.setOnClickListener(clickListener);
        View collectLayout = headerView.findViewById(R.id.act_booklist_collect_bt);
        collectLayout.setOnClickListener(clickListener);
        View errorLayout = headerView.findViewById(R.id.act_booklist_error_bt);
        errorLayout.setOnClickListener(clickListener);
        View commentLayout = headerView.findViewById(R.id.act_booklist_comment_bt);
        commentLayout.setOnClickListener(clickListener);
    }

    /**
     * Posts the "addcommend" action for the list and shows whatever "info" text the server
     * returns; every failure shows one fixed message.
     */
    private void addRecommend(String listid) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "addcommend");
        params.put("listid", listid);
        HttpCache.createTask(this, HttpCache.HttpMethod.post)
                .setShowLoading(true)
                .setUrl(ApiUrls.getRecommendUrl())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        String msg = json.optString("info");
                        ToastUtils.show(msg);
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtils.show(ResourceUtils.getString(R.string.element_detail_failed_txt));
                    }
                });
    }

    /**
     * On success it first deletes any local BookElement rows of type "my_collect" for this list.
     * When adding, and once the list details have loaded, it then saves one fresh row, so repeated
     * collects leave at most one local copy. Removal only deletes. If the list has not loaded yet,
     * the server call still runs but nothing is saved locally.
     */
    private void updateCollect(final boolean isCollect, final String listid) {
        Map<String, String> params = new HashMap<>();
        String action = isCollect ? "addcollect" : "removecollect";
        params.put("action", action);
        params.put("listid", listid);
        HttpCache.createTask(this, HttpCache.HttpMethod.post)
                .setShowLoading(true)
                .setUrl(ApiUrls.getCollectUrl())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            String msg = json.optString("info");
                            ToastUtils.show(msg);
                            LitePal.deleteAll(BookElement.class, "ListId = ? and type = ?", listid, "my_collect");
                            if (isCollect && bookListInfo != null) {
                                BookElement bookElement = new BookElement();
                                bookElement.setListId(listid);
                                bookElement.setUserName(UserManager.getInstance().getUserName());
                                bookElement.setCover(bookListInfo.getCover());
                                bookElement.setForMan(bookListInfo.isForMan());
                                bookElement.setTitle(bookListInfo.getTitle());
                                bookElement.setDescription(bookListInfo.getDescription());
                                bookElement.setBookCount(bookListInfo.getBookCount());
                                // Both times record the moment of collecting, not the list's
                                // AddTime from the server.
                                bookElement.setAddTime(DateUtils.now());
                                bookElement.setUpdateTime(DateUtils.now());
                                bookElement.setType("my_collect");
                                bookElement.save();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtils.show(ResourceUtils.getString(R.string.element_detail_failed_txt));
                    }
                });
    }

    /**
     * Reads one entry of the BookList array. Score is parsed last: a missing Score makes optString
     * return an empty string, and parseFloat then throws; the exception is caught, so the book
     * keeps its other fields and only the score stays unset. A null json throws on the first read
     * and yields an empty Book.
     */
    private static Book parseBook(JSONObject json) {
        Book book = new Book();
        try {
            String bookName = json.optString("BookName");
            book.setName(bookName);
            String bookId = json.optString("BookId");
            book.setId(bookId);
            String image = json.optString("BookImage");
            book.setImg(image);
            book.setAuthor(json.optString("Author"));
            book.setCName(json.optString("CategoryName"));
            book.setDesc(json.optString("Description"));
            float score = Float.parseFloat(json.optString("Score"));
            book.setScore(score);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return book;
    }

    /**
     * Also decides whether an ad row exists: headerBook is created only when the config allows
     * list ads, and dataCallback checks it for null.
     */
    private void initTopBar() {
        initTopBarOnlyTitle(R.id.activity_element_detail_actionbar, R.string.element_detail_txt);
        initLoadingView();
        bookRecyclerView = (RecyclerView) findViewById(R.id.rv_list);
        bookRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        bookRecyclerView.setHasFixedSize(true);
        ResourceUtils.setupRecyclerView(this, bookRecyclerView);

        if (AdConfig.getInstance().canShowShudanList()) {
            headerBook = new Book();
            headerBook.setItemType(2);
        }
    }

    private void initLoadingView() {
        loadingContainer = (RelativeLayout) this.findViewById(R.id.loading_container);
        loadingContainer.setVisibility(View.VISIBLE);
        // Setting even a null listener makes the overlay clickable, so touches on it are consumed
        // instead of reaching the list underneath.
        loadingContainer.setOnClickListener(null);

        errorLayout = (LinearLayout) loadingContainer.findViewById(R.id.ll_error_refresh);
        progressLayout = (LinearLayout) loadingContainer.findViewById(R.id.ll_progress_bar);

        // Starts in the progress state; showError switches to the retry view and hideLoading
        // removes the whole overlay.
        showLoading();

        errorLayout.setOnClickListener(clickListener);
    }

    private void showLoading() {
        progressLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError() {
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void initHeader() {
        bookListAdapter = new AdBookAdapter(this, AdConfig.getInstance().getShudanList());
        bookRecyclerView.setAdapter(bookListAdapter);
        View header = View.inflate(this, R.layout.include_booklist_detail_header, null);
        // The header is added before initHeaderViews looks up its children and before
        // loadBookListInfo, whose callback writes into those views.
        bookListAdapter.addHeaderView(header);
        initHeaderViews(header);

        // loadAds, called next, needs both ad containers from the header.
        adLayout = header.findViewById(R.id.adview_layout);
        rectangleAdStub = (ViewStub) header.findViewById(R.id.rectangle_adview_layout);

        loadAds();

        commentRecyclerView = (RecyclerView) header.findViewById(R.id.element_detail_comment_recyclerview);
        ResourceUtils.setupRecyclerView(this, commentRecyclerView);
        commentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentRecyclerView.setHasFixedSize(true);
        // Loading starts only after every header view it writes to has been found.
        loadBookListInfo();
        initCommentPresenter();
        bookListAdapter.setOnItemClickListener(this);
    }

    private void initCommentPresenter() {
        try {
            commentPresenter = new CommentPresenter(this);
            // The "**" prefix on the list id matches the key used in openCommentList, so both refer
            // to the same comments. listId is set by loadBookListInfo just before this runs.
            commentPresenter.loadComments("**" + listId, bookElement.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBookListInfo() {
        if (bookElement != null) {
            // Set before the task starts, so the click handlers and initCommentPresenter can use it.
            listId = String.valueOf(bookElement.getListId());
            loadTask = new BookListLoadTask(listId, dataCallback);
            // Runs on the thread pool so it is not queued behind other AsyncTasks on the default
            // serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The fallback name is only filled once dataCallback has set the header text.
     */
    private void openCommentList() {
        try {
            String title = bookElement.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = nameText.getText().toString();
            }
            ResourceUtils.openComments(this, "**" + listId, title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onBookLoaded(Book book) {

    }

    @Override
    public void onNavigationLoaded(NavtoappBook book, NavtoappCategory category) {

    }

    /**
     * Handles only event code 41: it hides the banner container, records in the shared AdConfig
     * that this banner was closed, and releases the loader. Other codes are ignored.
     */
    private AdCallback adCallback = new AdCallback() {
        @Override
        public void onAdEvent(int adShowType) {
            switch (adShowType) {
                case 41:
                    adLayout.setVisibility(View.GONE);
                    AdConfig.getInstance().bannerShudanClosed = true;
                    if (adManager != null) {
                        adManager.destroy();
                    }
                    break;
            }
        }
    };

    /**
     * Each ad has its own try block, so a failure in the banner does not stop the rectangle ad.
     * Both check AdConfig first, and each loader is created once and reused when the retry path
     * calls loadAds again.
     */
    private void loadAds() {
        try {
            if (AdConfig.getInstance().canShowBannerShudan()) {
                if (adManager == null) {
                    adManager = new AdLoader();
                }
                adLayout.setVisibility(View.VISIBLE);
                adManager.loadBanner(this, adLayout, AdConfig.getInstance().getBannerShudan(), adCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (AdConfig.getInstance().canShowRectSdDetail()) {
                if (rectangleAd == null) {
                    rectangleAd = new RectangleAdHelper();
                }
                rectangleAd.attach(BookListDetailActivity.this, rectangleAdStub);
                // Any event from the rectangle ad, whatever its code, marks it closed in AdConfig
                // and hides and releases it.
                rectangleAd.load(AdConfig.getInstance().getRectSdDetail(), new AdCallback() {
                    @Override
                    public void onAdEvent(int i) {
                        AdConfig.getInstance().rectSdDetailClosed = true;
                        if (rectangleAd != null) {
                            rectangleAd.hide();
                            rectangleAd.destroy();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The work is posted to the UI thread so the views can be changed whatever thread the
     * presenter calls from. Only the first comment is shown as a preview, and the comment views
     * are made visible only when the list is non-empty.
     */
    @Override
    public void showComments(final List<CommentItem> commentItemList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<CommentItem> commentItems = new ArrayList<>();
                    if (commentItemList.size() > 0) {
                        commentRecyclerView.setVisibility(View.VISIBLE);
                        moreCommentLayout.setVisibility(View.VISIBLE);
                        commentItems.add(commentItemList.get(0));
                    }
                    // The adapter is created on the first call and reused afterwards; a click on a
                    // child view of any preview row opens the full comment list.
                    if (commentAdapter == null) {
                        commentAdapter = new CommentAdapter(3);
                        commentAdapter.addData(commentItems);
                        commentRecyclerView.setAdapter(commentAdapter);
                        commentAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                            @Override
                            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                                openCommentList();
                            }
                        });
                    } else {
                        commentAdapter.setNewData(commentItems);
                        commentAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void clearComments() {

    }

    /**
     * Only rows of item type 1, the books marked in loadBookList, open BookDetailActivity; the ad
     * row of type 2 and any other rows do nothing.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Book book = bookListAdapter.getItem(position);
        if (null != book && book.getItemType() == 1) {
            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("book", book);
            AppNavigator.getInstance().startActivity(this, intent);
        }
    }

    /**
     * Pause, resume and destroy are passed on to the in-list ads, the banner and the rectangle ad,
     * each only if it was created.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != bookListAdapter) {
            bookListAdapter.pauseAds();
        }
        if (null != adManager) {
            adManager.pause();
        }

        if (null != rectangleAd) {
            rectangleAd.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != bookListAdapter) {
            bookListAdapter.recycleAds();
        }
        if (null != adManager) {
            adManager.destroy();
            adManager = null;
        }

        if (null != rectangleAd) {
            rectangleAd.destroy();
            rectangleAd = null;
        }

        // A cancelled AsyncTask does not run onPostExecute, so dataCallback never touches views
        // after destroy; passing true also interrupts the background thread.
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != bookListAdapter) {
            bookListAdapter.resumeAds();
        }

        if (null != adManager) {
            adManager.resume();
        }

        if (null != rectangleAd) {
            rectangleAd.resume();
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity and reaches the screen only
     * through the callback it is given.
     */
    private static class BookListLoadTask extends AsyncTask<Void, Void, BookListInfo> {
        private DataCallback callback;
        private String listId;

        public BookListLoadTask(String listId, DataCallback callback) {
            this.listId = listId;
            this.callback = callback;
        }

        protected BookListInfo loadBookList(Void... voids) {
            try {
                JSONObject jsonObject = HttpCache.getJson(ApiUrls.getBookListUrl(listId), true, false, true);
                // With no response, or no "data" object, the task ends with null, which
                // dataCallback turns into the retry view.
                if (jsonObject == null) {
                    return null;
                }

                JSONObject dataJson = jsonObject.optJSONObject("data");
                if (dataJson == null) {
                    return null;
                }

                BookListInfo bookListInfo = new BookListInfo();

                List<Book> bookList = new ArrayList<>();
                try {
                    String userName = dataJson.optString("UserName");
                    String cover = dataJson.optString("Cover");
                    bookListInfo.setCover(cover);
                    String title = dataJson.optString("Title");
                    bookListInfo.setTitle(title);
                    boolean forMan = dataJson.optBoolean("ForMan");
                    bookListInfo.setForMan(forMan);
                    String description = dataJson.optString("Description");
                    bookListInfo.setDescription(description);
                    String addTime = dataJson.optString("AddTime");
                    bookListInfo.setAddTime(addTime);
                    String updateTime = dataJson.optString("UpdateTime");
                    JSONArray contentJsons = dataJson.optJSONArray("BookList");
                    // bookCount comes from the array length, not from a server field, and stays 0
                    // when BookList is absent or empty.
                    if (contentJsons != null && contentJsons.length() > 0) {
                        int size = contentJsons.length();
                        bookListInfo.setBookCount(size);
                        for (int index = 0; index < size; index++) {
                            JSONObject bookJson = contentJsons.optJSONObject(index);
                            Book book = parseBook(bookJson);
                            bookList.add(book);
                        }
                    }

                    // Every parsed book gets item type 1, the type onItemClick opens; the ad row
                    // added later uses 2.
                    if (bookList != null && bookList.size() > 0) {
                        Iterator<Book> iterator = bookList.iterator();
                        while (iterator.hasNext()) {
                            Book book = iterator.next();
                            book.setItemType(1);
                        }
                    }
                    bookListInfo.setBooks(bookList);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                return bookListInfo;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Both branches pass the result through unchanged, so the callback receives null on any
         * failure.
         */
        protected void deliverResult(BookListInfo bookListInfo) {
            super.onPostExecute(bookListInfo);
            if (bookListInfo != null) {
                if (callback != null) {
                    callback.onData(bookListInfo);
                }
            } else if (callback != null) {
                callback.onData(null);
            }
        }

        @Override
        protected BookListInfo doInBackground(Void[] params) {
            return loadBookList(params);
        }

        @Override
        protected void onPostExecute(BookListInfo result) {
            deliverResult(result);
        }
    }

    /**
     * Set by dataCallback when a load succeeds; updateCollect reads it and skips the local save
     * while it is null.
     */
    private BookListInfo bookListInfo;

    /**
     * Holder filled on the background thread and read on the main thread after onPostExecute;
     * whenever the task returns an instance, books is a non-null list.
     */
    private static class BookListInfo {
        private String cover;
        private boolean forMan;
        private String title;
        private String description;
        private String addTime;
        private int bookCount;
        private List<Book> books;

        public String getCover() {
            return cover;
        }

        public void setBookCount(int bookCount) {
            this.bookCount = bookCount;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public void setBooks(List<Book> books) {
            this.books = books;
        }

        public void setForMan(boolean forMan) {
            this.forMan = forMan;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isForMan() {
            return forMan;
        }

        public String getTitle() {
            return title;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public void setAddTime(String addTime) {
            this.addTime = addTime;
        }

        public String getAddTime() {
            return addTime;
        }

        public int getBookCount() {
            return bookCount;
        }

        public List<Book> getBooks() {
            return books;
        }
    }
}
