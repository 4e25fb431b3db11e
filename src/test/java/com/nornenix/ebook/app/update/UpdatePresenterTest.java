/*
 * Exercises UpdatePresenter against BookServer: the update dialog, the APK download with its MD5
 * check and install intent, a failed or forced download, the rate prompt timed from values in
 * SpHelper, and the home notice and news stored in LitePal. Each presenter is built around a small
 * MainView that hands over a plain Activity and keeps the notice it is given, and EventBus events
 * are collected on the test itself. Work finishes on other threads and is posted to the main
 * looper, so waitFor repeatedly drains the looper until a condition holds and settle waits for
 * AppExecutors' background pool to empty.
 */
package com.nornenix.ebook.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.mvp.update.MainContract;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.NetworkUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.widget.AppraiseDialog;
import com.nornenix.ebook.app.widget.TipDialog;
import com.nornenix.ebook.app.widget.UpdateDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatePresenterTest {
    private Activity activity;
    /**
     * Set by the view callback and read by the polling loop, so it is volatile to make the write
     * visible across threads.
     */
    private volatile JSONObject notice;
    private final List<EventMessage> events = new ArrayList<>();

    @Before
    public void setUp() {
        BookServer.start();
        BookServer.reset();
        activity = Robolectric.setupActivity(Activity.class);
        // Registered for each test and unregistered after it, so a finished test instance never
        // receives a later test's events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventMessage message) {
        events.add(message);
    }

    /**
     * A new presenter for every call; setPresenter is ignored because no test needs it.
     */
    private UpdatePresenter presenter() {
        return new UpdatePresenter(new MainContract.MainView() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void setPresenter(MainContract.HomePresenter presenter) {
            }

            @Override
            public void showHomeNotice(JSONObject pubnotice, JSONObject products) {
                notice = pubnotice;
            }
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Twenty-second deadline. Each round drains the main looper so posted callbacks run, then
        // sleeps 20 ms so background threads can move on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the background pool has run everything given to it, then runs the main looper. */
    static void settle() throws Exception {
        // The cast requires the shared background executor to be a ThreadPoolExecutor, since its
        // active and queued counts are read.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AppExecutors.backgroundExecutor;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Idle only when no task is running and none is queued.
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
        });
        // Runs whatever the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Callable<Boolean> dialogShown(final Class<? extends Dialog> type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return type.isInstance(d) && d.isShowing();
            }
        };
    }

    private Callable<Boolean> activityStarted() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place, so the test can then take it with
                // getNextStartedActivity.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        };
    }

    @Test
    public void manualCheckDownloadsTheNewVersionChecksItsMd5AndInstallsIt() throws Exception {
        presenter().checkUpdate(true);
        waitFor(dialogShown(UpdateDialog.class));
        UpdateDialog prompt = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_find_new_app_txt), ((TextView) prompt.findViewById(R.id.update_title_txt)).getText().toString());
        // The dialog text starts with the version name from the server's update reply.
        assertTrue(((TextView) prompt.findViewById(R.id.update_message_txt)).getText().toString().startsWith("Version 2"));
        prompt.findViewById(R.id.update_confirm_bt).performClick();

        waitFor(activityStarted());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        String path = install.getData().getPath();
        // The expected MD5 and file URL come from the cached update reply, from the first entry of
        // its newAndroid list.
        JSONObject app = HttpCache.getJson(ApiUrls.getUpdateUrl()).optJSONObject("data").optJSONArray("newAndroid").optJSONObject(0);
        assertEquals(app.optString("md5"), NetworkUtils.getFileMd5(path));
        Progress saved = DownloadManager.getInstance().get(app.optString("file"));
        assertEquals(Progress.FINISH, saved.status);
        assertEquals(saved.totalSize, saved.currentSize);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download leaves no notification behind once it has finished.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // A finished download with the right MD5 is offered for install without downloading again.
        presenter().checkUpdate(true);
        // The new dialog must be a different object from the first prompt, so a dialog that is
        // still showing cannot satisfy the wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return dialogShown(UpdateDialog.class).call() && ShadowDialog.getLatestDialog() != prompt;
            }
        });
        UpdateDialog again = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_speediness_install_txt), ((TextView) again.findViewById(R.id.update_message_txt)).getText().toString());
        again.findViewById(R.id.update_confirm_bt).performClick();
        // The install starts from the already downloaded file: the path is the same as before.
        assertEquals(path, shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void aFailedDownloadSaysSoAndOffersARetry() throws Exception {
        // An address the server does not serve; false makes the download optional, so a cancel
        // button is offered.
        presenter().showDownloadDialog(activity, BookServer.BASE + "files/missing.apk", "Version 9", false);
        final UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.download_faild_txt), ShadowToast.getTextOfLatestToast());
        // After the failure the dialog stays open, its confirm button now offers a retry, and the
        // download record is in the ERROR state.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.tips_reload_txt), ((TextView) dialog.findViewById(R.id.update_confirm_bt)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_cancel_bt).getVisibility());
        assertEquals(Progress.ERROR, DownloadManager.getInstance().get(BookServer.BASE + "files/missing.apk").status);
    }

    @Test
    public void aManualCheckWithoutNewerVersionSaysSoAndAForcedDownloadCannotBeLeft() throws Exception {
        // With the installed versionCode raised to 2, the server's offer is not newer, so a manual
        // check only shows a toast.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        presenter().checkUpdate(true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.app_new_version_txt), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null);

        // true makes the download forced: the back press does not close the dialog and the cancel
        // button is hidden.
        presenter().showDownloadDialog(activity, BookServer.BASE + "files/missing.apk", "Version 9", true);
        final UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.download_faild_txt).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.update_cancel_bt).getVisibility());
        assertEquals(activity.getString(R.string.tips_reload_txt), ((TextView) dialog.findViewById(R.id.update_confirm_bt)).getText().toString());
    }

    @Test
    public void withoutUpdateTheRatePromptComesAWeekAfterTheFirstRunAndOpensTheStoreChoice() throws Exception {
        PackageInfo self = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        self.versionCode = 2;
        // Two store apps are installed, so the store choice must list both.
        for (String store : new String[]{"com.android.vending", "org.fdroid.fdroid"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = store;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        // The prompt date is set 8 days back: 8 × 24 × 3600 × 1000 = 691,200,000 ms.
        SpHelper.getInstance().putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));

        presenter().checkUpdate(false);
        waitFor(dialogShown(TipDialog.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_confirm_bt).performClick();
        // Confirming records that the user chose to rate, and then opens the store choice.
        assertTrue(SpHelper.getInstance().getBoolean("SP_IS_GRADE_KEY", false));

        waitFor(dialogShown(AppraiseDialog.class));
        Dialog stores = ShadowDialog.getLatestDialog();
        android.view.ViewGroup list = (android.view.ViewGroup) stores.findViewById(R.id.appraise_list_layout);
        assertEquals(2, list.getChildCount());
        assertEquals("Google Play", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The first entry opens the market details page for this app, limited to that store's
        // package.
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void ratePromptWaitsThirtyDaysAfterARefusal() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        SpHelper.getInstance().putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        presenter().checkUpdate(false);
        waitFor(dialogShown(TipDialog.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_cancel_bt).performClick();
        // Refusing records the refusal, which stretches the wait before the next prompt.
        assertTrue(SpHelper.getInstance().getBoolean("SP_IS_SHOW_GRADE_DIALOG_KEY", false));

        // After a refusal, 8 days are not enough; 31 days are.
        final Dialog refused = ShadowDialog.getLatestDialog();
        presenter().checkUpdate(false);
        settle();
        // The latest dialog is still the refused one, so eight days after a refusal no new prompt
        // appeared.
        assertTrue(ShadowDialog.getLatestDialog() == refused);
        // The L suffix keeps the product in long: 31 days is 2,678,400,000 ms, more than the
        // largest int.
        SpHelper.getInstance().putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        presenter().checkUpdate(false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return dialogShown(TipDialog.class).call() && ShadowDialog.getLatestDialog() != refused;
            }
        });
    }

    @Test
    public void homeNoticeIsShownAndNewsIsStoredOnce() throws Exception {
        presenter().checkHomeNotice();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notice != null;
            }
        });
        // The notice handed to the view lists two entries under infos.
        assertEquals(2, notice.optJSONArray("infos").length());

        presenter().loadNews(false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one event shows a single load posts a single refresh.
                return events.size() == 1;
            }
        });
        assertEquals(EventNames.NEWS_REFRESH, events.get(0).getKey());
        assertEquals(3, LitePal.count(News.class));

        // Only a news item not stored yet counts as new.
        LitePal.deleteAll(News.class, "nid = ?", "103");
        presenter().loadNews(true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() == 2;
            }
        });
        // The second refresh carries TRUE, and the count is back to three because only the missing
        // item was stored again.
        assertEquals(Boolean.TRUE, events.get(1).getData());
        assertEquals(3, LitePal.count(News.class));
        assertNotNull(LitePal.where("nid = ?", "103").findFirst(News.class));
    }
}
