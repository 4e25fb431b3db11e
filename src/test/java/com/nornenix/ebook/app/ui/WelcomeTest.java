/*
 * Tests the splash screen from its permission request to the next screen. launch builds
 * WelComeActivity and must come first. answer replies to the last permission request it made.
 * waitForNextScreen polls the started intents into the started field. setUp sets shared singletons
 * and preferences, and tests that change AdConfig or block the background executor undo that in
 * finally. Each test then checks which screen opens, with which extras and config.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.CacheStore;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.reader.ChapterLoader;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.WebPathActivity;
import com.nornenix.ebook.app.ui.activity.WelComeActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.widget.TipDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import bookserver.BookServer;

/** The splash screen's permission flow, config load and first-run picker, on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    /**
     * Set by launch, and read by answer, waitForNextScreen and the test steps.
     */
    private WelComeActivity welcome;
    /**
     * Written by the polling Callable so waitForNextScreen can return the intent it found.
     */
    private Intent started;

    @Before
    public void setUp() {
        BookServer.start();
        BookServer.reset();
        // Clears any book the ChapterLoader singleton holds before each test.
        ChapterLoader.getInstance().setCollectBook(null);
        // Marks the gender as already chosen, so the picker is skipped. Only
        // firstRunShowsTheGenderPicker clears it.
        SpHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
    }

    private void launch(Intent intent) {
        welcome = Robolectric.buildActivity(WelComeActivity.class, intent).setup().get();
    }

    /**
     * The results array starts as zeros, the value of PERMISSION_GRANTED. When allow is true the
     * permissions are also granted on the shadow application, so later permission checks agree.
     * When allow is false every result is set to -1, the value of PERMISSION_DENIED. The request
     * is returned so a test can grant the same permissions later.
     */
    private ShadowActivity.PermissionsRequest answer(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertNotNull("the splash screen asks for permissions", request);
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The system's permission screen was recorded as started; the app's own screens come next.
        while (shadowOf(welcome).getNextStartedActivity() != null) {
        }
        return request;
    }

    private Intent waitForNextScreen() throws Exception {
        UiWait.until("the next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll pops one intent, so the intent returned is removed and the next call
                // sees the one after it.
                started = shadowOf(welcome).getNextStartedActivity();
                return started != null;
            }
        });
        return started;
    }

    @Test
    public void startPathReachesMainScreenWithTabsAndServerConfig() throws Exception {
        launch(new Intent());
        answer(true);
        Intent next = waitForNextScreen();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The discover tab's address came with the config from the server stand-in.
        assertEquals(BookServer.BASE + "web/discover", ShareHelper.getInstance().getDefaultUrl());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.activity_main_navigation);
        // The main screen has four bottom tabs and opens on home.
        assertEquals(4, navigation.getMenu().size());
        assertEquals(R.id.menu_main_tab_home, navigation.getSelectedItemId());
        assertNotNull(main.findViewById(R.id.shelf_rv_list));
    }

    @Test
    public void pastTheAdFreeDaysTheServedSplashAdIsTriedAndItsNoAdLeadsOn() throws Exception {
        // The install date is set 20 days back: 20 × 86,400,000 ms = 1,728,000,000 ms before now.
        SpHelper.getInstance().putString("SP_INSTALL_APP_DATE_KEY_TWO", String.valueOf(System.currentTimeMillis() - 20 * 86400000L));
        launch(new Intent());
        answer(true);
        assertEquals(MainActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        // The config's "open" slot was read with ads on; the SDK stand-in answered "no ad".
        assertTrue(AdConfig.getInstance().isAdEnabled());
        assertNotNull(AdConfig.getInstance().getOpen());
    }

    @Test
    public void firstRunShowsTheGenderPicker() throws Exception {
        SpHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY", false);
        // The shelf is set to male first, so the false read after the click shows the click
        // changed it.
        BookShelfManager.getInstance().setMale(true);
        launch(new Intent());
        answer(true);
        UiWait.until("the gender picker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View start = welcome.findViewById(R.id.view_start_read_bt);
                return start != null && start.isShown();
            }
        });
        // The picker waits for the user: no screen opens on its own.
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        welcome.findViewById(R.id.cb_choose_women_layout).performClick();
        assertTrue(welcome.findViewById(R.id.cb_choose_women_title).isSelected());
        welcome.findViewById(R.id.view_start_read_bt).performClick();
        assertFalse(BookShelfManager.getInstance().isMale());
        assertEquals(MainActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionShowsTheSettingsDialog() throws Exception {
        launch(new Intent());
        answer(false);
        TipDialog dialog = (TipDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(welcome.getString(R.string.permissions_apply_title),
                ((TextView) dialog.findViewById(R.id.tip_dialog_title)).getText().toString());
        dialog.findViewById(R.id.tip_dialog_confirm_bt).performClick();
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app, through a "package:" data URI.
        assertEquals("package:" + welcome.getPackageName(), settings.getDataString());

        // Refused again in the settings, then the user gives up: the app closes without the main screen.
        answer(false);
        ((TipDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tip_dialog_cancel_bt).performClick();
        // Cancelling the second dialog finishes the splash screen, and no further screen is
        // started.
        assertTrue(welcome.isFinishing());
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void permissionsAllowedInTheSettingsResumeTheStart() throws Exception {
        launch(new Intent());
        ShadowActivity.PermissionsRequest request = answer(false);
        ((TipDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tip_dialog_confirm_bt).performClick();
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        // The user allows them in the system settings and comes back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Returning from the settings screen with result code 0 starts the flow again.
        shadowOf(welcome).receiveResult(settings, 0, null);
        assertEquals(MainActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
    }

    @Test
    public void txtFileOpenedByIntentOpensInTheReaderAfterTheMainScreen() throws Exception {
        // Writes a short UTF-8 text file into the cache directory for the VIEW intent to point at.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "story.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("第一章 开始\n很久以前。\n".getBytes("UTF-8"));
        out.close();
        // Another app's "open with": the manifest hands a text file to the launcher screen.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        assertEquals(WelComeActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        launch(view);
        answer(true);
        // Started screens come back newest first: the reader, opened after the main screen.
        Intent reader = waitForNextScreen();
        assertEquals(BookReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        CollectBook book = (CollectBook) reader.getSerializableExtra("collectBook");
        // The book's icon field holds the file's absolute path, and its file type counts as a
        // local book.
        assertEquals(file.getAbsolutePath(), book.getIcon());
        assertTrue(book.isLocalBook(book.getFileType()));
    }

    @Test
    public void aConfigLaterThanTenSecondsGivesWayToTheCachedCopy() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The cached config's discover address is web/discover. applyConfig then sets web/none, so
        // the address read at the end shows whether the cached copy was applied.
        CacheStore.saveCache(ApiUrls.getConfigUrl(), "{\"data\":{\"discover\":{\"default\":\"" + BookServer.BASE
                + "web/discover\",\"selfpage\":\"no\"}}}", "", null);
        ShareHelper.getInstance().applyConfig(pkg, new JSONObject("{\"default\":\"" + BookServer.BASE + "web/none\"}"));
        // The fetch waits behind busy background threads, as it would for a server that answers late.
        final CountDownLatch late = new CountDownLatch(1);
        // Four tasks wait on the latch on the background executor. The config fetch queued after
        // them cannot run until the latch is released.
        for (int i = 0; i < 4; i++) {
            AppExecutors.backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        late.await();
                    } catch (InterruptedException e) {
                    }
                }
            });
        }
        try {
            launch(new Intent());
            answer(true);
            // 9900 ms of main-looper time passes with no screen started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
            assertNull(shadowOf(welcome).getNextStartedActivity());
            // Another 100 ms reaches 10,000 ms. The wait gives up on the fetch, and the flow goes
            // on with the cached config.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(MainActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
            assertEquals(BookServer.BASE + "web/discover", ShareHelper.getInstance().getDefaultUrl());
        } finally {
            // Releasing the latch frees the blocked tasks even when an assertion fails, so
            // background work in later tests is not stuck behind them.
            late.countDown();
        }
    }

    @Test
    public void aWebPathInTheConfigOpensThatPageInsteadOfTheMainScreen() throws Exception {
        String page = BookServer.BASE + "web/discover";
        // The config's channel entry names this app's package with a webpath to the discover page.
        String app = "{\"data\":{\"channel\":[{\"to\":\"\",\"applist\":[{\"mktpgk\":\""
                + RuntimeEnvironment.getApplication().getPackageName() + "\",\"webpath\":\"";
        AdConfig.getInstance().parseConfig(new JSONObject(app + page + "\"}]}]}}"));
        try {
            launch(new Intent());
            answer(true);
            Intent next = waitForNextScreen();
            assertEquals(WebPathActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(page, next.getStringExtra("WEBVIEW_URL_KEY"));
            assertTrue(welcome.isFinishing());
            assertNull(shadowOf(welcome).getNextStartedActivity());
        } finally {
            // Parsing the entry again with an empty webpath undoes the change, so later tests go
            // on to the main screen.
            AdConfig.getInstance().parseConfig(new JSONObject(app + "\"}]}]}}"));
        }
    }
}
