/*
 * Shows a book's detail page: it takes a partial Book from the launching intent, asks presenters
 * for the full record and its comments, and then fills the header, rating, author list,
 * same-category grid, a comment preview and several ad slots. onCreate only binds views and
 * listeners. Data loading and ads start in onWindowFocusChanged, which uses a null
 * bookDetailPresenter to mean "not yet initialised" so they run once. Presenter callbacks
 * (onBookLoaded, showComments, onNavigationLoaded, onBookLoadFailed) push results back into the
 * views. One click listener dispatches every button by view id, and the inShelf flag kept by
 * updateShelfButton decides whether the shelf actions add or remove.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdLoader;
import com.nornenix.ebook.app.ad.GdtAdBlock;
import com.nornenix.ebook.app.ad.NativeAdBlock;
import com.nornenix.ebook.app.ad.RectangleAdHelper;
import com.nornenix.ebook.app.adapter.CommentAdapter;
import com.nornenix.ebook.app.adapter.SameCategoryBooksAdapter;
import com.nornenix.ebook.app.adapter.SameUserBooksAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.bean.NavtoappBook;
import com.nornenix.ebook.app.bean.NavtoappCategory;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.presenter.BookDetailPresenter;
import com.nornenix.ebook.app.mvp.presenter.CommentPresenter;
import com.nornenix.ebook.app.mvp.view.BookDetailView;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.reader.AppStateManager;
import com.nornenix.ebook.app.reader.BookNavigator;
import com.nornenix.ebook.app.reader.ScreenMetrics;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.ExpandableTextView;
import com.nornenix.ebook.app.widget.ObservableScrollView;
import com.nornenix.ebook.app.widget.PublicLoadingView;
import com.nornenix.ebook.app.widget.RateBookDialog;
import com.nornenix.ebook.app.widget.StarBar;
import com.nornenix.ebook.app.widget.blur.ImageLoadBuilder;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gyf.barlibrary.ImmersionBar;
import com.stub.StubApp;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.ui.view.ShowPopWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 书籍中心页面
 */
public class BookDetailActivity extends BaseActivity implements BookDetailView {

    // 注册本地方法（onCreate 为 native 实现）
    static {
        StubApp.interface11(3348);
    }

    /**
     * Header block whose height initView sets by hand; its measured height, minus the toolbar's,
     * becomes scrollThreshold.
     */
    private RelativeLayout contentLayout;
    private ImageView coverImageView, coverBlurView;
    private TextView nameTextView, authorTextView, authorOtherBooksTextView, sourceTextView,typeTextView,newChapterTimeTextView,newChapterTitleTextView,starScoreTextView;
    private ExpandableTextView introTextView;
    private RecyclerView authorRecyclerView, recommendRecyclerView,commentRecyclerView;
    private LinearLayout commentMoreLayout;
    private TextView addShelfButton,authorMoreTextView;
    /**
     * Scroll distance in pixels over which the toolbar fades from transparent to opaque; set once
     * after the first layout pass.
     */
    private int scrollThreshold;
    private StarBar starBar;
    /**
     * Mirrors whether the shelf store holds a record for this book id; only updateShelfButton
     * writes it, and the shelf and cache buttons read it.
     */
    private boolean inShelf;
    /**
     * Launches this page with a Book carrying only id and name; the rest arrives later through
     * loadBookDetail and onBookLoaded. A null or empty id launches nothing.
     */
    public static void start(Context context, String bookId,String bookName) {

        if (!TextUtils.isEmpty(bookId)) {
            Book book=new Book();
            book.setId(bookId);
            book.setName(bookName);
            Intent intent=new Intent(context, BookDetailActivity.class);
            intent.putExtra("book",book);
            AppNavigator.getInstance().startActivity(context, intent);
        }
    }

    /**
     * Every clickable view wired in initView routes here, and the switch picks the action by view
     * id; ids not listed fall through and do nothing.
     */
    private NoDoubleClickListener notDoubleClickListener=new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()){
                case R.id.activity_book_detail_starbar_layout://评分

                    try{
                        // The dialog gets whatever book is current, which is still the partial
                        // intent book if the details have not arrived yet.
                        RateBookDialog rateBookDialog=new RateBookDialog(BookDetailActivity.this,book);
                        rateBookDialog.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case R.id.activity_book_detail_recommend_bt://推荐票
                    if(book!=null){
                        // A user who is not logged in is sent to the login screen and no request
                        // is made.
                        if(!UserManager.getInstance().isLoggedIn()){
                            Intent intent=new Intent(BookDetailActivity.this, LoginActivity.class);
                            AppNavigator.getInstance().startActivity(BookDetailActivity.this, intent);
                        }else{
                            // The response's data.result string picks the toast. For example "-1"
                            // gives the not-logged-in text, "0" the no-ticket text, and "3" the
                            // formatted text with 3 filled in. Any other negative value keeps the
                            // default failure text.
                            bookDetailPresenter.addComment(String.valueOf(getBookId()), new JsonCallback() {
                                @Override
                                public void onFailure(String errorMsg) {
                                    ToastUtils.show(errorMsg);
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    try{
                                        JSONObject dataJsonObject=response.optJSONObject("data");
                                        String result=dataJsonObject.optString("result");
                                        // A non-numeric result throws here; it is caught below and
                                        // no toast is shown.
                                        int resultNum=Integer.parseInt(result);
                                        String message= ResourceUtils.getString(R.string.recommend_faild_txt);
                                        if(resultNum==-1){
                                            message=ResourceUtils.getString(R.string.recommend_faild_not_login_txt);
                                        }else if(resultNum==0){
                                            message=ResourceUtils.getString(R.string.recommend_faild_no_ticket_txt);
                                        }else if(resultNum>0){
                                            message= ResourceUtils.getFormattedString(R.string.recommend_ticket_txt,new Object[]{String.valueOf(resultNum)});
                                        }
                                        ToastUtils.show(message);
                                    }catch (NumberFormatException e){
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                    }
                    break;
                case R.id.activity_book_detail_share_bt://分享
                    if(book!=null){
                        BookNavigator.shareBook(BookDetailActivity.this,book.getName(),2);
                    }
                    break;
                case R.id.activity_book_detail_error_bt://纠错
                    if(book!=null){
                        String tag= ResourceUtils.getFormattedString(R.string.problem_feedback_txt,new Object[]{book.getName()});
                        String id="";
                        BookNavigator.shareByEmail(BookDetailActivity.this,tag,id);
                    }
                    break;
                case R.id.activity_book_detail_add_shelf_bt://加入书架
                    if(book!=null){
                        // The action toggles on inShelf. updateShelfButton(true) then re-reads the
                        // store, so the label and inShelf follow what the store actually holds,
                        // and it marks the bookshelf as changed.
                        if(inShelf){
                            shelfManager.removeBook(BookDetailActivity.this,getBookId());
                        }else{
                            shelfManager.addBook(BookDetailActivity.this, book, true);
                        }
                        updateShelfButton(true);
                    }
                    break;

                case R.id.activity_book_detail_read_bt://开始阅读
                    if(book!=null){
                        Intent intent=new Intent(BookDetailActivity.this,BookReadActivity.class);
                        intent.putExtra("book",book);
                        // Request code 5 is matched in onActivityResult so that the shelf label is
                        // re-read when the reader returns.
                        AppNavigator.getInstance().startActivityForResult(BookDetailActivity.this, intent,5);
                    }
                    break;
                case R.id.activity_book_detail_cache_bt://缓存
                    if(book!=null){
                        // Only a book not yet on the shelf needs a free slot; when isShelfFull
                        // returns true, no download is started.
                        if(!inShelf){
                            if(shelfManager.isShelfFull(BookDetailActivity.this,false)){
                                return;
                            }
                        }
                        AppStateManager.getInstance().startDownload(BookDetailActivity.this, String.valueOf(getBookId()), book.getName(), true, new AppStateManager.DownloadCallback() {
                            @Override
                            public void onDownloadResult(boolean isStartDownload) {
                                // When the download starts, a book that is not on the shelf is
                                // added so the cached copy has a shelf entry. The button is
                                // refreshed whatever the outcome.
                                if(isStartDownload){
                                    if(!inShelf){//添加到书架
                                        shelfManager.addBook(BookDetailActivity.this, book, true);
                                    }
                                }
                                updateShelfButton(true);
                            }
                        });
                    }
                    break;
                case R.id.book_detail_author_book_more_layout:

                    try{
                        Drawable drawable;
                        // Expanded or collapsed state is read from the label text: the "more" text
                        // means the list is collapsed. Expanding restores the full authorBooks
                        // list; collapsing rebuilds a list from the first three items shown.
                        if (ResourceUtils.getString(R.string.tips_more_txt).equals(authorMoreTextView.getText())) {
                            authorAdapter.setNewData(authorBooks);
                            authorMoreTextView.setText(ResourceUtils.getString(R.string.tips_pack_up_txt));
                            drawable = getResources().getDrawable(R.drawable.sjxq_up_arrow);
                        }else{
                            List<Book.SameUserBooksNameBean> books = new ArrayList<>();
                            books.add(authorAdapter.getItem(0));
                            books.add(authorAdapter.getItem(1));
                            books.add(authorAdapter.getItem(2));
                            authorAdapter.setNewData(books);
                            authorMoreTextView.setText ( ResourceUtils.getString(R.string.tips_more_txt));
                            drawable = getResources().getDrawable(R.drawable.sjxq_down_arrow);
                        }
                        // setCompoundDrawables draws a drawable using its existing bounds, so the
                        // bounds are set to the drawable's own minimum size first.
                        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                        authorMoreTextView.setCompoundDrawables(null,null,drawable,null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;

                case R.id.book_detail_other_refresh://换一批

                    try{
                        // Draws a fresh sample of up to four books; does nothing if the list is
                        // missing or empty.
                        if(sameCategoryBooks!=null&&sameCategoryBooks.size()>0){
                            sameCategoryAdapter.setNewData(randomSameCategoryBooks());
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case R.id.book_detail_new_chapter_layout://最新章节

                    try{
                        if(book!=null){
                            Intent intent=new Intent(BookDetailActivity.this,BookNovelDirActivity.class);
                            intent.putExtra("book",book);
                            startActivity(intent);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case R.id.book_detail_back_view://返回键
                    finish();
                    break;
                // Both the section header and the footer link open the full comment list.
                case R.id.book_detail_comment_more_layout:
                case R.id.comment_more_layout://所有评论
                    if(book!=null){
                        openCommentList();
                    }
                    break;
                case R.id.book_detail_to_shelf_view:
                    // Opens MainActivity with type 1001 and closes this page.
                    Intent intent=  new Intent(BookDetailActivity.this, MainActivity.class);
                    intent.putExtra("type",1001);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    /**
     * Reads the name from book, so the click handlers check book for null before calling this.
     */
    private void openCommentList(){
        ResourceUtils.openComments(BookDetailActivity.this, getBookId(), book.getName());
    }
    /**
     * Created lazily in loadAds together with the inflated banner container; while it is null the
     * stub has not been inflated.
     */
    private AdLoader bannerAdLoader;// 广告组件
    private RectangleAdHelper rectangleAd;
    private BookDetailPresenter bookDetailPresenter;
    private PublicLoadingView loadingView;
    /**
     * Created in initData, so it is null until the window first gains focus; updateShelfButton
     * treats null as "not on shelf".
     */
    private ShelfSelectionStore shelfManager;
    /**
     * Starts as the partial book from the intent and is replaced by the full record in
     * onBookLoaded.
     */
    private Book book;
    /**
     * Full same-category list from the server; the grid shows at most four entries sampled by
     * randomSameCategoryBooks.
     */
    private List<Book.SameCategoryBooksNameBean> sameCategoryBooks;
    /**
     * Full author list kept so the "more" toggle can restore it after collapsing to three.
     */
    private List<Book.SameUserBooksNameBean> authorBooks;
    private SameCategoryBooksAdapter sameCategoryAdapter;
    private SameUserBooksAdapter authorAdapter;
    private CommentAdapter commentAdapter;
    /**
     * Fixed in initData from the intent book, falling back to an empty string when there is none;
     * onBookLoaded does not change it.
     */
    private String bookId;
    private CommentPresenter commentPresenter;
    /**
     * Wraps the four navigation fields in a single BqAdView and shows it in a ShowPopWindow that a
     * touch outside does not dismiss. The work is queued through post, and any failure is only
     * logged.
     */
    private void showAdPopup(String img,String landingtype,String url,String name){
        BookDetailActivity.this.post(new Runnable() {
            @Override
            public void run() {
                try{
                    List<BqAdView> bqAdViews=new ArrayList<>();
                    BqAdView bqAdView=new BqAdView();
                    bqAdView.setImgurl(img);
                    bqAdView.setAdurl(url);
                    bqAdView.setAdtitle(name);
                    bqAdView.setLandingtype(landingtype);
                    bqAdViews.add(bqAdView);
                    ShowPopWindow showPopWindow = new ShowPopWindow(BookDetailActivity.this,bqAdViews,true,getBookId());
                    showPopWindow.setCanceledOnTouchOutside(false);
                    showPopWindow.show();
                }catch ( Exception e ){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Sets the label and inShelf from a store lookup by book id. Only user actions pass
     * notifyShelf=true to flag the bookshelf as changed; the passive refreshes in initData,
     * onResume and onActivityResult pass false.
     */
    private void updateShelfButton(boolean notifyShelf)
    {
        try
        {
            if (shelfManager != null && shelfManager.getCollectBook(getBookId()) != null)
            {
                addShelfButton.setText( ResourceUtils.getString(R.string.txt_remove_bookshlef_txt));
                inShelf = true;
            }
            else
            {
                addShelfButton.setText( ResourceUtils.getString(R.string.txt_add_bookshlef_txt));
                inShelf = false;
            }
            if(notifyShelf){
                ResourceUtils.setBookshelfChanged(true);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private String getBookId() {
        return bookId;
    }
    /**
     * Only inflates and binds views here; data loading waits for the first window focus in
     * onWindowFocusChanged.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        initView();
    }

    /**
     * Presenters and the store are built before the intent is read, and bookId is set before
     * loadBookDetail uses it. If the intent has no book, book.getName() throws inside the try, so
     * comments are skipped, but updateShelfButton still runs afterwards.
     */
    private void initData() {

        this.shelfManager=new ShelfSelectionStore();
        this.bookDetailPresenter = new BookDetailPresenter(this);
        this.commentPresenter = new CommentPresenter(this);
        book=(Book)getIntent().getSerializableExtra("book");
        this.bookId=(book!=null?book.getId():"");
        try{
            bookDetailPresenter.loadBookDetail(getBookId());
            //评论接口
            if(!TextUtils.isEmpty(book.getName())){
                this.commentPresenter.loadComments(getBookId(),book.getName());
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        updateShelfButton(false);
    }

    private void initView() {

        loadingView= (PublicLoadingView) findViewById(R.id.public_loadingview);

        // Retry always reloads the details, and reloads comments only when none are shown yet.
        loadingView.setReloadListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                try{
                    bookDetailPresenter.loadBookDetail(getBookId());
                    if(commentAdapter==null||commentAdapter.getItemCount()==0){
                        commentPresenter.loadComments(getBookId(),book.getName());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        nameTextView=findViewById(R.id.activity_book_detail_name_txt);
        authorTextView=(TextView)findViewById(R.id.activity_book_detail_author_txt);
        introTextView=(ExpandableTextView)findViewById(R.id.book_detail_intro_text);
        coverImageView=findViewById(R.id.activity_book_detail_icon);
        authorOtherBooksTextView=findViewById(R.id.book_detail_author_othder_books_txt);
        sourceTextView=findViewById(R.id.activity_book_detail_source_txt);
        typeTextView=findViewById(R.id.activity_book_detail_type_txt);
        newChapterTimeTextView=findViewById(R.id.activity_book_detail_newchapter_time_txt);
        newChapterTitleTextView=findViewById(R.id.activity_book_detail_newchapter_title_txt);

        //评分栏
        starScoreTextView=findViewById(R.id.activity_book_detail_starbar_txt);
        starBar=(StarBar)findViewById(R.id.activity_book_detail_starbar);
        starBar.setOpenStar(false);

        findViewById(R.id.activity_book_detail_starbar_layout).setOnClickListener(notDoubleClickListener);
        //作者信息栏
        authorRecyclerView =(RecyclerView)findViewById(R.id.book_detail_author_recyclerView);

        // Nested scrolling is off on each list so the outer scroll view does all the scrolling and
        // the lists lay out at full height.
        authorRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        authorRecyclerView.setHasFixedSize(true);
        authorRecyclerView.setNestedScrollingEnabled(false);
        ResourceUtils.setupRecyclerView(BookDetailActivity.this, authorRecyclerView);
        //推荐列表
        recommendRecyclerView =(RecyclerView)findViewById(R.id.book_detail_recommend_recyclerView);
        // Four columns match the four books that randomSameCategoryBooks picks.
        recommendRecyclerView.setLayoutManager(new GridLayoutManager(this,4));
        recommendRecyclerView.setHasFixedSize(true);
        recommendRecyclerView.setNestedScrollingEnabled(false);

        commentRecyclerView=(RecyclerView)findViewById(R.id.book_detail_comment_recyclerview);
        ResourceUtils.setupRecyclerView(BookDetailActivity.this, commentRecyclerView);
        commentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentRecyclerView.setHasFixedSize(true);
        commentRecyclerView.setNestedScrollingEnabled(false);

        //所有评论
        findViewById(R.id.book_detail_comment_more_layout).setOnClickListener(notDoubleClickListener);
        commentMoreLayout=(LinearLayout) findViewById(R.id.comment_more_layout);
        this.commentMoreLayout.setOnClickListener(this.notDoubleClickListener);
        // The footer reuses a generic "more" item whose text and colour are set here.
        TextView tvName = (TextView)commentMoreLayout.findViewById(R.id.item_more_bt);
        tvName.setText(getResources().getString(R.string.comment_more_txt));
        tvName.setTextColor(ResourceUtils.getColor(R.color.color_3498DB));
        //返回键
        findViewById(R.id.book_detail_back_view).setOnClickListener(notDoubleClickListener);
        findViewById(R.id.book_detail_to_shelf_view).setOnClickListener(notDoubleClickListener);
        //底部功能栏
        findViewById(R.id.activity_book_detail_recommend_bt).setOnClickListener(notDoubleClickListener);
        findViewById(R.id.activity_book_detail_share_bt).setOnClickListener(notDoubleClickListener);
        findViewById(R.id.activity_book_detail_error_bt).setOnClickListener(notDoubleClickListener);
        addShelfButton=(TextView)findViewById(R.id.activity_book_detail_add_shelf_bt);
        addShelfButton.setOnClickListener(notDoubleClickListener);
        findViewById(R.id.activity_book_detail_read_bt).setOnClickListener(notDoubleClickListener);
        findViewById(R.id.activity_book_detail_cache_bt).setOnClickListener(notDoubleClickListener);
        findViewById(R.id.book_detail_author_book_more_layout).setOnClickListener(notDoubleClickListener);
        authorMoreTextView=findViewById(R.id.book_detail_author_book_more_txt);
        findViewById(R.id.book_detail_other_refresh).setOnClickListener(notDoubleClickListener);
        findViewById(R.id.book_detail_new_chapter_layout).setOnClickListener(notDoubleClickListener);

        ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.book_detail_scrollview);

        scrollView.setFocusableInTouchMode(true);
        scrollView.requestFocus();
        coverBlurView = (ImageView)findViewById(R.id.book_detail_content_bulr_layout);
        contentLayout =(RelativeLayout) findViewById(R.id.book_detail_content_layout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Sets the header to half the screen height plus 210dp; for example, a 1920px screen where
        // dp2px(210) gives 630 yields 960 + 630 = 1590px.
        params.height=ScreenMetrics.screenHeight/2+ DisplayUtils.dp2px(210);
        contentLayout.setLayoutParams(params);
        RelativeLayout topToolbar =  (RelativeLayout) findViewById(R.id.book_detail_tollbar_layout);
        TextView topTitleTextView=findViewById(R.id.book_detail_tile_txt);
        // The title stays invisible until the page scrolls; the scroll listener below raises its
        // alpha.
        topTitleTextView.setAlpha(0);
        // ImmersionBar adjusts both toolbar views to sit below the status bar.
        ImmersionBar.setTitleBar(BookDetailActivity.this, findViewById(R.id.book_detail_tollbar_view));
        ImmersionBar.setTitleBar(BookDetailActivity.this, findViewById(R.id.book_detail_toolbar_tagview));

        // removeOnGlobalLayoutListener exists only from API 16, so older devices get no fade and
        // the toolbar keeps its initial look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout()
                {
                    // Removing the listener makes the threshold be computed once, after the first
                    // layout, when getHeight returns real sizes instead of 0.
                    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // 标题栏随滚动渐变的距离
                    scrollThreshold = contentLayout.getHeight() - topToolbar.getHeight();
                    scrollView.setOnObservableScrollViewListener(new ObservableScrollView.ScrollListener() {
                        @Override
                        public void onScrollChanged(int l, int t, int oldl, int oldt) {
                            if (t <= 0) {
                                topToolbar.setBackgroundColor(getHeaderColor(0));
                               topTitleTextView.setAlpha(0);
                            } else if (t > 0 && t < scrollThreshold) {
                                // Example: with a threshold of 1000 and t=250, scale is 0.25 and
                                // alpha is (int)63.75 = 63, and the title shows at 25%. If the
                                // threshold is 0 or less, this branch never runs, so there is no
                                // division by zero and any positive scroll gives full opacity.
                                float scale = (float) t / scrollThreshold;
                                int alpha = (int) (scale * 255);
                                topToolbar.setBackgroundColor(getHeaderColor(alpha));
                             topTitleTextView.setAlpha(scale);
                            } else {
                                topToolbar.setBackgroundColor(getHeaderColor(255));
                               topTitleTextView.setAlpha(1.0f);
                            }
                        }
                    });
                }
            });
        }
    }
    private NativeAdBlock nativeListAd;// 信息流广告
    private GdtAdBlock gdtAd;// 广点通广告显示组件

    /**
     * 加载信息流广告
     */
    private void loadNativeListAd() {
        // onBookLoaded calls this, so each successful detail load, including reload retries,
        // creates a new block and calls showInStub again.
        nativeListAd = new NativeAdBlock();
        nativeListAd.showInStub(this, (ViewStub)findViewById(R.id.native_list_adview_layout));
    }
    /**
     * 加载广点通广告
     */
    private void loadGdtAd() {
        gdtAd = new GdtAdBlock();
        gdtAd.showInStub(this,(ViewStub)findViewById(R.id.native_gdt_adview_layout));
    }
    /**
     * 随机更换同类书籍
     */
    private List<Book.SameCategoryBooksNameBean> randomSameCategoryBooks(){
        List<Book.SameCategoryBooksNameBean> resultList=new ArrayList<>();
        try{
            int size=this.sameCategoryBooks.size();
            if(size<=4){//不多于4本书无需随机
                return sameCategoryBooks;
            }
            Random random= new Random();
            boolean[] isRepeat=new boolean[size];
            for(int i=0;i<4;i++){

                int v=random.nextInt(size);//随机生成一个范围内的整数
                // The loop always ends because size is above four, so free indices remain for each
                // of the four picks.
                while (isRepeat[v]){
                    v=random.nextInt(size);
                }
                if(!isRepeat[v]){//如果随机数没有重复
                    isRepeat[v]=true;
                    resultList.add(sameCategoryBooks.get(v));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Banner and rectangle ads sit in separate try blocks so a failure in one does not stop the
     * other; each runs only when AdConfig allows it.
     */
    private void loadAds() {

        try{
            if(AdConfig.getInstance().canShowBannerDetail()){
                if(bannerAdLoader == null) {
                    bannerAdLoader = new AdLoader();
                    // A ViewStub can be inflated only once. Creating bannerAdLoader here guards
                    // against a second inflate, and later calls reuse adContainerView.
                    adContainerView = ((ViewStub) findViewById(R.id.adview_layout)).inflate();
                    adContainerView.setVisibility(View.VISIBLE);
                }
                // Each call loads a new banner into the same container, and adLoadListener handles
                // its events.
                bannerAdLoader.loadBanner(this, adContainerView, AdConfig.getInstance().getBannerDetail(),adLoadListener );
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            if(AdConfig.getInstance().canShowRectBDetail()){
                if (rectangleAd == null) {
                    rectangleAd = new RectangleAdHelper();
                }

                // The stub is looked up on every call and handed to the helper to inflate.
                ViewStub viewStub = (ViewStub) findViewById(R.id.rectangle_adview_layout);
                rectangleAd.attach(BookDetailActivity.this, viewStub);
                // Any event from the rectangle ad sets rectBDetailClosed on the shared AdConfig and
                // tears the ad down.
                rectangleAd.load(AdConfig.getInstance().getRectBDetail(), new AdCallback() {
                    @Override
                    public void onAdEvent(int event) {
                        AdConfig.getInstance().rectBDetailClosed = true;
                        if(rectangleAd != null){
                            rectangleAd.hide();
                            rectangleAd.destroy();
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public Context getContext() {
        return this;
    }

    // 显示悬浮广告
    @Override
    public void onNavigationLoaded(NavtoappBook navtoappBook,NavtoappCategory navtoappCategory) {
        if(navtoappBook!=null){
            showAdPopup(navtoappBook.getNavicon(),navtoappBook.getLandingtype(),navtoappBook.getTo(),navtoappBook.getName());
        }else if(navtoappCategory!=null){
            showAdPopup(navtoappCategory.getNavicon(),navtoappCategory.getLandingtype(),navtoappCategory.getTo(),navtoappCategory.getCategory());
        }
    }

    @Override
    public void showComments(final List<CommentItem> comments) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    List<CommentItem> data = new ArrayList<>();
                    if(comments.size()>0){
                        if(comments.size()>3){//多于三条,最多显示三条
                            data.add(comments.get(0));
                            data.add(comments.get(1));
                            data.add(comments.get(2));
                        }else{//直接全部显示
                            data.addAll(comments);
                        }
                        commentRecyclerView.setVisibility(View.VISIBLE);
                        commentMoreLayout.setVisibility(View.VISIBLE);
                    }
                    // The adapter and its click listener are created once; later calls only
                    // replace the data.
                    if(commentAdapter == null){
                        commentAdapter=new CommentAdapter(3);
                        commentAdapter.addData(data);
                        commentRecyclerView.setAdapter(commentAdapter);

                        // Tapping any child view in a comment row opens the full comment list
                        // rather than acting on that comment.
                        commentAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                            @Override
                            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                                openCommentList();
                            }
                        });
                    }else{
                        commentAdapter.setNewData(data);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onBookLoaded(Book inputBook) {
        try{
            // Compared with the shelf row's newest chapter before the update below writes it.
            BookShelfManager.getInstance().updateBook(inputBook);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            // The intent book carries only id and name, so this is true on the first full load,
            // when the stored row gets the chapter and update fields.
            if(TextUtils.isEmpty(this.book.getFirstChapterId())){
                ContentValues values=new ContentValues();
                values.put("firstChapterId",inputBook.getFirstChapterId());
                values.put("lastCapterId",inputBook.getLastChapterId());
                values.put("lastCapterName",inputBook.getLastChapter());
                // lastTime is preferred; when it is empty, updateTime is used instead.
                String updateTime=inputBook.getLastTime();
                if(TextUtils.isEmpty(updateTime)){
                    updateTime=inputBook.getUpdateTime();
                }
                values.put("lastUpdateTime",updateTime);
                // Updates the rows whose collectId equals this book id; if the book is not
                // collected, no row matches and nothing changes.
                LitePal.updateAll(CollectBook.class,values,"collectId = ?",inputBook.getId());
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        // From here on, clicks and dialogs use the full record; bookId stays as read from the
        // intent.
        this.book=inputBook;

        try{
            if(commentAdapter == null||commentAdapter.getItemCount()==0){
                commentPresenter.loadComments(getBookId(),book.getName());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // The blurred backdrop is built from the cover only after it loads successfully; on
            // failure the default image stays and the blur view is untouched.
            ImageLoader.load(inputBook.getImg(), this.coverImageView,ImageLoader.defaultImage, new BqImageLoader.OnLoadImageListener() {
                @Override
                public void onFailed() {

                }

                @Override
                public void onSuccess() {
                    try{
                        ImageLoadBuilder.with(BookDetailActivity.this).from(coverImageView).into(coverBlurView);

                    }catch (Exception e){e.printStackTrace();}
                }
            });
        }catch (Exception ignored){

        }
        try{    nameTextView.setText(inputBook.getName());}catch (Exception ignored){}
        //分类 作者  头像 简介
        try{    authorTextView.setText(ResourceUtils.getString(R.string.book_detail_author_txt)+inputBook.getAuthor());}catch (Exception ignored){}
        try{
            // The score is halved for the star bar: a score of 8.6 gives 4.3 stars, while the text
            // shows 8.6 plus the score suffix.
            starBar.setStarMark(book.getBookVote().getScore()/2.0F);
            starScoreTextView.setText(book.getBookVote().getScore()+ResourceUtils.getString(R.string.book_detail_score_txt));

        }catch (Exception e){
            e.printStackTrace();
        }
        try{    authorOtherBooksTextView.setText(ResourceUtils.getFormattedString(R.string.book_detail_author_book_txt,new Object[]{inputBook.getAuthor()}));}catch (Exception ignored){} //作者的其他书籍
        try{    sourceTextView.setText(ResourceUtils.getString(R.string.book_detail_category_txt)+inputBook.getCName());}catch (Exception ignored){}           //分类
        try{    typeTextView.setText(ResourceUtils.getString(R.string.book_detail_type_txt)+inputBook.getBookStatus());}catch (Exception ignored){}                         //是否连载
        try{    newChapterTimeTextView.setText( ResourceUtils.getFormattedString(R.string.book_detail_new_chapter_time_txt,new Object[]{inputBook.getLastTime()}));}catch (Exception ignored){}   //最近更新时间
        try{    newChapterTitleTextView.setText(inputBook.getLastChapter());}catch (Exception ignored){}            //最近更新章节
        try{    introTextView.setText(inputBook.getDesc());}catch (Exception ignored){}                             //简介
        //列表
        try{    showSameCategoryBooks(inputBook.getSameCategoryBooks());}catch (Exception ignored){}        //同类推荐书籍
        try{    showAuthorBooks(inputBook.getSameUserBooks());}catch (Exception ignored){}              //同作者书籍

        // Hidden after all fields are attempted, even if some of them failed.
        loadingView.hide();

        try{
            // The navigation result comes back through onNavigationLoaded, which may show a popup.
            bookDetailPresenter.loadNavigationTarget(getBookId(),book.getName(),book.getCategoryTitle());

            loadNativeListAd();
            loadGdtAd();
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            bookDetailPresenter.recordHit(getBookId());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBookLoadFailed() {
        // Does not hide the loading view; its reload listener from initView can call
        // loadBookDetail again.
        loadingView.stopLoading();
    }

    /**
     * Builds a new adapter on every call. Up to three books are shown; above three, the first
     * three are shown and the "more" toggle is made visible. Tapping a book opens another detail
     * page for it with only id, name and image.
     */
    public void showAuthorBooks(List<Book.SameUserBooksNameBean> sameUserBook){
        try{
            if(sameUserBook.size()>0){
                findViewById(R.id.book_detail_author_layout).setVisibility(View.VISIBLE);
            }
            this.authorBooks=sameUserBook;
            authorAdapter=new SameUserBooksAdapter();
            authorRecyclerView.setAdapter(authorAdapter);
            if(sameUserBook.size()>3){//多于3条
                List<Book.SameUserBooksNameBean> sameUserBooksNameBeans=new ArrayList<>(3);
                sameUserBooksNameBeans.add(sameUserBook.get(0));
                sameUserBooksNameBeans.add(sameUserBook.get(1));
                sameUserBooksNameBeans.add(sameUserBook.get(2));
                authorAdapter.setNewData(sameUserBooksNameBeans);
                findViewById(R.id.book_detail_author_book_more_layout).setVisibility(View.VISIBLE);
            }else{//全部显示
                authorAdapter.setNewData(sameUserBook);
            }
            authorAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    try{
                        Book.SameUserBooksNameBean sameUserBooksNameBean = authorAdapter.getItem(position);
                        Book book = new Book();
                        book.setId(sameUserBooksNameBean.getId());
                        book.setName(sameUserBooksNameBean.getName());
                        book.setImg(sameUserBooksNameBean.getImg());
                        Intent intent=new Intent(BookDetailActivity.this.getContext(),BookDetailActivity.class);
                        intent.putExtra("book",book);
                        AppNavigator.getInstance().startActivity(BookDetailActivity.this.getContext(), intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }


    }
    /**
     * Builds a new adapter on every call and shows a random sample of up to four books. Tapping
     * one opens another detail page for it with only id, name and image.
     */
    public void showSameCategoryBooks(List<Book.SameCategoryBooksNameBean> sameCategoryBook){
        try{
            if(sameCategoryBook.size()>0){
                findViewById(R.id.book_detail_same_layout).setVisibility(View.VISIBLE);
            }
            this.sameCategoryBooks=sameCategoryBook;
            sameCategoryAdapter=new SameCategoryBooksAdapter();
            recommendRecyclerView.setAdapter(sameCategoryAdapter);

            sameCategoryAdapter.setNewData(randomSameCategoryBooks());
            sameCategoryAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    try{
                        Book.SameCategoryBooksNameBean sameCategoryBooksNameBean = sameCategoryAdapter.getItem(position);
                        Book book = new Book();
                        book.setId(sameCategoryBooksNameBean.getId());
                        book.setName(sameCategoryBooksNameBean.getName());
                        book.setImg(sameCategoryBooksNameBean.getImg());
                        Intent intent=new Intent(BookDetailActivity.this.getContext(),BookDetailActivity.class);
                        intent.putExtra("book",book);
                        AppNavigator.getInstance().startActivity(BookDetailActivity.this.getContext(), intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the reader launched with request code 5 triggers a refresh of the shelf label.
        if(requestCode==5){
            updateShelfButton(false);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdLoader != null) {
            bannerAdLoader.destroy();
            bannerAdLoader = null;
        }
        if(rectangleAd != null){
            rectangleAd.destroy();
            rectangleAd = null;
        }
        if (nativeListAd != null) {
            nativeListAd.destroy();
            nativeListAd = null;
        }
        if(gdtAd != null){
            gdtAd.destroy();
            gdtAd = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerAdLoader != null) {
            bannerAdLoader.pause();
        }
        if(rectangleAd != null){
            rectangleAd.pause();
        }

        if (nativeListAd != null) {
            nativeListAd.pause();
        }
        if(gdtAd != null){
            gdtAd.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bannerAdLoader != null) {
            bannerAdLoader.resume();
        }
        if(rectangleAd != null){
            rectangleAd.resume();
        }
        if (nativeListAd != null) {
            nativeListAd.resume();
        }
        if(gdtAd != null){
            gdtAd.resume();
        }

        // Re-reads the shelf state on every resume so the label matches the store after other
        // screens change it.
        updateShelfButton(false);
    }

    // 广告容器
    private View adContainerView;
    /**
     * Event codes other than the one handled below reach the switch and have no effect.
     */
    private AdCallback adLoadListener = new AdCallback() {
        @Override
        public void onAdEvent(int event) {
            switch (event){
                // On event 41 the banner container is hidden, the tag view is shown and
                // bannerDetailClosed is set on the shared AdConfig.
                case 41:
                    // 去广告
                    try{
                        findViewById(R.id.adview_tag_siew).setVisibility(View.VISIBLE);
                        adContainerView.setVisibility(View.GONE);
                        AdConfig.getInstance().bannerDetailClosed = true;

                        // The loader is destroyed but the field is kept, so onPause, onResume and
                        // onDestroy still call it afterwards.
                        if(bannerAdLoader != null){
                            bannerAdLoader.destroy();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    break;
            }
        }
    };
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(bookDetailPresenter == null){
            if (hasFocus){

                initData();
                loadAds();
            }
        }
    }
    /**
     * Takes the RGB of the header colour resource, drops its own alpha and applies alphaNum
     * (0–255). For example, colour 0xFF112233 with alphaNum 128 gives 0x80112233.
     */
    public  int getHeaderColor(int alphaNum){
        int headerColor = ResourceUtils.getColor(R.color.book_detail_header_bg_color);
        int originRed = ( headerColor & 0x00FF0000) >> 16;
        int originGreen = ( headerColor & 0x0000FF00) >> 8;
        int originBlue = ( headerColor & 0x000000FF);
        return Color.argb(alphaNum, originRed, originGreen, originBlue);
    }
}
