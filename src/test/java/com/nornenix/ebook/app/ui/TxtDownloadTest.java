/*
 * Tests the TXT download flow end to end under Robolectric, against the local BookServer. The
 * submit helper fills the create form and taps its button. Each test then checks the TaskInfo rows
 * in LitePal, the file that was downloaded, and the list screen. Downloads finish on background
 * threads, so finished and finishedRows return Callables that UiWait.until polls while it idles
 * the main looper. The server is started and reset before every test.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.ui.activity.CreateTxtDownloadActivity;
import com.nornenix.ebook.app.ui.activity.DownloadTxtListActivity;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.ui.fragment.DownloadTaskFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** Creating a TXT download and the TXT download list. */
@RunWith(RobolectricTestRunner.class)
public class TxtDownloadTest {

    @Before
    public void startServer() {
        // Runs before every test, so each test meets the server in its reset state whatever order
        // the tests run in.
        BookServer.start();
        BookServer.reset();
    }

    /**
     * setup() takes the form through create, start and resume before its fields are filled. The
     * activity is returned so callers can check whether it is finishing, its result code, its
     * toasts and the screens it started.
     */
    private static CreateTxtDownloadActivity submit(String title, String url) {
        CreateTxtDownloadActivity activity = Robolectric.buildActivity(CreateTxtDownloadActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.create_download_title_txt)).setText(title);
        ((EditText) activity.findViewById(R.id.create_download_url_txt)).setText(url);
        activity.findViewById(R.id.create_download_file_bt).performClick();
        return activity;
    }

    private static Callable<Boolean> finished(final String url) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // finish is stored as text, so it is matched against "1". Requiring exactly one
                // row means a duplicate task for the URL would also keep the wait going.
                return LitePal.where("url = ? and finish = ?", url, "1").count(TaskInfo.class) == 1;
            }
        };
    }

    @Test
    public void aTxtLinkBecomesATaskThatFinishesInTheList() throws Exception {
        String url = BookServer.BASE + "files/txt/103.txt";
        // The title is empty, so the name checked below can only come from the URL's last segment,
        // "103.txt".
        CreateTxtDownloadActivity activity = submit("", url);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        UiWait.until("the download", finished(url));
        TaskInfo task = LitePal.where("url = ?", url).findFirst(TaskInfo.class);
        assertEquals("103.txt", task.getName());
        File file = AppService.getTaskFile(task);
        // The file is decoded as UTF-8 and must be longer than 100 characters, so an empty or
        // nearly empty file fails.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).length() > 100);

        // The list is built only after the task has finished, so its finished tab has the row to
        // show from the start.
        DownloadTxtListActivity list = Robolectric.buildActivity(DownloadTxtListActivity.class).setup().get();
        // The row is checked in the tab whose fragment carries type "3", which finishedRows
        // selects.
        UiWait.until("the finished tab's row", finishedRows(list, 1));

        // while the first tab is edited ("select and remove"), a tap on another tab keeps the page
        list.onOptionsItemSelected(new RoboMenuItem(R.id.activity_toolbar_download_more_item));
        // This ListView is kept and clicked again after the menu is reopened below.
        ListView actions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        actions.performItemClick(null, 3, 3);
        ((ViewGroup) list.findViewById(R.id.activity_download_txt_indicator)).getChildAt(2).performClick();
        assertEquals(0, ((ViewPager) list.findViewById(R.id.activity_download_txt_viewPager)).getCurrentItem());
        list.onBackPressed();

        // the popup's "remove all", once confirmed, empties the tab
        list.onOptionsItemSelected(new RoboMenuItem(R.id.activity_toolbar_download_more_item));
        // Position 2 of the same popup list asks for every task to be removed. A confirm dialog
        // comes before anything is deleted.
        actions.performItemClick(null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_confirm_bt).performClick();
        // The database is already empty right after the confirm click. The tab's rows are only
        // waited for afterwards.
        assertEquals(0, LitePal.count(TaskInfo.class));
        UiWait.until("the emptied tab", finishedRows(list, 0));
    }

    /**
     * Looks at each attached fragment and takes the first DownloadTaskFragment with type "3" whose
     * view exists. It returns false until that fragment has a view, so until keeps polling. Rows
     * are counted with UiWait.count, which counts data rows only.
     */
    private static Callable<Boolean> finishedRows(final DownloadTxtListActivity list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof DownloadTaskFragment && "3".equals(fragment.getArguments().getString("type"))
                            && fragment.getView() != null) {
                        return UiWait.count((RecyclerView) fragment.getView().findViewById(R.id.download_task_rv)) == count;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void aLinkWithAPercentSignIsATaskUnderTheLinkAsGiven() {
        // an escaped '%' in the name, left bare by the first decode; then a '%' that starts no escape
        String escaped = BookServer.BASE + "files/txt/50%25off.txt";
        assertTrue(submit("", escaped).isFinishing());
        // The task keeps the URL exactly as given, since it is found by that URL. Its name is the
        // last segment decoded once: "50%25off.txt" becomes "50%off.txt".
        assertEquals("50%off.txt", LitePal.where("url = ?", escaped).findFirst(TaskInfo.class).getName());
        String stray = BookServer.BASE + "files/txt/a%zz.txt";
        assertTrue(submit("", stray).isFinishing());
        // "%zz" is not a valid escape, so the name keeps the segment unchanged, "a%zz.txt".
        assertEquals("a%zz.txt", LitePal.where("url = ?", stray).findFirst(TaskInfo.class).getName());
    }

    @Test
    public void linksThatAreNoFilesOrNoHttpAreNotTasks() {
        // An ftp URL is refused with the URL-error toast, and the form stays open.
        CreateTxtDownloadActivity refused = submit("x", "ftp://127.0.0.1/a.txt");
        assertEquals(refused.getString(R.string.create_txt_download_txt_url_error_txt), ShadowToast.getTextOfLatestToast());
        assertTrue(!refused.isFinishing());
        // A URL made only of spaces gets the "must not be empty" toast, not the URL-error toast.
        submit("x", "  ");
        assertEquals(refused.getString(R.string.create_txt_download_txt_notnull_txt), ShadowToast.getTextOfLatestToast());

        // A link to a page rather than a .txt file opens the browser with that URL and adds no
        // task.
        String page = BookServer.BASE + "web/txt/";
        CreateTxtDownloadActivity browsing = submit("", page);
        Intent started = shadowOf(browsing).getNextStartedActivity();
        assertEquals(WebSiteActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(page, started.getStringExtra("WEBVIEW_URL_KEY"));
        assertEquals(0, LitePal.count(TaskInfo.class));
    }

    @Test
    public void aMissingFileStaysUnfinishedAndALinkIsATaskOnce() throws Exception {
        final String missing = BookServer.BASE + "files/txt/999999.txt";
        final TaskInfo task = new TaskInfo("missing.txt", missing);
        // The task is added directly through AppService, without the form.
        assertTrue(AppService.addTask(task));
        UiWait.until("the failed download to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when the service no longer runs the task, whether it failed or
                // succeeded.
                return !AppService.isTaskRunning(task);
            }
        });
        assertEquals("0", LitePal.where("url = ?", missing).findFirst(TaskInfo.class).getFinish());
        assertTrue(!AppService.getTaskFile(task).exists());
        // A second task with the same URL is refused even though its name differs. Only the first
        // row remains.
        assertTrue(!AppService.addTask(new TaskInfo("again.txt", missing)));
        assertEquals(1, LitePal.count(TaskInfo.class));
    }
}
