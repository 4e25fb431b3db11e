/*
 * Shows the chapter list of the Book passed in the intent and opens the reader at a tapped
 * chapter. onCreate reads the book, initViews binds the views and listeners, and loadData shows
 * the loading layout and asks DirPresenter for chapters on AppExecutors.backgroundExecutor. The
 * presenter answers through the DirView callbacks. showChapters builds ChapterAdapter on the first
 * non-empty list and after that only swaps in new data. dirAdapter stays null until then, so the
 * scroll listener and the top/end toggle check it before use.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.ChapterAdapter;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.presenter.DirPresenter;
import com.nornenix.ebook.app.mvp.view.DirView;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.widget.pinnedheaderlistview.SectionPinListView;
import com.gyf.barlibrary.ImmersionBar;
import com.stub.StubApp;

import java.util.List;

public class BookNovelDirActivity extends BaseActivity implements DirView {

    private DirPresenter presenter;
    private TextView titleText;
    private SectionPinListView dirListView;
    private ChapterAdapter dirAdapter;
    private View loadingLayout;
    private ImageView collectionImage;
    /**
     * True from the first non-idle scroll state until the list is idle again; onScroll acts only
     * while it is set.
     */
    private boolean scrolled;
    private Book book;

    private void initListView(final List<ChapterBean> data) {
        // The adapter and its click listener are created only on the first chapter delivery; later
        // deliveries reuse them through setData, so the listener is set only once.
        dirAdapter = new ChapterAdapter(this, dirListView);
        dirListView.setAdapter(dirAdapter);
        dirAdapter.setData(data);
        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChapterBean chapterBean = dirAdapter.getChapter(position);
                // Group rows do nothing on tap, and a null book stops the launch; only a non-group
                // row opens the reader.
                if (chapterBean.isGroup()) {
                    return;
                }
                if (book == null) {
                    return;
                }
                Intent intent = new Intent(BookNovelDirActivity.this, BookReadActivity.class);
                intent.putExtra("book", book);
                intent.putExtra("type", "detail_new_chapter");
                // The reader gets the whole book plus the tapped chapter's oid, and the launch
                // goes through AppNavigator.
                intent.putExtra("readChapterId", chapterBean.getOid());
                AppNavigator.getInstance().startActivity(BookNovelDirActivity.this, intent);
            }
        });
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.novel_dirs_title_txt);
        dirListView = (SectionPinListView) findViewById(R.id.comic_novel_dirs_recyclerview);
        loadingLayout = findViewById(R.id.dirs_loading_layout);
        collectionImage = (ImageView) findViewById(R.id.novel_dirs_actionbar_collection);
        collectionImage.setOnClickListener(clickListener);
        // The tag starts as "bottom", so the first tap on this icon jumps to the last row and
        // flips the tag to "top".
        collectionImage.setTag("bottom");
        findViewById(R.id.novel_dirs_back_image).setOnClickListener(clickListener);

        dirListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            //当滚动条滚动时自动调用
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll is ignored unless a scroll is under way, so calls that come without
                // any user scroll do not switch the adapter into scrolling mode.
                if (scrolled && dirAdapter != null) {
                    dirAdapter.setScrolling(true);
                }
            }

            //在滚动状态改变时调用
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reset when scrolling stops, so the layout that the idle refresh triggers does
                // not switch the adapter back into scrolling mode.
                scrolled = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                if (dirAdapter != null) {
                    // A fling state matches neither branch: scrolled becomes true, and the next
                    // onScroll call then switches the adapter into scrolling mode.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        dirAdapter.setScrolling(true);
                    } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        //滚动停止时，移除提示
                        dirAdapter.setScrolling(false);
                        // Rebinding the visible rows after setScrolling(false) lets the adapter
                        // redraw rows that were bound while it was in scrolling mode.
                        dirAdapter.notifyDataSetChanged();
                    }
                }
            }
        });


    }

    private void loadData() {
        // Needs initViews to have run, for loadingLayout and titleText, and needs book to be set,
        // because the title and the request use its name and id.
        showLoading();
        titleText.setText(getBookName());
        presenter = new DirPresenter(this);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                presenter.loadChapters(getBookId(), null, false);
            }
        };
        // The request runs on the executor rather than on the calling thread. The chapters come
        // back later through showChapters, not as a return value.
        AppExecutors.backgroundExecutor.execute(runnable);
    }

    private String getBookId() {
        return book.getId();
    }

    private String getBookName() {
        return book.getName();
    }

    @Override
    public void hideLoading() {
        // The view changes made in presenter callbacks here are wrapped in post, because those
        // callbacks can come from the background request started in loadData.
        post(new Runnable() {
            @Override
            public void run() {
                // A null loadingLayout means initViews has not run; the visibility check skips a
                // set that would change nothing.
                if (loadingLayout != null && loadingLayout.getVisibility() != View.GONE) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * An index of 0 goes to the first row. Any other value selects the last row. Before the
     * chapters arrive, dirAdapter is null; the exception that follows is caught and only printed.
     */
    public void scrollToEdge(int index) {
        try {
            if (index==0){
                dirListView.setSelection(0);
            }else {
                int count = dirAdapter.getCount();
                // For example, 120 rows give setSelection(119).
                dirListView.setSelection(count - 1);

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void showBookMarks(List<BookMark> bookMarks) {

    }

    @Override
    public void showChapters(final List<ChapterBean> chapters, int bookCount) {
        // A null or empty list changes nothing, so any list already shown stays on screen.
        if (chapters != null && chapters.size() > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (dirAdapter == null) {
                        initListView(chapters);
                    } else {
                        dirAdapter.setData(chapters);
                    }
                }
            });
        }
    }

    public void showLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                if (loadingLayout != null && loadingLayout.getVisibility() != View.VISIBLE) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.novel_dirs_back_image:
                    onBackPressed();
                    break;
                case R.id.novel_dirs_actionbar_collection:
                    // The icon and tag flip together, so each tap toggles between jumping to the
                    // top and jumping to the end. Before the chapters arrive a tap changes nothing.
                    if (dirAdapter == null) {
                        break;
                    }
                    // Example: on a fresh screen the tag is "bottom", so a tap calls
                    // scrollToEdge(1), shows reader_category_asc and sets "top"; the next tap
                    // returns to row 0 and restores reader_category.
                    if (collectionImage.getTag().equals("top")) {
                        scrollToEdge(0);
                        collectionImage.setImageResource(R.drawable.reader_category);
                        collectionImage.setTag("bottom");
                    } else if (collectionImage.getTag().equals("bottom")) {
                        scrollToEdge(1);
                        collectionImage.setImageResource(R.drawable.reader_category_asc);
                        collectionImage.setTag("top");
                    }
                    break;
            }
        }
    };

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // Dark status-bar icons are requested only where ImmersionBar reports support; otherwise
        // only the base setup applies.
        if (ImmersionBar.isSupportStatusBarDarkFont()) {
            mImmersionBar.statusBarDarkFont(true).init();
        }
    }


    // Binds the native methods of this class through the packer stub.
    static {
        StubApp.interface11(3385);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_dirs);
        // book must be read before initViews and loadData. A missing "book" extra leaves it null,
        // and then getBookName throws in loadData.
        book = (Book) getIntent().getSerializableExtra("book");
        initViews();
        loadData();
    }

}
