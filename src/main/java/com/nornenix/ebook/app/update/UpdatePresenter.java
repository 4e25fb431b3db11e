/*
 * Runs the home screen's background checks: a notice or poster fetch, a sync of the news list into
 * the local LitePal store, and an app update check that can lead to a download, an install, a
 * store page, a deep link or a rating prompt. Network work runs on
 * AppExecutors.backgroundExecutor, either directly or through AsyncTasks whose onPostExecute then
 * drives the view and dialogs. The update path goes CheckUpdateTask to checkDownload to
 * handleLanding to showDownloadDialog, and ApkDownloadListener feeds progress, completion and
 * errors back into an UpdateDialog. The shared dialog field is overwritten by each new dialog, so
 * the presenter can reach only the latest one.
 */
package com.nornenix.ebook.app.update;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.callback.CancelCallback;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.mvp.update.MainContract.HomePresenter;
import com.nornenix.ebook.app.mvp.update.MainContract.MainView;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.SessionManager;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.utils.AppInfo;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.FileSizeUtils;
import com.nornenix.ebook.app.utils.NetworkUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.TipDialog;
import com.nornenix.ebook.app.widget.UpdateDialog;
import com.xyz.mobads.sdk.AdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Keeps the view for its whole life and registers itself on it in the constructor, so the view can
 * call checkUpdate, loadNews and checkHomeNotice with no separate attach step.
 */
public class UpdatePresenter implements HomePresenter {
    private MainView view;
    /**
     * Latest update dialog: checkDownload, showInstallDialog and showDownloadDialog each replace
     * it, and the non-forced background button dismisses whatever this field holds when it is
     * clicked.
     */
    private UpdateDialog dialog;

    public UpdatePresenter(MainView view) {
        this.view = view;
        this.view.setPresenter(this);
    }

    /**
     * app五星评分
     */
    private void showGradeDialog(Activity activity) {
        // Returns on a null or finishing activity because a dialog cannot be shown on a window
        // that is going away.
        if (activity == null) return;
        try {
            if (activity.isFinishing()) return;
            TipDialog dialog = new TipDialog(activity);
            dialog.setMessage(ResourceUtils.getString(R.string.show_grade_message));
            dialog.setPositiveButton(ResourceUtils.getString(R.string.show_grade_ok), new ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Once the graded flag is set, shouldShowGrade always returns false, so the
                    // prompt does not come back after it has been accepted.
                    ShareHelper.getInstance().requestAppraise(activity);//引导去评分界面
                    SpHelper.getInstance().putBoolean("SP_IS_GRADE_KEY", true);
                }
            });
            dialog.setNegativeButton(ResourceUtils.getString(R.string.show_grade_cancel), new CancelCallback() {
                @Override
                public void onCancel() {
                    //拒绝评分后，延长显示间隔时长
                    SpHelper.getInstance().putBoolean("SP_IS_SHOW_GRADE_DIALOG_KEY", true);
                    // The declined flag moves shouldShowGrade from a 7-day to a 30-day gap, and
                    // the new date restarts that count from now.
                    SpHelper.getInstance().putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis()));//更新一下日期
                }
            });
            // An outside tap does not close the dialog, so it does not record either choice.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkHomeNotice() {
        // The whole check runs off the main thread, so showHomeNotice is called on the background
        // thread.
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isNetworkConnected(view.getActivity())) {
                    // A null result or a code other than 0 ends the check without showing
                    // anything.
                    JSONObject msg = HttpCache.getJson(ApiUrls.getNoticeUrl(), true);
                    if (msg != null) {
                        int code = msg.optInt("code");
                        if (code == 0) {
                            JSONObject data = msg.optJSONObject("data");
                            if (data != null) {
                                // A text notice takes precedence, and products are only looked at
                                // when pubnotice is absent.
                                JSONObject notice = data.optJSONObject("pubnotice");
                                if (notice != null) {
                                    // showinterval is in seconds, and 0 or a missing value means
                                    // the notice is shown every time.
                                    int showinterval = notice.optInt("showinterval", 0);
                                    if (showinterval != 0) {
                                        // The last-shown time is stored as epoch milliseconds in a
                                        // string and is only read in this class; when it is empty
                                        // the notice is shown.
                                        String lastShownTime = SpHelper.getInstance().getString("SP_HOME_HAIBAO_TEXT_INTERBAL_KEY", null);
                                        if (!TextUtils.isEmpty(lastShownTime)) {
                                            long showImageTime = Long.parseLong(lastShownTime);
                                            // Example: showinterval 3600 gives 3,600,000 ms, and a
                                            // notice last shown 1,000,000 ms ago is skipped
                                            // because 1,000,000 < 3,600,000.
                                            if (System.currentTimeMillis() - showImageTime < showinterval * 1000L) {//判断是否在间隔的时间内
                                                return;
                                            }
                                        }
                                    }
                                    view.showHomeNotice(notice, null);
                                    return;
                                } else {
                                    // Uses the same interval rule as the notice branch, but with
                                    // its own timestamp key, so text and image intervals are
                                    // tracked separately.
                                    JSONObject products = data.optJSONObject("products");
                                    if (products != null) {
                                        int showinterval = products.optInt("showinterval", 0);
                                        if (showinterval != 0) {
                                            String lastShownTime = SpHelper.getInstance().getString("SP_HOME_HAIBAO_IMAGE_INTERBAL_KEY", null);
                                            if (!TextUtils.isEmpty(lastShownTime)) {
                                                long showImageTime = Long.parseLong(lastShownTime);
                                                if (System.currentTimeMillis() - showImageTime < showinterval * 1000L) {//判断是否在间隔的时间内
                                                    return;
                                                }
                                            }
                                        }
                                        // Exactly one of the two arguments is non-null, which
                                        // tells the view which kind to show.
                                        view.showHomeNotice(null, products);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void checkUpdate(boolean manual) {
        // manual is passed through so that a user-started check shows loading and a "latest
        // version" toast, while an automatic one may show the rating dialog instead.
        new CheckUpdateTask(manual).executeOnExecutor(AppExecutors.backgroundExecutor);
    }

    @Override
    public void loadNews(boolean onlyNotifyNew) {
        // onlyNotifyNew decides whether the refresh event is posted always or only when new items
        // were inserted.
        new LoadNewsTask(onlyNotifyNew).executeOnExecutor(AppExecutors.backgroundExecutor);
    }

    /**
     * Runs once a newer version is known. It reuses a finished download that passes the checksum,
     * or else asks first (non-forced) or goes straight (forced) to handleLanding.
     */
    private void checkDownload(final Activity activity, final boolean force, final String info, final String downUrl, final String apkMd5, final String landingType) {
        try {
            if (activity == null) return;
            if (activity.isFinishing()) return;
            if (TextUtils.isEmpty(downUrl)) return;
            // Download records are keyed by URL, so a new URL starts with no record.
            Progress downloadInfo = DownloadManager.getInstance().get(downUrl);
            //状态5为已下载完成
            if (downloadInfo != null && null != downloadInfo.filePath && downloadInfo.status == Progress.FINISH) {
                File file = new File(downloadInfo.filePath);
                if (file.exists()) {
                    String fileMd5 = NetworkUtils.getFileMd5(downloadInfo.filePath);
                    // An empty server md5 skips verification and accepts any finished file. A
                    // mismatch deletes the file and falls through to the prompt or landing below.
                    if (TextUtils.isEmpty(apkMd5) || apkMd5.equals(fileMd5)) {
                        showInstallDialog(activity, downloadInfo.filePath, force);
                        return;
                    } else {//删除错误的文件
                        file.delete();
                    }
                }
            }
            // A non-forced update asks first, and a forced one skips the prompt.
            if (!force) {
                dialog = new UpdateDialog(activity);
                dialog.setTitle(ResourceUtils.getString(R.string.app_find_new_app_txt));
                dialog.setMessage(info);
                dialog.setIndeterminate(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setCancelCallback(null);
                dialog.setPositiveButton(ResourceUtils.getString(R.string.main_update_txt), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        handleLanding(activity, force, info, downUrl, apkMd5, landingType);
                    }
                });
                dialog.show();
            } else {
                handleLanding(activity, force, info, downUrl, apkMd5, landingType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to install an APK already on disk, and confirming passes the saved path to
     * AppInfo.installApk. For forced updates setShowCancel gets true; otherwise the cancel
     * callback is cleared.
     */
    private void showInstallDialog(final Context context, final String savePath, boolean force) {
        dialog = new UpdateDialog(context);
        dialog.setTitle(ResourceUtils.getString(R.string.app_find_new_app_txt));
        dialog.setMessage(ResourceUtils.getString(R.string.app_speediness_install_txt));
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (force) {
            dialog.setShowCancel(force);
        } else {
            dialog.setCancelCallback(null);
        }
        dialog.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                AppInfo.installApk(context, new File(savePath));
            }
        });
        dialog.show();
    }

    /**
     * Public overload with no checksum, so the finished file is never verified.
     */
    public void showDownloadDialog(Context context, final String downloadUrl, String downloadName, boolean forceUpdate) {
        showDownloadDialog(context, downloadUrl, downloadName, forceUpdate, null);
    }

    /**
     * Shows the progress dialog, then starts or resumes the OkDownload task for the URL. Progress,
     * completion and errors then arrive through ApkDownloadListener.
     */
    private void showDownloadDialog(Context context, final String downloadUrl, String downloadName, boolean forceUpdate, String apkMd5) {
        boolean fileExists = false;
        try {
            dialog = new UpdateDialog(context);
            dialog.setTitle(ResourceUtils.getString(R.string.app_find_new_app_txt));
            // A forced update shows the release text and has no background button, so the dialog
            // stays up until the download finishes or fails.
            if (forceUpdate) {
                dialog.setMessage(downloadName);
            } else {
                dialog.setMessage(null);
            }
            // Dismissing here only closes the dialog; the task keeps running and the notification
            // keeps updating.
            if (!forceUpdate) {//非强制更新可切换到后台下载
                dialog.setPositiveButton(ResourceUtils.getString(R.string.app_download_switch_background_txt), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                    }
                });
            }
            // Starts indeterminate with a placeholder max of 100, and onProgress swaps in the real
            // total once it is known.
            dialog.setMax(100L);
            dialog.setProgress(0L);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String title = ResourceUtils.getString(R.string.app_new_txt);
        Progress downloadInfo = DownloadManager.getInstance().get(downloadUrl);
        DownloadTask task;
        // The listener gets the dialog built just above, so it keeps updating that dialog even
        // after the field is replaced.
        ApkDownloadListener listener = new ApkDownloadListener(context, downloadUrl, title, downloadName, forceUpdate, dialog);
        // A null or empty md5 turns off the check in onFinish.
        listener.md5 = apkMd5;
        // An existing record is restored and re-registered, and fileExists records whether its
        // file is still on disk.
        if (downloadInfo != null) {//恢复已有的下载任务
            task = OkDownload.restore(downloadInfo).register(listener);
            if (downloadInfo.filePath != null) {
                fileExists = new File(downloadInfo.filePath).exists();
            }
        } else {
            task = null;
        }
        // With no record, a new GET task is created and saved so that later calls find it through
        // DownloadManager.
        if (task == null) {//新建下载任务
            task = OkDownload.request(downloadUrl, OkGo.<File>get(downloadUrl)).register(listener);
            task.save();
        }
        if (task != null) {
            // A missing file (always the case for a new task) restarts the download from zero.
            // Otherwise pause then start resumes on the existing file.
            if (!fileExists) {
                task.restart();
                return;
            }
            task.pause();
            task.start();
        }
    }

    /**
     * Returns true whenever the URL points at play.google.com, whether it opens the store app or a
     * browser. False leaves the caller to download directly.
     */
    private boolean openGooglePlay(Context context, String downloadUrl) {
        if (downloadUrl.contains("play.google.com")) {
            boolean installGooglePlay = AppInfo.isAppInstalled("com.android.vending");
            if (installGooglePlay) {
                String appPackageName = null;
                try {
                    // Takes everything from the last "id=" to the end, so
                    // "...details?id=com.example.app" gives "id=com.example.app" and then
                    // "com.example.app". With no "id=", lastIndexOf is -1 and substring throws,
                    // which is caught.
                    appPackageName = downloadUrl.substring(downloadUrl.lastIndexOf("id="), downloadUrl.length());
                    if (!TextUtils.isEmpty(appPackageName)) {
                        appPackageName = appPackageName.replace("id=", "");
                    }
                    if (TextUtils.isEmpty(appPackageName)) {
                        // Falls back to this app's own package when nothing follows "id=".
                        appPackageName = AppInfo.getPackageName();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ShareHelper.getInstance().openMarket(context, "com.android.vending", appPackageName);
            } else {
                NetworkUtils.openBrowser(context, downloadUrl);
            }
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the server's landingtype string. An unknown or empty type means a direct
     * download, but a Play store URL is still sent to the store first.
     */
    private void handleLanding(Activity activity, boolean force, String downloadName, String downloadUrl, String apkMd5, String landingType) {
        if ("deeplink".equals(landingType)) {//深度链接
            ResourceUtils.openDeepLink(activity, downloadUrl);
        } else if ("GooglePlay".equals(landingType)) {//打开google play商店
            openGooglePlay(activity, downloadUrl);
        } else if ("H5Page".equals(landingType)) {//H5页面
            AdManager.getInstance().openBrowser(activity, downloadUrl, false);
        } else {//下载安装
            if (!openGooglePlay(activity, downloadUrl)) {
                showDownloadDialog(activity, downloadUrl, downloadName, force, apkMd5);
            }
        }
    }

    /**
     * Decides whether the automatic rating prompt is due. The first call stores now as the start
     * date, so the prompt can first appear only more than 7 days later; after a decline the gap is
     * 30 days. Example: a start 8 days ago with no decline gives 8 > 7, so true; exactly 7 days
     * gives false.
     */
    private boolean shouldShowGrade() {
        if (SpHelper.getInstance().getBoolean("SP_IS_GRADE_KEY", false)) {//判断是否去评分过了
            return false;
        }
        int intervalDays;
        String gradeDateParams = SpHelper.getInstance().getString("SP_SHOW_GRADE_DATE_KEY", "");
        if (TextUtils.isEmpty(gradeDateParams)) {//假如首次为空，则作为第一次进行
            gradeDateParams = String.valueOf(System.currentTimeMillis());
            SpHelper.getInstance().putString("SP_SHOW_GRADE_DATE_KEY", gradeDateParams);
        }
        if (SpHelper.getInstance().getBoolean("SP_IS_SHOW_GRADE_DIALOG_KEY", false)) {
            intervalDays = 30;
        } else {
            intervalDays = 7;
        }
        if (DateUtils.daysBetween(Long.parseLong(gradeDateParams), System.currentTimeMillis()) > intervalDays) {
            return true;
        }
        return false;
    }

    /**
     * Connects OkDownload callbacks for one URL to the progress dialog, a status notification and
     * the installer.
     */
    private class ApkDownloadListener extends DownloadListener {
        private Context context;
        private String downloadUrl;
        private String title;
        private String info;
        private int notifyId;
        private boolean force;
        private UpdateDialog dialog;
        /**
         * Set by showDownloadDialog after construction and passed on unchanged when a reload is
         * requested.
         */
        private String md5;

        ApkDownloadListener(Context context, String downloadUrl, String title, String info, boolean force, UpdateDialog dialog) {
            super(downloadUrl);
            this.context = context;
            this.downloadUrl = downloadUrl;
            this.title = title;
            this.info = info;
            // The notification id comes from the URL hash, so the same URL always updates the same
            // notification.
            notifyId = downloadUrl.hashCode();
            this.force = force;
            this.dialog = dialog;
        }

        //下载开始
        @Override
        public void onStart(Progress progress) {
            SessionManager.getInstance().showNotification(context, notifyId, title);
        }

        //下载完成
        @Override
        public void onFinish(File file, Progress progress) {
            // Verifies only when an md5 was given. A failed check removes the file and the
            // notification, then reuses onError to offer a reload.
            if (!TextUtils.isEmpty(md5) && !md5.equals(NetworkUtils.getFileMd5(file.getAbsolutePath()))) {//校验失败，删除错误的文件
                file.delete();
                SessionManager.getInstance().cancel(notifyId);
                onError(progress);
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Installs right away. For forced updates an install dialog is also shown so the
            // install can be started again.
            AppInfo.installApk(context, file);
            SessionManager.getInstance().cancel(notifyId);
            if (force) {
                showInstallDialog(context, progress.filePath, force);
            }
        }

        //下载进度
        @Override
        public void onProgress(Progress progress) {
            long total = 0L;
            long current = progress.currentSize;
            long size = progress.totalSize;
            // A negative totalSize, meaning unknown, is treated as 0, so the dialog and
            // notification never get a negative max.
            if (size >= 0L) {
                total = size;
            }
            if (dialog != null && dialog.isShowing()) {
                if (dialog.getMax() != total) {
                    dialog.setMax(total);
                }
                dialog.setProgress(current);
                // Example: current 5 MB of total 10 MB fills the bar halfway and shows both sizes,
                // formatted, as "current/total".
                dialog.setPercent(FileSizeUtils.getPercent(current, total));
                dialog.setSizeText(FileSizeUtils.formatSize(current) + "/" + FileSizeUtils.formatSize(total));
            }
            // The notification takes int sizes, so the long byte counts are cast here.
            SessionManager.getInstance().updateProgress(notifyId, (int) total, (int) current);
        }

        //任务移除
        @Override
        public void onRemove(Progress progress) {
            // Removing the task closes only the progress dialog; the notification is left as it
            // is.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        //下载失败
        @Override
        public void onError(Progress progress) {
            ToastUtils.show(ResourceUtils.getString(R.string.download_faild_txt));
            // A forced update gets only a reload button, so the dialog cannot be closed from here.
            // Reload calls showDownloadDialog again with the same URL, text, mode and md5, which
            // builds a new dialog and reuses the stored task.
            if (force) {
                dialog.setPositiveButton(ResourceUtils.getString(R.string.tips_reload_txt), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        showDownloadDialog(context, downloadUrl, info, force, md5);
                    }
                });
                return;
            }
            // A non-forced update also gets a cancel action that just dismisses the dialog.
            dialog.setCancelCallback(new CancelCallback() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton(ResourceUtils.getString(R.string.tips_reload_txt), new ConfirmListener() {
                @Override
                public void onConfirm() {
                    showDownloadDialog(context, downloadUrl, info, force, md5);
                }
            });
        }
    }

    /**
     * Syncs the server news list into LitePal. Ids not seen before are inserted as unread and not
     * deleted, and known ids are updated only when their pubtime changed. Static, so it holds no
     * presenter reference.
     */
    private static class LoadNewsTask extends AsyncTask<Void, Void, Void> {
        private boolean hasNew = false;
        private boolean onlyNotifyNew;

        public LoadNewsTask(boolean onlyNotifyNew) {
            this.onlyNotifyNew = onlyNotifyNew;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject object = HttpCache.getJson(ApiUrls.getNewsUrl(), true);
            // Only status 1 counts as success. Any other status, or no response, leaves the local
            // store untouched.
            if (object != null && object.optInt("status") == 1) {
                JSONArray array = object.optJSONArray("data");
                if (array != null && array.length() > 0) {
                    List<News> newsList = new ArrayList<>();
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            newsList.add(new News(item.optString("id"), item.optString("title"),
                                    item.optString("description"), item.optString("pubtime"),
                                    item.optString("type")));
                        }
                    }
                    List<News> localList = LitePal.findAll(News.class);
                    // Indexing local rows by nid makes each server item one lookup, and if nids
                    // repeat locally the last row wins.
                    Map<String, News> localMap = new HashMap<>();
                    for (News news : localList) {
                        localMap.put(news.getNid(), news);
                    }
                    for (News news : newsList) {
                        if (localMap.containsKey(news.getNid())) {
                            try {
                                //发布时间变化时更新本地记录
                                if (!localMap.get(news.getNid()).getPubtime().equals(news.getPubtime())) {
                                    ContentValues values = new ContentValues();
                                    values.put("title", news.getTitle());
                                    values.put("description", news.getDescription());
                                    values.put("pubtime", news.getPubtime());
                                    values.put("type", news.getType());
                                    // Matches on nid, so every local row with that nid changes.
                                    // Read and delete flags are not in values, so they keep their
                                    // local state.
                                    LitePal.updateAll(News.class, values, "nid = ?", news.getNid());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // Only an inserted item sets hasNew; updated items do not.
                        hasNew = true;
                        news.setDelete("false");
                        news.setRead(false);
                        news.save();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // With onlyNotifyNew, the refresh event is posted only when something was inserted,
            // and it carries true. Otherwise it is always posted with no data, even after a failed
            // fetch.
            if (onlyNotifyNew) {
                if (hasNew) {
                    EventMessage message = new EventMessage<>();
                    message.setKey(EventNames.NEWS_REFRESH);
                    message.setData(Boolean.valueOf(hasNew));
                    EventBus.getDefault().post(message);
                }
                return;
            }
            EventMessage message = new EventMessage<>();
            message.setKey(EventNames.NEWS_REFRESH);
            EventBus.getDefault().post(message);
        }
    }

    /**
     * Fetches the update list in the background, picks this package's entry and compares its
     * version code with the installed one. The fields carry the results from doInBackground to
     * onPostExecute, where all UI decisions are made.
     */
    private class CheckUpdateTask extends AsyncTask<Void, Void, Void> {
        private boolean manual;
        private boolean hasNewVersion = false;
        private boolean showGrade = false;
        private boolean force = false;
        private String info;
        private String fileUrl;
        private String md5;
        private String landingType;

        public CheckUpdateTask(boolean manual) {
            this.manual = manual;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject object = HttpCache.getJson(ApiUrls.getUpdateUrl(), true);
            JSONObject appInfo = null;
            if (object != null && object.optInt("status") == 1) {
                try {
                    // A missing data object or newAndroid array throws inside the try and is
                    // caught, leaving appInfo null just as if there were no update.
                    JSONArray array = object.optJSONObject("data").optJSONArray("newAndroid");
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = array.optJSONObject(i);
                        String appid = item.optString("appid");
                        if (AppInfo.getPackageName().equals(appid)) {//取与本应用匹配的最后一项
                            appInfo = item;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (appInfo != null) {
                fileUrl = appInfo.optString("file");
                md5 = appInfo.optString("md5");
                info = appInfo.optString("info");
                // Only "yes", in any case, makes the update forced; any other or missing value
                // makes it optional.
                this.force = "yes".equalsIgnoreCase(appInfo.optString("isForce"));
                landingType = appInfo.optString("landingtype");
                String newVersion = appInfo.optString("new");
                String version;
                // A blank value counts as version 1 and an unparsable one as 0, so neither is
                // newer than an installed code of 1 or more. Example: " 42 " trims to 42, which is
                // newer than an installed 41.
                if (newVersion != null && !newVersion.equals("")) {
                    version = newVersion.trim();
                } else {
                    version = "1";
                }
                int versionCode;
                try {
                    versionCode = Integer.parseInt(version);
                } catch (Exception e) {
                    e.printStackTrace();
                    versionCode = 0;
                }
                if (versionCode > AppInfo.getVersionCode(view.getActivity())) {
                    hasNewVersion = true;
                }
            }
            // The rating check runs only on automatic checks that found no update, so it never
            // competes with an update prompt. It also stores the first-run date.
            if (!manual && !hasNewVersion) {
                showGrade = shouldShowGrade();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A manual check always ends with hideLoading, which pairs with the showLoading in
            // onPreExecute.
            if (manual) {
                if (hasNewVersion) {
                    checkDownload(view.getActivity(), force, info, fileUrl, md5, landingType);
                } else {
                    ToastUtils.show(ResourceUtils.getString(R.string.app_new_version_txt));
                }
                view.hideLoading();
            } else {
                if (hasNewVersion) {
                    checkDownload(view.getActivity(), force, info, fileUrl, md5, landingType);
                    return;
                }
                // The rating prompt only shows when no update was found, because the update branch
                // returns first.
                if (showGrade) {
                    showGradeDialog(view.getActivity());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (manual) {
                view.showLoading();
            }
        }
    }
}
