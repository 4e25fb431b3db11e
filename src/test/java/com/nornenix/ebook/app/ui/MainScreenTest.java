/*
 * Checks MainActivity's own rules under Robolectric: the two-press exit, review mode, the discover
 * tab's dot, the night skin, the notice poster, the news and menu badges, the invite prompt and
 * when the popup ad is tried. setUp starts BookServer and applies a ShareHelper config whose
 * default page is the server's discover page marked as the app's own. It then clears the
 * discover-visited flag and builds and shows the screen in main, so every test starts with a
 * dotted discover tab. Badges are read through badged, which looks beside a tab's view for a
 * QBadgeView. Tests that change the shared AdConfig restore it in finally blocks.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.RegisterActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.widget.HaibaoTextDialog;
import com.nornenix.ebook.app.widget.TipDialog;

import org.json.JSONObject;
import org.litepal.LitePal;

import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;
import q.rorbin.badgeview.QBadgeView;
import skin.support.SkinCompatManager;

/** The main screen's rules: the double-Back exit, the discover badge, the night switch and the posters. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Built in setUp. The restart test assigns a new activity here so the helpers act on that
     * screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        BookServer.start();
        // selfpage "yes" marks the discover page as the app's own, which is what lets opening the
        // tab clear its dot; no pubver is given at this point.
        ShareHelper.getInstance().applyConfig(RuntimeEnvironment.getApplication().getPackageName(),
                new JSONObject("{\"default\":\"" + BookServer.BASE + "web/discover\",\"selfpage\":\"yes\"}"));
        BookShelfManager.getInstance().setDiscoverVisited(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        // The first Back only shows the exit toast and keeps the screen; the second one, straight
        // after, finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.main_exit_app_tips_tx), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void reviewModeShowsTheShelfAsCollectsAndBackLeavesItsEditMode() {
        // One shelf book is added so the shelf has a row to long-press.
        new ShelfSelectionStore().addBook(null, new Book(), false);
        // unpublished switches the main screen to review mode, with three tabs and the home tab
        // retitled. It is set back in finally because AdConfig is a shared singleton.
        AdConfig.getInstance().unpublished = true;
        try {
            MainActivity review = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            BottomNavigationView navigation = (BottomNavigationView) review.findViewById(R.id.activity_main_navigation);
            assertEquals(3, navigation.getMenu().size());
            assertEquals("收藏", navigation.getMenu().findItem(R.id.menu_main_tab_home).getTitle().toString());

            RecyclerView list = (RecyclerView) review.findViewById(R.id.shelf_rv_list);
            UiWait.count(list);
            // Measured and laid out by hand so getChildAt(0) returns a row.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            list.getChildAt(0).performLongClick();
            assertEquals(View.VISIBLE, review.findViewById(R.id.shelf_edit_layout).getVisibility());
            // In review mode, too, Back leaves edit mode first and keeps the screen open.
            review.onBackPressed();
            assertEquals(View.GONE, review.findViewById(R.id.shelf_edit_layout).getVisibility());
            assertFalse(review.isFinishing());
        } finally {
            AdConfig.getInstance().unpublished = false;
        }
    }

    @Test
    public void discoverTabsDotGoesWhenOpenedAndANewPageBringsItBackOnce() throws Exception {
        assertTrue(badged(R.id.menu_main_tab_discover));
        BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.activity_main_navigation);
        navigation.setSelectedItemId(R.id.menu_main_tab_discover);
        // Opening the tab clears the dot and stores that the discover page was visited.
        assertFalse(badged(R.id.menu_main_tab_discover));
        assertTrue(BookShelfManager.getInstance().isDiscoverVisited());

        // pubver 2 marks a newer page. It is applied twice, and only the first application brings
        // the dot back, which the loop checks with i == 0.
        JSONObject newer = new JSONObject("{\"default\":\"" + BookServer.BASE + "web/discover\",\"selfpage\":\"yes\",\"pubver\":2}");
        for (int i = 0; i < 2; i++) {
            navigation.setSelectedItemId(R.id.menu_main_tab_home);
            ShareHelper.getInstance().applyConfig(RuntimeEnvironment.getApplication().getPackageName(), newer);
            // Idling runs what the config posted before the badge is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("only the first config of a page brings the dot back", i == 0, badged(R.id.menu_main_tab_discover));
            navigation.setSelectedItemId(R.id.menu_main_tab_discover);
            assertFalse(badged(R.id.menu_main_tab_discover));
        }
        // A page that is not the app's own keeps its dot when the tab is opened.
        navigation.setSelectedItemId(R.id.menu_main_tab_home);
        // A page with selfpage "no" and the new pubver 3 brings the dot back, and opening the tab
        // leaves it visible.
        ShareHelper.getInstance().applyConfig(RuntimeEnvironment.getApplication().getPackageName(),
                new JSONObject("{\"default\":\"" + BookServer.BASE + "web/discover\",\"selfpage\":\"no\",\"pubver\":3}"));
        shadowOf(Looper.getMainLooper()).idle();
        navigation.setSelectedItemId(R.id.menu_main_tab_discover);
        assertTrue(badged(R.id.menu_main_tab_discover));
    }

    /** The background and text colours of a view, as resources of the app. */
    private static void assertColors(View view, int background, int text) {
        // The background must be a ColorDrawable or the cast fails; both colours are resolved with
        // the view's own context.
        assertEquals(ContextCompat.getColor(view.getContext(), background), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(ContextCompat.getColor(view.getContext(), text), ((TextView) view).getCurrentTextColor());
    }

    /**
     * Selects the info tab first, since the night entry is looked up after that, and idles after
     * each step so the tab and the click's effects are in place.
     */
    private void tapNightEntry() {
        navigation().setSelectedItemId(R.id.menu_main_tab_info);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.function_navigation_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BottomNavigationView navigation() {
        return (BottomNavigationView) main.findViewById(R.id.activity_main_navigation);
    }

    /** Night mode gives the main screen's tabs their _night colours, day mode the plain ones again. */
    @Test
    public void nightEntryOfTheMeTabSwitchesTheSkinBothWays() {
        // Skin style 1 is stored and night mode is off, so the first tap must turn night mode on
        // and set the skin named "night".
        SpHelper.getInstance().putInt("APP_SKIN_STYLE_KEY", 1);
        BookShelfManager.getInstance().setNightMode(false);
        tapNightEntry();
        assertTrue(BookShelfManager.getInstance().isNightMode());
        assertEquals("night", SkinCompatManager.getInstance().getCurSkinName());
        assertColors(main.findViewById(R.id.function_navigation_mode), R.color.shelf_bg_color_night, R.color.color_333333_night);
        TextView shelfEmpty = (TextView) main.findViewById(R.id.shelf_empty_txt);
        assertEquals(ContextCompat.getColor(main, R.color.color_999999_night), shelfEmpty.getCurrentTextColor());

        // A second tap counts after the entry's double-tap guard of one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second tap switches back to day mode.
        main.findViewById(R.id.function_navigation_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BookShelfManager.getInstance().isNightMode());
        // Day mode has an empty skin name, and the tab colours return to the plain resources.
        assertEquals("", SkinCompatManager.getInstance().getCurSkinName());
        assertColors(main.findViewById(R.id.function_navigation_mode), R.color.shelf_bg_color, R.color.color_333333);
        assertEquals(ContextCompat.getColor(main, R.color.color_999999), shelfEmpty.getCurrentTextColor());
    }

    /** After a restart the app starts in the night mode that was on. */
    @Test
    public void nightModeIsBackAfterARestart() {
        BookShelfManager.getInstance().setNightMode(false);
        tapNightEntry();
        // Calling the application's onCreate again and building a new activity acts as a restart,
        // and the night skin must come back from what was stored.
        RuntimeEnvironment.getApplication().onCreate();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        navigation().setSelectedItemId(R.id.menu_main_tab_info);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("night", SkinCompatManager.getInstance().getCurSkinName());
        assertColors(main.findViewById(R.id.function_navigation_mode), R.color.shelf_bg_color_night, R.color.color_333333_night);
    }

    @Test
    public void posterSkipsNoticesAlreadySeenUnlessPinned() throws Exception {
        // Notice 1 is marked seen and 2 unseen. Of the three notices, the poster shows 3 because
        // it is pinned and 2 because it is fresh, and it skips 1.
        SpHelper.getInstance().putBoolean("CONFIG_MESSAGE_1", true);
        SpHelper.getInstance().putBoolean("CONFIG_MESSAGE_2", false);
        JSONObject poster = new JSONObject("{\"closetxt\":\"Close\",\"nextlab\":\"Next\",\"confirmlab\":\"OK\",\"infos\":["
                + "{\"id\":\"1\",\"istop\":\"no\",\"title\":\"Seen\"},"
                + "{\"id\":\"3\",\"istop\":\"yes\",\"title\":\"Pinned\"},"
                + "{\"id\":\"2\",\"istop\":\"no\",\"title\":\"Fresh\"}]}");
        main.showHomeNotice(poster, null);
        shadowOf(Looper.getMainLooper()).idle();
        HaibaoTextDialog dialog = (HaibaoTextDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pinned", ((TextView) dialog.findViewById(R.id.haibao_title_txt)).getText().toString());
        // Next moves to the second and last notice, whose button reads the confirm label "OK"
        // instead of "Next".
        dialog.findViewById(R.id.haibao_next_bt).performClick();
        assertEquals("Fresh", ((TextView) dialog.findViewById(R.id.haibao_title_txt)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.haibao_next_bt)).getText().toString());
        // What was shown is not shown again.
        assertTrue(SpHelper.getInstance().getBoolean("CONFIG_MESSAGE_2", false));
    }

    /**
     * Looks through the parent of the tab's view for a QBadgeView and reports whether it is
     * visible. A tab with no badge view counts as not badged.
     */
    private boolean badged(int tabId) {
        ViewGroup frame = (ViewGroup) main.findViewById(tabId).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof QBadgeView) {
                return frame.getChildAt(i).getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    @Test
    public void unreadNewsAndANewMenuVersionBadgeTheirTabsUntilSeen() throws Exception {
        // With that flag false, one stored news row not marked deleted should badge the info tab,
        // and the homenavmenu entry at version 9 should badge the ranking tab.
        SpHelper.getInstance().putBoolean("SP_LOCK_TEQUAN_KEY", false);
        LitePal.deleteAll(News.class);
        News news = new News("n1", "Hello", "Text", "2024-01-01", "1");
        news.setDelete("false");
        news.save();
        AdConfig.getInstance().parseConfig(new JSONObject("{\"data\":{\"homenavmenu\":[{\"id\":\"rank\",\"ver\":\"9\"}]}}"));
        // Focus is given by hand, then both badges are awaited together.
        main.onWindowFocusChanged(true);
        UiWait.until("the news and menu badges", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badged(R.id.menu_main_tab_info) && badged(R.id.menu_main_tab_ranking);
            }
        });
        // Opening the Books tab stores the menus' versions.
        ((BottomNavigationView) main.findViewById(R.id.activity_main_navigation)).setSelectedItemId(R.id.menu_main_tab_ranking);
        UiWait.until("the menu badge to clear", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !badged(R.id.menu_main_tab_ranking);
            }
        });
    }

    @Test
    public void anInviteCodeOffersRegisteringOnce() {
        // Signed out and with an invite code stored, the first focus must show the register
        // prompt, and confirming it opens RegisterActivity.
        UserManager.getInstance().updateUser(null);
        SpHelper.getInstance().putString("SP_LIEBIAN_INVOCODE_KEY", "FRIEND7");
        main.onWindowFocusChanged(true);
        TipDialog dialog = (TipDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.authentication_code_register),
                ((TextView) dialog.findViewById(R.id.tip_dialog_message)).getText().toString());
        dialog.findViewById(R.id.tip_dialog_confirm_bt).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // ShadowDialog.reset forgets earlier dialogs, so the check on a second MainActivity sees
        // only what that screen shows, which must not be the prompt again.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup().get().onWindowFocusChanged(true);
        assertFalse(ShadowDialog.getLatestDialog() instanceof TipDialog);
    }

    @Test
    public void thePopupAdIsTriedThreeSecondsInAfterTheAdFreeDays() throws Exception {
        // Installed 20 days ago: past the 12 days without ads.
        SpHelper.getInstance().putString("SP_INSTALL_APP_DATE_KEY_TWO", String.valueOf(System.currentTimeMillis() - 20 * 86400000L));
        // 20 times 86400000 ms is 20 days, past the 12 ad-free days. The config turns ads on and
        // lists one popup ad with an interval of 60.
        AdConfig.getInstance().parseConfig(new JSONObject("{\"data\":{\"adswitch\":1,"
                + "\"swlpopup\":{\"Interval\":60,\"list\":[{\"adpt\":\"swl\",\"adid\":\"p1\"}]}}}"));
        try {
            main.onWindowFocusChanged(true);
            // At 2900 ms the interval key must still be unset. 100 ms more reaches three seconds,
            // from which point the key is awaited as the sign the ad was tried.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
            assertNull(SpHelper.getInstance().getString("SP_HOME_HAIBAO_AD_INTERBAL_KEY", null));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            UiWait.until("the popup ad's turn", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return SpHelper.getInstance().getString("SP_HOME_HAIBAO_AD_INTERBAL_KEY", null) != null;
                }
            });
        } finally {
            // Restores an empty ad config so the settings made here do not reach other tests.
            AdConfig.getInstance().parseConfig(new JSONObject("{\"data\":{}}"));
        }
    }
}
