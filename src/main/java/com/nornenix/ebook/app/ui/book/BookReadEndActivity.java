/*
 * Screen with a three-column staggered grid of recommended books. A header above it holds a
 * book-list card, a recommend entry and an optional banner, and up to two ad footers sit below.
 * setupAdapter creates the adapter, attaches the header and banner, and adds the footers.
 * loadBookList then fetches the read-end JSON on a background executor and posts the book-list
 * card and the trimmed book list back to the UI thread. Night mode comes from the isNight intent
 * extra. The lifecycle callbacks forward resume, pause and destroy to the adapter and each ad
 * helper.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdDialogManager;
import com.nornenix.ebook.app.ad.AdLoader;
import com.nornenix.ebook.app.ad.GdtAdBlock;
import com.nornenix.ebook.app.ad.NativeAdBlock;
import com.nornenix.ebook.app.adapter.BookAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.reader.BookNavigator;
import com.nornenix.ebook.app.reader.ScreenMetrics;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.stub.StubApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookReadEndActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {

    /**
     * Read once in onCreate from the isNight extra, default false. It is passed to BookAdapter and
     * NativeAdBlock and picks the colors of the block-native footer title.
     */
    private boolean nightMode;
    private View headerView;
    private TextView bookListNameView;
    private ImageView bookListImageView;
    private TextView bookListDescView;
    private LinearLayout bookListLayout;
    private RecyclerView recyclerView;
    private BookAdapter bookAdapter;
    /**
     * Captured once from canShowCoverLast in setupAdapter. It tells BookAdapter about the ad slot
     * and decides whether a type-2 placeholder is inserted into the book list.
     */
    private boolean hasAdSlot;
    /**
     * Placeholder entry of item type 2, created on the UI thread only when hasAdSlot is true.
     * onItemClick ignores it because it opens only type 1.
     */
    private Book promoBook;
    /**
     * The BookList object from the first data entry. It is written on the background thread and
     * read on the UI thread, both when the card is filled and when the card image is tapped.
     */
    private JSONObject bookListJson;
    // 内信流 广点通原生广告
    private GdtAdBlock gdtAdHelper;
    private View adViewLayout;
    private NativeAdBlock nativeAdHelper;
    private AdLoader adLoader;

    static {
        StubApp.interface11(3614);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_read_end);
        nightMode = getIntent().getBooleanExtra("isNight", false);
        // Inflated with no parent so the adapter can take it as a header view. It must exist
        // before initViews, which looks up its children.
        headerView = View.inflate(this, R.layout.view_read_end_header, null);
        initViews();
        setupAdapter();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.bookreadend_recyclerview);
        // Three vertical columns; with at most nine entries kept by loadBookList, the grid shows
        // up to three rows.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        bookListLayout = (LinearLayout) headerView.findViewById(R.id.booklist_layout);
        bookListNameView = (TextView) headerView.findViewById(R.id.item_book_city_blist_name);
        bookListImageView = (ImageView) headerView.findViewById(R.id.item_book_city_blist_image);
        bookListDescView = (TextView) headerView.findViewById(R.id.item_book_city_blist_desc);
        headerView.findViewById(R.id.read_end_recomment).setOnClickListener(clickListener);

        findViewById(R.id.read_end_back).setOnClickListener(clickListener);
        findViewById(R.id.read_end_search).setOnClickListener(clickListener);
        findViewById(R.id.book_readend_to_bookshelf_bt).setOnClickListener(clickListener);
        findViewById(R.id.book_readend_to_bookcity_bt).setOnClickListener(clickListener);
    }

    private void loadNativeAd(View footerView) {
        nativeAdHelper = new NativeAdBlock();
        if (nightMode) {
            nativeAdHelper.setNightMode(nightMode);
        }
        nativeAdHelper.show(this, footerView);
    }

    /**
     * Order matters: the adapter is created and set on the RecyclerView before setupHeader and
     * addAdFooters add views to it. loadBookList then fills the data asynchronously.
     */
    private void setupAdapter() {
        hasAdSlot = AdConfig.getInstance().canShowCoverLast();
        bookAdapter = new BookAdapter(this, nightMode, hasAdSlot);
        recyclerView.setAdapter(bookAdapter);
        setupHeader();
        addAdFooters();
        loadBookList();
        // loadBookList posts its results back with runOnUiThread from a background thread. Since
        // this method runs on the UI thread, the listener is set before any data can arrive.
        bookAdapter.setOnItemClickListener(this);
    }

    private void setupHeader() {
        bookAdapter.addHeaderView(headerView);
        loadAdView();
    }

    /**
     * 加载广告
     */
    private void addAdFooters() {
        // Each footer is checked on its own, so zero, one or both can appear, with the
        // block-native footer first. Each footer is added to the adapter before its children are
        // styled and its ad is shown.
        if (AdConfig.getInstance().canShowBlockNative()) {
            View footerView = View.inflate(this, R.layout.include_blocknative_adlist_layout, null);
            bookAdapter.addFooterView(footerView);
            footerView.findViewById(R.id.include_blocknative_topview).setVisibility(View.GONE);
            RelativeLayout titleLayout = (RelativeLayout) footerView.findViewById(R.id.include_blocknative_titleview);
            TextView titleView = (TextView) footerView.findViewById(R.id.native_adlist_title_txt);
            TextView refreshView = (TextView) footerView.findViewById(R.id.native_adlist_refresh_bt);
            // In night mode the title bar and both texts get fixed hex colors. In day mode only
            // the title background changes, to color_CDC5B8.
            if (nightMode) {
                titleLayout.setBackgroundColor(Color.parseColor("#26252A"));
                titleView.setTextColor(Color.parseColor("#999999"));
                refreshView.setTextColor(Color.parseColor("#999999"));
            } else {
                titleLayout.setBackgroundColor(ResourceUtils.getColor(R.color.color_CDC5B8));
            }
            loadNativeAd(footerView);
        }
        if (AdConfig.getInstance().canShowNativeRect()) {
            View footerView = View.inflate(this, R.layout.include_gdtstsw_adlist_layout, null);
            bookAdapter.addFooterView(footerView);
            loadGdtAd(footerView);
        }
    }

    private void loadGdtAd(View footerView) {
        gdtAdHelper = new GdtAdBlock();
        gdtAdHelper.show(this, footerView);
    }

    /**
     * Only state 41 is handled: the banner layout is hidden, AdConfig's bannerReadOverClosed flag
     * is set, and the loader is destroyed. loadAdView assigns adViewLayout before it gives this
     * callback to the loader.
     */
    private AdCallback adCloseListener = new AdCallback() {
        @Override
        public void onAdEvent(int state) {
            switch (state) {
                case 41:
                    adViewLayout.setVisibility(View.GONE);
                    AdConfig.getInstance().bannerReadOverClosed = true;
                    if (null != adLoader) {
                        adLoader.destroy();
                    }
                    break;
            }
        }
    };
    /**
     * Shared by the header recommend entry, the back, search, shelf and city buttons, and the
     * book-list image.
     */
    private NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.read_end_back:
                    finish();
                    break;
                case R.id.read_end_search:
                    ResourceUtils.openSearch(BookReadEndActivity.this);
                    break;
                case R.id.book_readend_to_bookshelf_bt:
                    // Both shortcuts reopen MainActivity with a type extra, 1001 for the shelf
                    // button and 1002 for the city button, then finish this screen.
                    Intent intentShelf = new Intent(BookReadEndActivity.this, MainActivity.class);
                    intentShelf.putExtra("type", 1001);
                    startActivity(intentShelf);
                    finish();
                    break;
                case R.id.book_readend_to_bookcity_bt:
                    Intent intentBookCity = new Intent(BookReadEndActivity.this, MainActivity.class);
                    intentBookCity.putExtra("type", 1002);
                    startActivity(intentBookCity);
                    finish();
                    break;
                // The image gets this listener only in loadBookList after the card is filled. The
                // list id and title are copied into a BookElement for BookListDetailActivity.
                case R.id.item_book_city_blist_image:
                    if (bookListJson != null) {
                        Intent intent = new Intent(BookReadEndActivity.this, BookListDetailActivity.class);
                        BookElement element = new BookElement();
                        element.setListId(bookListJson.optString("ListId"));
                        element.setTitle(bookListJson.optString("Title"));
                        intent.putExtra("bookElement", element);
                        AppNavigator.getInstance().startActivity(BookReadEndActivity.this, intent);
                    }
                    break;
                case R.id.read_end_recomment:
                    String title = ResourceUtils.getString(R.string.rank_category_recommend);
                    // Gender defaults to man and becomes lady when the stored preference is not
                    // male. The rank list is then opened with the commend type.
                    String gender = "man";
                    if (!BookShelfManager.getInstance().isMale()) {
                        gender = "lady";
                    }
                    BookNavigator.openRankListWeek(BookReadEndActivity.this, title, gender, "commend");
                    break;
            }
        }
    };

    /**
     * Reuses an existing AdLoader if there is one. The banner layout is made visible before
     * loading, and the same loader is later paused, resumed and destroyed with the activity.
     */
    private void loadAdView() {
        if (AdConfig.getInstance().canShowBannerReadOver()) {
            if (adLoader == null) {
                adLoader = new AdLoader();
            }
            adViewLayout = headerView.findViewById(R.id.adview_layout);
            adViewLayout.setVisibility(View.VISIBLE);
            adLoader.loadBanner(this, adViewLayout, AdConfig.getInstance().getBannerReadOver(), adCloseListener);
        }
    }

    /**
     * 加载推荐列表
     */
    private void loadBookList() {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = HttpCache.getJson(ApiUrls.getReadEndUrl(), true, true);
                    if (result != null) {
                        // Expected shape: data[0].BookList holds the book-list card and
                        // data[1].Books the grid books. Each part is handled separately, so either
                        // can be missing without stopping the other.
                        JSONArray array = result.optJSONArray("data");
                        if (array != null && array.length() > 0) {
                            JSONObject bookListJsonObject = array.optJSONObject(0);
                            if (bookListJsonObject != null) {
                                bookListJson = bookListJsonObject.optJSONObject("BookList");
                                if (bookListJson != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                bookListLayout.setVisibility(View.VISIBLE);
                                                bookListNameView.setText(bookListJson.optString("Title"));
                                                ImageLoader.load(bookListJson.optString("ImgUrl"), bookListImageView, R.drawable.land_default_cover);
                                                bookListImageView.setOnClickListener(clickListener);
                                                if (bookListDescView != null) {
                                                    bookListDescView.setText(bookListJson.optString("Description"));
                                                }
                                            } catch (Exception e) {
                                                // Exceptions in the posted UI work are printed and
                                                // swallowed, so a bad entry leaves the card hidden
                                                // or partly filled.
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                            JSONObject bookObject = array.optJSONObject(1);
                            if (bookObject != null) {
                                final List<Book> books = GsonDataHelper.formClassListToBook(bookObject.optJSONArray("Books"));
                                if (books != null) {
                                    for (Book book : books) {
                                        // Every fetched book gets item type 1, the only type
                                        // onItemClick opens.
                                        book.setItemType(1);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // When present, the placeholder goes in at index 1,
                                                // after the first book, and only if at least one
                                                // book arrived.
                                                if (hasAdSlot) {
                                                    promoBook = new Book();
                                                    promoBook.setItemType(2);
                                                }
                                                if (books.size() > 0 && promoBook != null) {
                                                    books.add(1, promoBook);
                                                }
                                                // The list is cut to its first nine entries,
                                                // placeholder included. For example, 12 books plus
                                                // the placeholder make 13, so 4 are removed from the
                                                // end, leaving 9 with the placeholder still at index
                                                // 1.
                                                int booksCount = books.size();
                                                if (booksCount > 9) {
                                                    for (int i = 0; i < booksCount - 9; i++) {
                                                        books.remove(books.size() - 1);
                                                    }
                                                }
                                                bookAdapter.setNewData(books);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The check sits outside the try, so the AdDialogManager dialog is requested after
                // the fetch whether it succeeded, found no data or threw.
                if (AdConfig.getInstance().canShowInsertPageReadOver()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AdDialogManager.getInstance().showDialog(getSupportFragmentManager(), BookReadEndActivity.this);
                        }
                    });
                }
            }
        });
    }


    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onDestroy() {
        // Each helper is null-checked because the ad helpers exist only when their AdConfig check
        // passed. ScreenMetrics.immersionRead is the static that BookMoreSetActivity's switch
        // starts from, so leaving this screen resets it to false.
        AdDialogManager.getInstance().release();
        super.onDestroy();
        if (bookAdapter != null) {
            bookAdapter.release();
        }
        if (adLoader != null) {
            adLoader.destroy();
            adLoader = null;
        }
        if (nativeAdHelper != null) {
            nativeAdHelper.destroy();
            nativeAdHelper = null;
        }
        if (gdtAdHelper != null) {
            gdtAdHelper.destroy();
            gdtAdHelper = null;
        }
        ScreenMetrics.immersionRead = false;
    }

    /**
     * Resume and pause go to the adapter and to each ad helper that was created. AdDialogManager
     * instead follows onStart and onStop below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bookAdapter != null) {
            bookAdapter.resume();
        }
        if (adLoader != null) {
            adLoader.resume();
        }
        if (nativeAdHelper != null) {
            nativeAdHelper.resume();
        }
        if (gdtAdHelper != null) {
            gdtAdHelper.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bookAdapter != null) {
            bookAdapter.pause();
        }
        if (adLoader != null) {
            adLoader.pause();
        }
        if (nativeAdHelper != null) {
            nativeAdHelper.pause();
        }
        if (gdtAdHelper != null) {
            gdtAdHelper.pause();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        AdDialogManager.getInstance().start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdDialogManager.getInstance().stop();
    }

    /**
     * Items other than type 1, such as the type-2 placeholder, are ignored, and so is a null item.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Book book = bookAdapter.getItem(position);
        if (book != null && book.getItemType() == 1) {
            Intent intent = new Intent(BookReadEndActivity.this, BookDetailActivity.class);
            intent.putExtra("book", book);
            AppNavigator.getInstance().startActivity(BookReadEndActivity.this, intent);
        }
    }

    /**
     * A first volume-up press (repeat count 0) finishes the screen. Every volume key-down is
     * consumed, so the volume keys do not change the system volume here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getRepeatCount() == 0) {

            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getRepeatCount() == 0) {
                finish();
                return true;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up for both volume keys is consumed as well, matching onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
