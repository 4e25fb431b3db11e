/*
 * Runs the settings screen: it shows the version label and the on-disk size of downloaded books,
 * and offers entries for skins, the disclaimer, update checks, two cache clears, logout and, for
 * ad-free users, feedback. Storage work runs off the UI thread (the executor for the size,
 * AsyncTasks for the clears), and each result comes back to the UI thread to update views or the
 * shared loading dialog. Update checks go through a presenter that this activity receives back
 * through setPresenter. Two bottom views react only to five quick taps: one toasts channel and
 * build info, the other writes an encoded diagnostics file once.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.CacheStore;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.CacheFailedBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.AppStateManager;
import com.nornenix.ebook.app.reader.BookNavigator;
import com.nornenix.ebook.app.reader.ChapterLoader;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.net.cache.AppConfig;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.mvp.update.MainContract;
import com.nornenix.ebook.app.update.UpdatePresenter;
import com.nornenix.ebook.app.utils.AppInfo;
import com.nornenix.ebook.app.utils.BookCacheUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.FileSizeUtils;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.jni.crypt.project.CryptDesManager;
import com.stub.StubApp;

import java.util.List;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 描述:设置页相关内容
 */
public class SetActivity extends BaseActivity implements View.OnClickListener, MainContract.MainView {

    static {
        StubApp.interface11(3503);
    }

    /**
     * Filled asynchronously by refreshCacheSize, both at startup and after the full cache clear
     * finishes.
     */
    private TextView diskCacheSizeText;
    private TextView loginOutView;
    /**
     * Created lazily by prepareLoadingDialog and then reused, so the update flow and both clear
     * tasks share one dialog.
     */
    private Dialog loadingDialog;
    /**
     * Source of the bookshelf list used both to sum and to delete per-book caches.
     */
    private ShelfSelectionStore collectBookModel;
    /**
     * Null until setPresenter is called; only assigned there.
     */
    private MainContract.HomePresenter presenter;
    /**
     * Per-instance flag, so the diagnostics file is written at most once until the activity is
     * recreated.
     */
    private boolean diagnosticsSent = false;

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initViews();
    }

    /**
     * Builds the non-cancelable, transparent-background dialog on first use and only updates its
     * message afterwards. Any exception is caught and printed, so callers get no error signal.
     */
    private void prepareLoadingDialog(String message) {
        try {
            if (loadingDialog == null) {
                loadingDialog = new Dialog(this, R.style.progress_dialog);
                loadingDialog.setContentView(R.layout.dialog_loading_layout);
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            // A null or empty message falls back to the generic hold-on text; showLoading relies
            // on this by passing null.
            if (TextUtils.isEmpty(message))
                message = ResourceUtils.getString(R.string.progress_dialog_holdon);
            TextView messageText = (TextView) loadingDialog.findViewById(R.id.id_tv_loadingmsg);
            messageText.setText(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires every menu row to the shared double-click-guarded listener, while the two bottom views
     * go to onClick for the multi-tap handling.
     */
    private void initViews() {
        initTopBarOnlyTitle(R.id.set_actionbar, R.string.setting_title_txt);
        TextView softVersion = (TextView) findViewById(R.id.set_soft_version_txt);
        diskCacheSizeText = (TextView) findViewById(R.id.set_disk_cache_size_txt);
        String versionText = "v";
        versionText = versionText + AppInfo.getVersionName(this);
        int versionCode = AppInfo.getVersionCode(this);
        // The patch number is cached per version code, so a patch stored for an older build is not
        // shown. For example, name "2.1", code 30 and cached data "4" give "v2.1_4".
        String patch = "APP_PATCH_VERSION_KEY" + String.valueOf(versionCode);
        try {
            CacheBean cacheBean = CacheStore.getCache(patch);
            if (cacheBean != null) {
                // Non-numeric cached data throws here; the catch keeps the plain "v" + name label.
                int patch_code = Integer.parseInt(cacheBean.getData());
                versionText = versionText + "_" + patch_code;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        softVersion.setText(versionText);
        findViewById(R.id.set_menu_skin_layout).setOnClickListener(menuClickListener);
        findViewById(R.id.set_disclaimer_layout).setOnClickListener(menuClickListener);
        findViewById(R.id.set_checknew_layout).setOnClickListener(menuClickListener);
        findViewById(R.id.clear_disk_cache_layout).setOnClickListener(menuClickListener);
        findViewById(R.id.clear_other_cache_layout).setOnClickListener(menuClickListener);
        loginOutView = (TextView) findViewById(R.id.set_menu_loginout_layout);
        refreshLoginOutView();
        collectBookModel = new ShelfSelectionStore();
        refreshCacheSize();
        findViewById(R.id.set_buttom_view).setOnClickListener(this);
        findViewById(R.id.set_buttom_view_two).setOnClickListener(this);
        // The feedback entry stays hidden unless the user is ad-free; only then is its click
        // listener attached.
        if (AdFreeManager.getInstance().isAdFree()) {
            TextView feedbackView = (TextView) findViewById(R.id.function_navigation_feedback);
            feedbackView.setOnClickListener(menuClickListener);
            feedbackView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshLoginOutView() {
        // Logged out hides the entry, logged in shows it. This also runs again on every
        // login_action event.
        if (UserManager.getInstance().isLoggedIn()) {
            loginOutView.setVisibility(View.VISIBLE);
            loginOutView.setOnClickListener(menuClickListener);
        } else {
            loginOutView.setVisibility(View.GONE);
        }
    }

    private void refreshCacheSize() {
        // Reading each book's cache size touches storage, so it runs on the background executor. The
        // TextView is only updated back on the UI thread.
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long cacheSize = 0;
                try {
                    List<CollectBook> collectBooks = collectBookModel.getCollectBooks();
                    if (null != collectBooks && collectBooks.size() > 0) {
                        for (CollectBook collectBook : collectBooks) {
                            // Local imported books are skipped, so the figure covers only
                            // downloaded chapter caches. This matches what ClearAllCacheTask
                            // deletes.
                            if (collectBook.isLocalBook(collectBook.getFileType()))
                                continue;
                            cacheSize += BookCacheUtils.getCacheSize(collectBook.getCollectId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String diskCacheFormatSize = FileSizeUtils.formatSize(cacheSize);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        diskCacheSizeText.setText(diskCacheFormatSize);
                    }
                });
            }
        });
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * Routes all settings rows by view id. The two clear entries act only after the user confirms
     * the tip dialog.
     */
    private NoDoubleClickListener menuClickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.set_menu_skin_layout:
                    Intent skinIntent = new Intent(SetActivity.this, SkinActivity.class);
                    startActivity(skinIntent);
                    break;
                case R.id.function_navigation_feedback:
                    String email = ResourceUtils.getString(R.string.main_send_message_app_txt);
                    BookNavigator.shareByEmail(SetActivity.this, email, "");
                    break;
                case R.id.set_checknew_layout:
                    checkNewVersion();
                    break;
                case R.id.set_disclaimer_layout:
                    Intent disIntent = new Intent(SetActivity.this, DisclaimerActivity.class);
                    startActivity(disIntent);
                    break;
                case R.id.clear_disk_cache_layout:
                    showTipDialog(SetActivity.this, ResourceUtils.getString(R.string.tips_id_local_clear_txt), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            clearDiskCache();
                        }
                    });
                    break;
                case R.id.clear_other_cache_layout:
                    showTipDialog(SetActivity.this, ResourceUtils.getString(R.string.tips_id_local_clear_other_cache_txt), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            clearOtherCache();
                        }
                    });
                    break;
                // Logout does not hide the entry directly; the view is refreshed when a
                // login_action event reaches onEventCallback.
                case R.id.set_menu_loginout_layout:
                    UserManager.getInstance().logout(SetActivity.this);
                    break;
            }
        }
    };

    /**
     * The presenter field is set only through setPresenter, so checkUpdate here depends on the
     * UpdatePresenter constructor having handed itself back to this view first.
     */
    private void checkNewVersion() {
        new UpdatePresenter(this);
        presenter.checkUpdate(true);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setPresenter(MainContract.HomePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Passing null makes prepareLoadingDialog use the default hold-on message.
     */
    @Override
    public void showLoading() {
        prepareLoadingDialog(null);
        loadingDialog.show();
    }

    @Override
    public void showHomeNotice(JSONObject notice, JSONObject products) {

    }

    /**
     * Ring of the last five tap times in uptime milliseconds. Being static, it is shared across
     * instances and survives the activity being recreated.
     */
    private static long[] clickTimes = new long[5];

    @Override
    public void onClick(View view) {
        //连续5次点击都在1000毫秒内才会触发
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
        clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
        // The oldest of the five stored times is compared with now. Taps at 0, 200, 400, 600 and
        // 800 ms give 800 ≤ 1000, so the action runs. Until five taps exist, the zero slots make
        // the gap larger than 1000, so nothing happens.
        if ((SystemClock.uptimeMillis() - clickTimes[0]) > 1000) {
            return;
        }
        // Shows channel, version code and package name joined with "&" as a toast.
        if (view.getId() == R.id.set_buttom_view) {
            String channel = AppInfo.getChannel(AppContext.getInstance());
            channel += "&" + AppInfo.getVersionCode(AppContext.getInstance());
            channel += "&" + AppInfo.getPackageName();
            ToastUtils.show(channel);
        } else if (view.getId() == R.id.set_buttom_view_two) {
            // Builds nine labelled lines from the configured endpoints, channel, package and
            // version name, encodes the whole text with CryptDesManager and writes it to the app
            // files directory. The confirmation toast appears even when the file was already
            // written.
            if (!diagnosticsSent) {
                diagnosticsSent = true;
                String diagnostics = "";
                diagnostics += "1默认主域名=====" + CryptDesManager.decode("0azCR7lR92oOFn7f9Y0qkJXzOLT8D4AW") + "\n";
                diagnostics += "2备用名=====" + CryptDesManager.decode(ShareHelper.getInstance().getDecodedKey()) + "\n";
                diagnostics += "3广告=====" + ApiUrls.getConfigUrl() + "\n";
                diagnostics += "4换源=====" + CryptDesManager.decode("0azCR7lR92rC10fgdt88VbnKKgblwyhW") + "\n";
                diagnostics += "5版本检测=====" + ApiUrls.getUpdateUrl() + "\n";
                diagnostics += "6缓存管理=====0azCR7lR92rm4yS1A+6oo6PVy3mvjkuEjYnkCWsr4XY=\n";
                diagnostics += "7书城主页=====" + ApiUrls.getBookCityUrl() + "\n";
                diagnostics += "8渠道=====" + AppInfo.getChannel(this) + "\n";
                diagnostics += "9包名=====" + AppInfo.getPackageName() + "&&V" + AppInfo.getVersionName(this) + "\n";
                String file = AppConfig.getInstance().getFilesDir();
                String fileName = "aabbcc.abc";
                String text = CryptDesManager.encode(diagnostics);
                FileUtils.writeFile(file, fileName, text);
            }
            ToastUtils.show("========ok=========");
        }
    }

    /**
     * Both clears run on the shared AsyncTask thread pool, so they can run in parallel with other
     * AsyncTasks.
     */
    private void clearDiskCache() {
        new ClearAllCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void clearOtherCache() {
        new ClearCacheBeanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Full clear: it drops chapter caches and per-book downloads, then resets reading state in the
     * database. onPreExecute shows the dialog first, and onPostExecute hides it and recomputes the
     * displayed size.
     */
    private class ClearAllCacheTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return clearInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onClearFinished(aVoid);
        }

        protected void onPreExecute() {
            prepareLoadingDialog(ResourceUtils.getString(R.string.tips_clear_in_txt));
            loadingDialog.show();
        }

        /**
         * One try covers every step, so an exception stops the rest of the sequence. null is still
         * returned, so onPostExecute still hides the dialog.
         */
        protected Void clearInBackground(Void... params) {
            try {
                ChapterLoader.getInstance().clearCache(null);
                AppStateManager.getInstance().reset();
                List<CollectBook> collectBooks = collectBookModel.getCollectBooks();
                if (null != collectBooks && collectBooks.size() > 0) {
                    for (CollectBook collectBook : collectBooks) {
                        if (collectBook.isLocalBook(collectBook.getFileType()))
                            continue;
                        BookCacheUtils.deleteCache(collectBook.getCollectId());
                    }
                }
                // Every CollectBook row gets progress 0 and state 1, and all failed-cache records
                // are deleted, so the stored book state matches the deleted files.
                ContentValues values = new ContentValues();
                values.put("progress", 0);
                values.put("state", 1);
                LitePal.updateAll(CollectBook.class, values);
                LitePal.deleteAll(CacheFailedBean.class);
                AppStateManager.getInstance().saveState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Recomputing the size after the clear lets the label reflect whatever was actually
         * deleted.
         */
        protected void onClearFinished(Void result) {
            try {
                hideLoading();
                refreshCacheSize();
                ToastUtils.show(R.string.tips_clear_finish_txt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lighter clear that deletes only CacheBean rows whose clear column equals "true". It leaves
     * book files alone, so the disk size label is not refreshed.
     */
    private class ClearCacheBeanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return clearInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onClearFinished(aVoid);
        }

        protected void onPreExecute() {
            prepareLoadingDialog(ResourceUtils.getString(R.string.tips_clear_in_txt));
            loadingDialog.show();
        }

        protected Void clearInBackground(Void... params) {
            try {
                LitePal.deleteAll(CacheBean.class, "clear = ?", "true");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onClearFinished(Void result) {
            try {
                hideLoading();
                ToastUtils.show(R.string.tips_clear_finish_txt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the logout entry in step with login state changes made anywhere else in the app.
     */
    @Override
    protected void onEventCallback(EventMessage message) {
        super.onEventCallback(message);
        String msgType = message.getKey();
        if ("login_action".equals(msgType)) {
            refreshLoginOutView();
        }
    }
}
