package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.widget.HaibaoTextDialog;

import org.json.JSONObject;

import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;
import skin.support.SkinCompatManager;

/** Issue 3: the main screen's rules: the double-Back exit, the discover badge, the night switch and the posters. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        BookServer.start();
        ShareHelper.getInstance().applyConfig(RuntimeEnvironment.getApplication().getPackageName(),
                new JSONObject("{\"default\":\"" + BookServer.BASE + "web/discover\",\"selfpage\":\"no\"}"));
        BookShelfManager.getInstance().setDiscoverVisited(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.main_exit_app_tips_tx), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void reviewModeShowsTheShelfAsCollectsAndBackLeavesItsEditMode() {
        new ShelfSelectionStore().addBook(null, new Book(), false);
        AdConfig.getInstance().unpublished = true;
        try {
            MainActivity review = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            BottomNavigationView navigation = (BottomNavigationView) review.findViewById(R.id.activity_main_navigation);
            assertEquals(3, navigation.getMenu().size());
            assertEquals("收藏", navigation.getMenu().findItem(R.id.menu_main_tab_home).getTitle().toString());

            RecyclerView list = (RecyclerView) review.findViewById(R.id.shelf_rv_list);
            UiWait.count(list);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            list.getChildAt(0).performLongClick();
            assertEquals(View.VISIBLE, review.findViewById(R.id.shelf_edit_layout).getVisibility());
            review.onBackPressed();
            assertEquals(View.GONE, review.findViewById(R.id.shelf_edit_layout).getVisibility());
            assertFalse(review.isFinishing());
        } finally {
            AdConfig.getInstance().unpublished = false;
        }
    }

    @Test
    public void discoverTabIsMarkedVisitedWhenOpened() {
        assertFalse(BookShelfManager.getInstance().isDiscoverVisited());
        BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.activity_main_navigation);
        navigation.setSelectedItemId(R.id.menu_main_tab_discover);
        assertTrue(BookShelfManager.getInstance().isDiscoverVisited());
    }

    @Test
    public void nightEntryOfTheMeTabSwitchesTheSkinBothWays() {
        SpHelper.getInstance().putInt("APP_SKIN_STYLE_KEY", 1);
        BookShelfManager.getInstance().setNightMode(false);
        BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.activity_main_navigation);
        navigation.setSelectedItemId(R.id.menu_main_tab_info);
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.function_navigation_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BookShelfManager.getInstance().isNightMode());
        assertEquals("night", SkinCompatManager.getInstance().getCurSkinName());

        // A second tap counts after the entry's double-tap guard of one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.function_navigation_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BookShelfManager.getInstance().isNightMode());
        assertEquals("", SkinCompatManager.getInstance().getCurSkinName());
    }

    @Test
    public void posterSkipsNoticesAlreadySeenUnlessPinned() throws Exception {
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
        dialog.findViewById(R.id.haibao_next_bt).performClick();
        assertEquals("Fresh", ((TextView) dialog.findViewById(R.id.haibao_title_txt)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.haibao_next_bt)).getText().toString());
        // What was shown is not shown again.
        assertTrue(SpHelper.getInstance().getBoolean("CONFIG_MESSAGE_2", false));
    }
}
