/*
 * Exercises SetActivity and the screens reached from it against BookServer. It covers clearing
 * book and other caches behind a confirmation dialog, checking for updates, choosing and reverting
 * a skin, the privileges list in FissionActivity, and the news list in MyNewsActivity. setUp
 * starts the server, logs out and empties the CollectBook, News and UserPermissions tables, so
 * counts and read marks come only from the current test.
 */
package com.nornenix.ebook.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.CacheStore;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.bean.UserPermissions;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.FissionActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MyNewsActivity;
import com.nornenix.ebook.app.ui.activity.SetActivity;
import com.nornenix.ebook.app.ui.activity.SkinActivity;
import com.nornenix.ebook.app.utils.BookCacheUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.widget.UpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import bookserver.BookServer;
import skin.support.SkinCompatManager;

/** Settings and its caches, skins, privileges, news. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        BookServer.start();
        UserManager.getInstance().logout(null);
        LitePal.deleteAll(CollectBook.class);
        LitePal.deleteAll(News.class);
        LitePal.deleteAll(UserPermissions.class);
    }

    private static void later() {
        // Advances the main looper by 1100 ms so a click that follows another within the same test
        // gets past a time-based repeated-click guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if no dialog has been shown yet. The confirm button is looked up by the
        // tip dialog's id, so the latest dialog must use that layout.
        assertNotNull(dialog);
        dialog.findViewById(R.id.tip_dialog_confirm_bt).performClick();
    }

    @Test
    public void clearingCachesIsConfirmedFirst() throws Exception {
        // A collected book b1 plus a 2048-byte chapter file under files/chapters/b1 make the disk
        // cache exactly 2048 bytes, which the screen must show as "2.00KB" (2048 / 1024 = 2).
        CollectBook book = new CollectBook();
        book.setCollectId("b1");
        book.setName("Cached");
        book.save();
        File chapter = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chapters/b1/c1.txt");
        chapter.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(chapter);
        out.write(new byte[2048]);
        out.close();
        // Two cache entries differ only in the fourth argument, "true" against null. The end of
        // the test shows that clearing other caches removes the first and keeps the second.
        CacheStore.saveCache("forced", "{}", null, "true");
        CacheStore.saveCache("kept", "{}", null, null);

        final SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        // The cache size is filled in asynchronously after setup, so its label is awaited.
        UiWait.until("the cache size", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2.00KB".equals(((TextView) set.findViewById(R.id.set_disk_cache_size_txt)).getText().toString());
            }
        });
        assertTrue(((TextView) set.findViewById(R.id.set_soft_version_txt)).getText().toString().startsWith("v"));
        // logged out: no logout entry
        assertEquals(View.GONE, set.findViewById(R.id.set_menu_loginout_layout).getVisibility());

        later();
        set.findViewById(R.id.clear_disk_cache_layout).performClick();
        // The chapter is still 2048 bytes after the tap, so nothing is deleted until the dialog is
        // confirmed.
        assertEquals(2048, BookCacheUtils.getCacheSize("b1"));
        confirmLatestDialog();
        // The file removal and the finish toast happen asynchronously after confirming, so both
        // are awaited together.
        UiWait.until("the chapters gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BookCacheUtils.getCacheSize("b1") == 0
                        && set.getString(R.string.tips_clear_finish_txt).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        later();
        // Toasts are reset so the wait below can only be satisfied by a toast from this second
        // clear, not by the finish toast left from the first.
        ShadowToast.reset();
        set.findViewById(R.id.clear_other_cache_layout).performClick();
        confirmLatestDialog();
        UiWait.until("the other caches cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertNull(CacheStore.getCache("forced"));
        CacheBean kept = CacheStore.getCache("kept");
        assertNotNull(kept);
    }

    @Test
    public void checkUpdateOffersTheServersNewerVersion() throws Exception {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        later();
        // The update check asks the server. It passes once an UpdateDialog is showing with a
        // message that starts with "Version 2".
        set.findViewById(R.id.set_checknew_layout).performClick();
        UiWait.until("the update dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.update_message_txt);
        assertTrue(message.getText().toString().startsWith("Version 2"));
    }

    private static int barColor(Activity screen, int barId) {
        // The bar's background must be a ColorDrawable, else the cast throws ClassCastException.
        return ((ColorDrawable) screen.findViewById(barId).getBackground()).getColor();
    }

    /** The chosen skin re-colours the open screens and the next ones; the default skin undoes it. */
    @Test
    public void aSkinIsChosenAndKept() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        set.findViewById(R.id.set_menu_skin_layout).performClick();
        SkinActivity skins = Robolectric.buildActivity(SkinActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) skins.findViewById(R.id.skin_recyclerview);
        // Row 2 must store style 2 under APP_SKIN_STYLE_KEY and load the skin named "blue". The
        // blue primary colour must then appear on the skin screen, on the SetActivity already
        // open, and on a SetActivity built afterwards.
        UiWait.click(list, 2);
        assertEquals(2, SpHelper.getInstance().getInt("APP_SKIN_STYLE_KEY", 1));
        assertEquals("blue", SkinCompatManager.getInstance().getCurSkinName());
        int blue = ContextCompat.getColor(set, R.color.colorPrimary_blue);
        assertEquals(blue, barColor(skins, R.id.skin_actionbar));
        assertEquals(blue, barColor(set, R.id.set_actionbar));
        assertEquals(blue, barColor(Robolectric.buildActivity(SetActivity.class).setup().get(), R.id.set_actionbar));
        later();
        // Row 1 brings back style 1 with a null or empty skin name, and the open settings bar must
        // return to the default colorPrimary.
        UiWait.click(list, 1);
        assertEquals(1, SpHelper.getInstance().getInt("APP_SKIN_STYLE_KEY", 1));
        assertTrue(SkinCompatManager.getInstance().getCurSkinName() == null
                || SkinCompatManager.getInstance().getCurSkinName().isEmpty());
        assertEquals(ContextCompat.getColor(set, R.color.colorPrimary), barColor(set, R.id.set_actionbar));
    }

    @Test
    public void privilegesShowTheirLocksAndAskForLogin() {
        FissionActivity fission = Robolectric.buildActivity(FissionActivity.class).setup().get();
        RecyclerView list = (RecyclerView) fission.findViewById(R.id.fission_recyclerview);
        // While logged out the list must have three rows, and tapping the first opens
        // LoginActivity instead of acting on the privilege.
        assertEquals(3, UiWait.count(list));
        UiWait.click(list, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(fission).getNextStartedActivity().getComponent().getClassName());

        // The user amy is logged in with only the listen permission saved. A new FissionActivity
        // is built so it reads that permission during setup.
        UserManager.getInstance().updateUser(new Gson().fromJson("{\"loginName\":\"amy\",\"name\":\"Amy\"}", User.class));
        UserPermissions permissions = new UserPermissions();
        permissions.setLoginName("amy");
        permissions.setListen(true);
        permissions.save();
        fission = Robolectric.buildActivity(FissionActivity.class).setup().get();
        list = (RecyclerView) fission.findViewById(R.id.fission_recyclerview);
        // Tapping the second row, whose permission is not granted, must leave its lock showing,
        // while the first row, granted by setListen(true), shows its open mark.
        UiWait.click(list, 1);
        View listen = list.findViewHolderForAdapterPosition(0).itemView;
        View cache = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, listen.findViewById(R.id.item_fission_open).getVisibility());
        assertEquals(View.VISIBLE, cache.findViewById(R.id.item_fission_lock).getVisibility());
    }

    @Test
    public void newsComeFromTheServerAndAreMarkedRead() throws Exception {
        final MyNewsActivity newsScreen = Robolectric.buildActivity(MyNewsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) newsScreen.findViewById(R.id.my_news_recyclerview);
        // News come from the server asynchronously, so rows are awaited. Their count must then
        // equal the stored News rows, so every shown item was saved locally.
        UiWait.until("the news", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UiWait.count(list) > 0;
            }
        });
        int count = UiWait.count(list);
        assertEquals(count, LitePal.findAll(News.class).size());
        // Tapping the first row must expand its description and mark exactly that one News row as
        // read, without closing the screen.
        UiWait.click(list, 0);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_news_desc_txt).getVisibility());
        int read = 0;
        for (News news : LitePal.findAll(News.class)) {
            read += news.isRead() ? 1 : 0;
        }
        assertEquals(1, read);
        assertFalse(newsScreen.isFinishing());
    }
}
