/*
 * Shows the user's download list and lets them start, pause, open or delete each book's download,
 * plus one button that starts or stops all of them. The adapter is built only when the window
 * first gains focus; the list is then read on a background executor and set on the main thread.
 * Row states 0 and 3 count as active and 1 as paused; each toggle copies max and progress from
 * AppStateManager's bookMap into the row before redrawing. mDeleteTaskMaps marks books deleted on
 * this screen so that later start events show them at zero progress.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.DownloadManagerAdapter;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.AppStateManager;
import com.nornenix.ebook.app.reader.CacheManager;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.callback.CancelCallback;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.NetworkUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.TipDialog;
import com.stub.StubApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.LitePal;

public class DownloadManagerActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener {
    /**
     * Guard against overlapping toggles: set when resumeOrPause begins, cleared at once after a
     * pause but only inside the download callback after a resume.
     */
    private boolean itemClickTag;
    private DownloadManagerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mOneDownloadView;

    /**
     * Used as a set of book ids, with each key mapped to itself; filled on delete, emptied by
     * downloadAll and trimmed when a single book resumes successfully.
     */
    private Map<String, String> mDeleteTaskMaps = new HashMap<>();

    // Registers the native method implementations of this class.
    static {
        StubApp.interface11(3428);
    }

    /**
     * Queues every row not already active (state neither 0 nor 3), marks it 3 and copies the
     * tracker's max and progress into it. For rows in states 1, 3 and 0, only the first is queued.
     * Each row has its own try, so one bad row does not stop the rest.
     */
    private void downloadAll() {
        try {
            int count = mAdapter.getItemCount();
            for (int i = 0; i < count; i++) {
                try {
                    CollectBook collBook = mAdapter.getItem(i);
                    String id = collBook.getCollectId();
                    int state = collBook.getState();
                    if (!(state == 0 || state == 3)) {
                        AppService.addDownloadTask(false, collBook.getCollectId(), collBook.getName());
                        collBook.setState(3);
                        CollectBook down = AppStateManager.getInstance().bookMap.get(id);
                        if (down != null) {
                            try {
                                collBook.setMax(down.getMax());
                                collBook.setProgress(down.getProgress());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // One full redraw after the loop rather than a notify per row.
            mAdapter.notifyDataSetChanged();
            // Restarting everything clears the delete marks, so start events for those books show
            // their real progress again instead of being forced to 0.
            mDeleteTaskMaps.clear();
            // The running flag drives the button text through isDownloading, so it is set before
            // setDownloadStateText.
            AppStateManager.getInstance().setRunning(true);
            setDownloadStateText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from initData, after mAdapter exists; the adapter and button text are only
     * touched back on the UI thread.
     */
    private void getData() {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The book list is read on the background executor and handed to the adapter on the main
                // thread.
                final List<CollectBook> books = AppStateManager.getInstance().getBooks();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mAdapter.setNewData(books);
                            setDownloadStateText();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Outside the try, so the loading layout is hidden even if filling the
                        // adapter throws.
                        findViewById(R.id.include_loading_layout).setVisibility(View.GONE);
                    }
                });
            }
        });

    }

    /**
     * Runs once, from the first focus gain; needs mRecyclerView from initView.
     */
    private void initData() {
        mAdapter = new DownloadManagerAdapter(mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        getData();
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // A tap on the row's child view is ignored unless the AdFreeManager check with
                // argument 1 passes.
                if (!AdFreeManager.getInstance().checkAccess(DownloadManagerActivity.this, 1))
                    return;
                resumeOrPause(position);
            }
        });
        // The activity itself handles plain and long clicks on rows.
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
    }

    /**
     * Called from onCreate before any data is loaded; initData later relies on mRecyclerView set
     * here.
     */
    private void initView() {
        initTopBarOnlyTitle(R.id.download_manager_actionbar, R.string.download_manager_title_txt);
        mRecyclerView = findViewById(R.id.rv_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mOneDownloadView = findViewById(R.id.download_manager_one_click_download_bt);
        mOneDownloadView.setOnClickListener(listener);
    }

    /**
     * Field initializer, so it already exists when initView attaches it during onCreate.
     */
    private NoDoubleClickListener listener = new NoDoubleClickListener() {

        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.download_manager_one_click_download_bt:
                    // The choice follows the global downloading flag, not the states of the rows.
                    if (!AppStateManager.getInstance().isDownloading())
                        startDownloadAll(DownloadManagerActivity.this);
                    else
                        stopDownloadAll();
                    break;
            }
        }
    };

    /**
     * The state comes from the tracker's copy in bookMap when present, else from the row. For
     * example, a row showing 1 whose tracked copy says 3 is paused, not resumed. Pausing updates
     * the row at once; resuming waits for startDownload's callback and changes the row to 3 only
     * when the result is true.
     */
    private void resumeOrPause(final int position) {
        if (itemClickTag)
            return;
        itemClickTag = true;
        try {
            CollectBook item = mAdapter.getItem(position);
            final String id = item.getCollectId();
            int state = item.getState();
            CollectBook down = AppStateManager.getInstance().bookMap.get(id);
            if (down != null) {
                try {
                    state = down.getState();
                    item.setMax(down.getMax());
                    item.setProgress(down.getProgress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Both 0 and 3 are treated as in progress, matching downloadAll and stopDownloadAll.
            boolean isDownloading = (state == 0) || (state == 3);
            if (isDownloading) {//下载状态
                AppStateManager.getInstance().pauseDownload(id);
                item.setState(1);
                mAdapter.notifyItemChanged(position);
                itemClickTag = false;
            } else {//停止状态

                AppStateManager.getInstance().startDownload(this, id, item.getName(), false, new AppStateManager.DownloadCallback() {
                    @Override
                    public void onDownloadResult(boolean result) {
                        if (result) {
                            try {
                                // A successful resume drops the delete mark so later start events
                                // show real progress.
                                mDeleteTaskMaps.remove(id);

                                item.setState(3);
                                mAdapter.notifyItemChanged(position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Cleared whatever the result, so a failed start still allows another tap.
                        itemClickTag = false;

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Text reflects AppStateManager's flag, which downloadAll, stopDownloadAll and the start event
     * handler change.
     */
    private void setDownloadStateText() {
        if (AppStateManager.getInstance().isDownloading())
            mOneDownloadView.setText(ResourceUtils.getString(R.string.download_manager_one_pause_txt));
        else
            mOneDownloadView.setText(ResourceUtils.getString(R.string.download_manager_one_download_txt));
    }

    /**
     * With no network, offers a dialog that opens network settings. On a connection other than
     * Wi-Fi, asks for confirmation unless CACHE_DOWNLOAD_4G is stored as true; confirming starts
     * everything and stores true, so later non-Wi-Fi starts skip the prompt. On Wi-Fi it starts at
     * once.
     */
    private void startDownloadAll(final Context context) {
        if (NetworkUtils.isNetworkConnected(context)) {
            boolean isStart = false;
            if (CacheManager.getInstance().contains("CACHE_DOWNLOAD_4G")) {
                // The stored value is unboxed by this cast, so it must be a Boolean.
                isStart = (boolean) CacheManager.getInstance().get("CACHE_DOWNLOAD_4G");
            }
            if (!NetworkUtils.isWifi() && !isStart) {
                TipDialog dialog = new TipDialog(context);
                dialog.setTitle(ResourceUtils.getString(R.string.cache_tips_title_txt));
                dialog.setMessage(ResourceUtils.getString(R.string.cache_tips_no_wifi_txt));
                dialog.setPositiveButton(ResourceUtils.getString(R.string.cache_tips_name_txt), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        downloadAll();
                        CacheManager.getInstance().put("CACHE_DOWNLOAD_4G", true);
                    }
                });
                // A null cancel callback leaves the cancel button with nothing extra to do.
                dialog.setNegativeButton(ResourceUtils.getString(R.string.main_cancel), (CancelCallback) null);
                dialog.show();
            } else
                downloadAll();
        } else {
            TipDialog dialog = new TipDialog(context);
            dialog.setTitle(ResourceUtils.getString(R.string.cache_tips_title_txt));
            dialog.setMessage(ResourceUtils.getString(R.string.cache_tips_no_network_txt));
            dialog.setPositiveButton(ResourceUtils.getString(R.string.cache_setting_network_txt), new ConfirmListener() {
                @Override
                public void onConfirm() {
                    NetworkUtils.openNetworkSettings(context);
                }
            });
            dialog.setNegativeButton(ResourceUtils.getString(R.string.main_cancel), (CancelCallback) null);
            dialog.show();
        }
    }

    /**
     * Mirror of downloadAll: pauses each active row (state 0 or 3), copies the tracker's progress,
     * marks it 1 and turns the running flag off. Delete marks are kept.
     */
    private void stopDownloadAll() {
        try {
            int count = mAdapter.getItemCount();
            for (int i = 0; i < count; i++) {
                try {
                    CollectBook collBook = mAdapter.getItem(i);
                    String id = collBook.getCollectId();
                    int state = collBook.getState();
                    if (state == 0 || state == 3) {
                        AppStateManager.getInstance().pauseDownload(collBook.getCollectId());
                        CollectBook down = AppStateManager.getInstance().bookMap.get(id);
                        if (down != null) {
                            try {
                                collBook.setMax(down.getMax());
                                collBook.setProgress(down.getProgress());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        collBook.setState(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mAdapter.notifyDataSetChanged();
            AppStateManager.getInstance().setRunning(false);
            setDownloadStateText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        // The search-activity menu is reused; onPrepareOptionsMenu hides one item and relabels the
        // other.
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        initView();
    }

    /**
     * Data loading waits for the first focus gain; the null check keeps later focus changes from
     * building a second adapter and reloading.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (null == mAdapter)
                initData();
        }
    }

    /**
     * Only "cache_download_start" events are handled, with the book id as data; the lock
     * serialises updates to mAdapter and the delete marks.
     */
    @Override
    protected void onEventCallback(EventMessage event) {
        synchronized (DownloadManagerActivity.this) {
            if ("cache_download_start".equals(event.getKey())) {
                try {
                    String bookId = (String) event.getData();
                    CollectBook down = AppStateManager.getInstance().bookMap.get(bookId);
                    if (down != null) {
                        // A book deleted on this screen shows progress 0 even if the tracker still
                        // holds its old value.
                        if (mDeleteTaskMaps.containsKey(down.getCollectId())) {
                            down.setProgress(0);
                        }
                        mAdapter.refreshTxt(down);
                        // When AppService reports exactly one task and that book's state is -1 or
                        // 2, the running flag is turned off and the button text refreshed.
                        if (AppService.downloadTasks.size() == 1) {
                            int state = down.getState();
                            if (state == -1 || state == 2) {
                                AppStateManager.getInstance().setRunning(false);
                                setDownloadStateText();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_activity_toolbar_search_bt:
                // The external-download list opens only if the same AdFreeManager check as the row
                // toggle passes.
                if (AdFreeManager.getInstance().checkAccess(this, 1)) {
                    startActivity(new Intent(this, DownloadTxtListActivity.class));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the generic search action; the remaining item is retitled and opens
        // DownloadTxtListActivity.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.search_activity_toolbar_search_bt).setTitle(ResourceUtils.getString(R.string.download_cache_external_txt));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The book is reloaded from LitePal by collectId rather than taken from the row; if no record
     * exists, nothing happens. An empty first-chapter id leads to the detail screen with a Book
     * holding only the id; otherwise the stored record opens in the reader.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            CollectBook item = mAdapter.getItem(position);
            String id = item.getCollectId();
            CollectBook book = LitePal.where("collectId = ?", id).findFirst(CollectBook.class);
            if (book == null)
                return;
            if (TextUtils.isEmpty(book.getFirstChapterId())) {
                Book b = new Book();
                b.setId(book.getCollectId());
                Intent intent = new Intent(this, BookDetailActivity.class);
                intent.putExtra("book", b);
                AppNavigator.getInstance().startActivity(this, intent);
            } else {
                //跳转
                Intent intent = new Intent(this, BookReadActivity.class);
                intent.putExtra("collectBook", book);
                AppNavigator.getInstance().startActivity(this, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation first. On confirm, the id is marked deleted, the row reset to progress
     * 0 and state 1 and redrawn, and only then does AppStateManager delete the download. Returns
     * true even when the item is null.
     */
    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
        final CollectBook item = mAdapter.getItem(position);
        if (item != null) {
            final String bookId = item.getCollectId();
            final String bookName = item.getName();
            String message = AppContext.getInstance().getString(R.string.download_is_delete_txt, item.getName());
            showTipDialog(this, message, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    try {
                        // Marked before the delete call so that start events for this book report
                        // zero progress.
                        mDeleteTaskMaps.put(bookId, bookId);
                        item.setProgress(0);
                        item.setState(1);
                        mAdapter.notifyItemChanged(position);
                        AppStateManager.getInstance().deleteDownload(DownloadManagerActivity.this, bookId, bookName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, null, false);
        }
        return true;
    }
}
