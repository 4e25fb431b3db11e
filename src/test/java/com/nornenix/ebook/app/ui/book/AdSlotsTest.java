/*
 * Checks that every ad slot in the reader, list, search, shelf, book-list and detail screens makes
 * its requests when the served config turns ads on, and makes none when the switch is off, the
 * user is a VIP, or ad-free days are running. Each test loops over the four gate states in the
 * order ON, SWITCH_OFF, VIP, AD_FREE. In each pass it calls gate, opens a screen and checks the
 * request count with expect. A request is counted as AdScreensTest.noAds() plus the size of
 * NoAd.ASKED. asked() reads that total after the main looper settles and then clears ShadowLog and
 * NoAd.ASKED, so each check sees only what happened since the last drain. tearDown clears the user
 * and parses a config with adswitch 0, so whatever runs next starts with ads off.
 */
package com.nornenix.ebook.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdScreensTest;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.BookNavigator;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.MyFootprintActivity;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.ui.fragment.BookShelfFragment;
import com.nornenix.ebook.app.ui.fragment.CategoryFragment;
import com.nornenix.ebook.app.ui.fragment.ElementListFragment;
import com.xyz.mobads.sdk.NoAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import bookserver.BookServer;

/**
 * The reader's page and menu-top ads, the slots of the list, search and shelf screens, the book list's
 * ad row, the read-over preload and the jump-to-app popup ask their SDK stand-ins with the served config's ads
 * on, and none asks with the switch off, for a VIP user or during ad-free days.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdSlotsTest {
    /**
     * Loop bounds rely on these values: every test runs from ON to AD_FREE, and expect treats only
     * ON as the state that must ask. AD_FREE is last, so the ad-free day that gate adds for it is
     * never active during the other three states of the same loop.
     */
    private static final int ON = 0;
    private static final int SWITCH_OFF = 1;
    private static final int VIP = 2;
    private static final int AD_FREE = 3;

    @Before
    public void setUp() {
        // The server is reset before each test, and the text size is fixed, so the reader splits
        // chapters into the same pages every time.
        BookServer.start();
        BookServer.reset();
        BookShelfManager.getInstance().setTextSize(30);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails midway, so a VIP user or an ads-on config from the last
        // state never reaches the next test.
        UserManager.getInstance().updateUser(null);
        AdConfig.getInstance().parseConfig(new JSONObject("{\"data\":{\"adswitch\":0}}"));
    }

    /** The served config as the user of the state gets it: ads on, switch off, a VIP, or during ad-free days. */
    private static void gate(int state) throws Exception {
        // Every non-VIP state sets the user to null, so the VIP from an earlier pass does not stay
        // signed in.
        UserManager.getInstance().updateUser(state == VIP ? new Gson().fromJson("{\"userId\":\"7\",\"vip\":true}", User.class) : null);
        if (state == AD_FREE) {
            AdFreeManager.getInstance().addDays(1);
        }
        // The config is read from the HTTP cache under the config URL, and getJSONObject throws if
        // it has no "data" object. Only adswitch is changed: 0 for SWITCH_OFF and 1 otherwise, so
        // the VIP and AD_FREE states test their own gate with the switch on.
        JSONObject config = HttpCache.getJson(ApiUrls.getConfigUrl());
        config.getJSONObject("data").put("adswitch", state == SWITCH_OFF ? 0 : 1);
        AdConfig.getInstance().parseConfig(config);
        // Drains any requests set off by the new config, so they are not counted against the first
        // screen.
        asked();
    }

    /** Lets the stand-ins answer, then gives the "no ad" answers and swl asks since the last call, and clears them. */
    private static int asked() throws Exception {
        // Four rounds of idling the main looper and sleeping 50 ms give background work time to
        // post its results back. The final idle runs whatever arrived during the last sleep.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The count is read before both sources are cleared, so the next call starts from zero.
        int count = AdScreensTest.noAds() + NoAd.ASKED.size();
        ShadowLog.clear();
        NoAd.ASKED.clear();
        return count;
    }

    /** With ads on, waits for the given number of asks; otherwise checks that none comes. */
    private static void expect(int state, final int asks) throws Exception {
        // Only the ON state waits, polling until at least asks requests arrive; in the other
        // states a wait could only time out. asked() then has to return exactly asks, so extra
        // requests also fail. For example, expect(ON, 3) fails if a fourth request lands before
        // the drain.
        if (state == ON) {
            UiWait.until(asks + " asks", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return AdScreensTest.noAds() + NoAd.ASKED.size() >= asks;
                }
            });
        }
        assertEquals("state " + state, state == ON ? asks : 0, asked());
    }

    private static ActivityController<BookReadActivity> openReader() throws Exception {
        ActivityController<BookReadActivity> controller = ReaderTestSupport.open(ReaderTestSupport.bookIntent("101", "The Lantern Keeper"));
        // Requests made while the reader opens are drained here, so tests that use openReader
        // count only what they do afterwards.
        asked();
        return controller;
    }

    /** A tap in the middle of the view. */
    private static void tap(View view) {
        // A DOWN and an UP at the same point, 50 ms apart. For a view 1080 wide, x is 540. The
        // idle afterwards lets the click handlers run before the caller asserts.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void add(FragmentActivity host, Fragment fragment) {
        // commitNow adds the fragment synchronously into the content frame, so its views and their
        // ad requests start before expect runs.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @Test
    public void chaptersLastPageAndAnAdPageAskTheirSlots() throws Exception {
        for (int state = ON; state <= AD_FREE; state++) {
            gate(state);
            ActivityController<BookReadActivity> controller = openReader();
            PageFactory factory = ReaderTestSupport.factory(controller.get());
            // A chapter's last page: the text link (swl) or the last-page banner (gdt).
            factory.scrollToPosition(ReaderTestSupport.page(controller.get()).getAllPage() - 1);
            expect(state, 1);
            // Page 1 of a chapter whose previous chapter is still loading is an ad page: the insert slot (csj).
            BookShelfManager.getInstance().setChapterLoading("101001", true);
            factory.nextChapter();
            ReaderTestSupport.waitForChapter(controller.get(), "101002");
            expect(state, 1);
            BookShelfManager.getInstance().setChapterLoading("101001", false);
            // Each pass tears down its reader before the next state opens a new one.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theMenuShowsItsTopAdAndDismissesItWithItself() throws Exception {
        for (int state = ON; state <= AD_FREE; state++) {
            gate(state);
            ActivityController<BookReadActivity> controller = openReader();
            View pager = controller.get().findViewById(R.id.book_read_listview);
            tap(pager);
            BookReadMenuView menu = (BookReadMenuView) ReaderTestSupport.field(controller.get(), "menuView");
            assertTrue(menu.isMenuShowing());
            // The latest popup of the whole application is read. In later states it may still be
            // the popup from the ON pass, so only its showing state is compared. It must show only
            // when ads are on.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertEquals(state == ON, popup != null && popup.isShowing());
            expect(state, 1);
            // A second tap hides the menu, and the top ad popup has to go away with it.
            tap(pager);
            assertFalse(menu.isMenuShowing());
            assertFalse(popup != null && popup.isShowing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theReadOverVideoIsPreloadedOnlyWhileTheEndScreenMayShowIt() throws Exception {
        for (int state = ON; state <= AD_FREE; state++) {
            gate(state);
            // Opened without openReader, so the requests made while opening are counted here: all
            // three come from startup.
            ActivityController<BookReadActivity> controller = ReaderTestSupport.open(ReaderTestSupport.bookIntent("101", "The Lantern Keeper"));
            // The bottom banner (gdt) and the two read-over videos (csj, gdt).
            expect(state, 3);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theListSearchAndShelfScreensAskTheirSlots() throws Exception {
        for (int state = ON; state <= AD_FREE; state++) {
            gate(state);
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
            // The rankings by period: week (gdt), month (csj), total (ssp).
            for (String period : new String[]{"week", "month", "total"}) {
                BookNavigator.openRankListWeek(host, "Ranking", "man", period);
                // The activity started by BookNavigator is built from the host's next started
                // intent, so each period's screen really runs.
                Robolectric.buildActivity(RankListWeekActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible();
            }
            expect(state, 3);
            // The book-list pages new (gdt), hot (csj), collect (ssp), commend (swl), and the categories (gdt).
            for (String type : new String[]{"new", "hot", "collect", "commend"}) {
                add(host, ElementListFragment.newInstance(type));
            }
            add(host, new CategoryFragment());
            expect(state, 5);
            // The shelf: its native row (gdt), text link (swl) and banner (gdt).
            add(host, new BookShelfFragment());
            expect(state, 3);
            // Built straight from an explicit intent rather than through navigation.
            Robolectric.buildActivity(MyFootprintActivity.class, new Intent(host, MyFootprintActivity.class)).setup().visible();
            expect(state, 1);
            // Interior search: its rectangle (gdt) and native block (swl, the cache then a fetch); exterior: its rectangle (ssp).
            Robolectric.buildActivity(BookSearchActivity.class).setup().visible();
            expect(state, 4);
        }
    }

    @Test
    public void theBookListsAdRowAsksOnlyWhenTheListShowsIt() throws Exception {
        // One list element is reused in every state. Only the ad gate changes between passes.
        BookElement list = new BookElement();
        list.setListId("L1");
        list.setTitle("Night list");
        for (int state = ON; state <= AD_FREE; state++) {
            // After the first turn the row's slot stays parsed while the list leaves the row out.
            gate(state);
            BookListDetailActivity detail = Robolectric.buildActivity(BookListDetailActivity.class, new Intent().putExtra("bookElement", list))
                    .setup().visible().windowFocusChanged(true).get();
            final RecyclerView books = (RecyclerView) detail.findViewById(R.id.rv_list);
            // Waits for the server's books before laying out the list, so the native row has a
            // place among the items.
            UiWait.until("the list's books", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return UiWait.count(books) > 0;
                }
            });
            // The banner (csj) and the rectangle (ssp); the native row (gdt) once it is scrolled into view.
            UiWait.layout(books);
            expect(state, 3);
        }
    }

    @Test
    public void theDetailOffersTheJumpToAppOfAMatchingBook() throws Exception {
        for (int state = ON; state <= AD_FREE; state++) {
            gate(state);
            // This host is set up but not made visible. It only serves to start the detail
            // activity through BookDetailActivity.start.
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            BookDetailActivity.start(host, "101", "The Lantern Keeper");
            final BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, shadowOf(host).getNextStartedActivity())
                    .setup().visible().windowFocusChanged(true).get();
            // The author text is the sign that the detail has been filled from the server. The
            // popup check has no meaning before that.
            UiWait.until("the detail", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((TextView) detail.findViewById(R.id.activity_book_detail_author_txt)).getText().toString().contains("Mara Vell");
                }
            });
            if (state == ON) {
                UiWait.until("the jump-to-app popup", new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return NoAd.ASKED.contains("The Lantern Keeper");
                    }
                });
            }
            // In the states without ads there is nothing to wait for. The pause gives a late
            // request time to show up before asserting that none came, and gate clears NoAd.ASKED
            // at the start of every pass.
            Thread.sleep(200);
            assertEquals(state == ON, NoAd.ASKED.contains("The Lantern Keeper"));
        }
    }
}
