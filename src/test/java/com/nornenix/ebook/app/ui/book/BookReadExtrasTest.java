/*
 * Drives the reader through its secondary features against the local book server: auto read in
 * both of its types, read aloud gated by the listen permission and audio focus, caching the whole
 * book, changing the source, the chapter report and share, the add-to-shelf prompt on back, the
 * end-of-book screen, the more-settings switches and the battery strip. Every test opens book 101
 * through ReaderTestSupport after startServer has reset the server and fixed the text size at 30.
 * Menu buttons are pressed in one of two ways. click waits out the menu's double-click guard and
 * then idles the main looper. Elsewhere a bare sleep is followed by performClick, where idling
 * would let a running timer or speech move on. Results are read from private reader fields through
 * ReaderTestSupport.field and from the toasts and dialogs that Robolectric records.
 */
package com.nornenix.ebook.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.bean.UserPermissions;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.reader.BookNavigator;
import com.nornenix.ebook.app.reader.ScreenMetrics;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.ChangeSourceActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.widget.TipDialog;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import bookserver.BookServer;

/** The reader's extras, the end-of-book screen and the more-settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReadExtrasTest {

    @Before
    public void startServer() {
        // Each test starts with reset server data and the same page size, so chapter ids and page
        // numbers such as 101004 or page 2 stay the same.
        BookServer.start();
        BookServer.reset();
        BookShelfManager.getInstance().setTextSize(30);
    }

    private static BookReadActivity openLantern() throws Exception {
        return ReaderTestSupport.open(ReaderTestSupport.bookIntent("101", "The Lantern Keeper")).get();
    }

    /** Clicks a control, past the reader menu's double-click guard. */
    private static void click(View view) {
        // The 450 ms must pass before every press. Without it a second press soon after the last
        // one is dropped by the guard.
        SystemClock.sleep(450);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForDialog(final String text) throws Exception {
        // Polls until the latest dialog is showing and its tip_dialog_message contains the text. A
        // dialog without that view counts as not yet shown, not as a failure.
        UiWait.until("a dialog saying " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) {
                    return false;
                }
                TextView message = (TextView) dialog.findViewById(R.id.tip_dialog_message);
                return message != null && message.getText().toString().contains(text);
            }
        });
    }

    @Test
    public void autoReadStartsAndStops() throws Exception {
        // Page type 1 is what the end of the test expects back after auto read in the slide mode
        // has stopped.
        BookShelfManager.getInstance().setPageType(1);
        BookReadActivity activity = openLantern();
        // No looper idling while it runs: the scroll timer would end each pass at once here.
        SystemClock.sleep(450);
        activity.findViewById(R.id.book_read_menu_auto_read_bt).performClick();
        assertTrue((Boolean) ReaderTestSupport.field(activity, "autoReading"));
        View scroll = (View) ReaderTestSupport.field(activity, "scrollPaintView");
        assertEquals(View.VISIBLE, scroll.getVisibility());
        // While auto read runs the window keeps the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        SystemClock.sleep(450);
        activity.findViewById(R.id.book_read_menu_auto_read_exit).performClick();
        assertFalse((Boolean) ReaderTestSupport.field(activity, "autoReading"));
        assertEquals(View.GONE, scroll.getVisibility());
        assertEquals(activity.getString(R.string.book_auto_read_is_exit_txt), ShadowToast.getTextOfLatestToast());

        // The next type turns pages in the slide mode while it runs; stopping gives the long page back.
        click(activity.findViewById(R.id.read_menu_auto_type_bt));
        SystemClock.sleep(450);
        activity.findViewById(R.id.book_read_menu_auto_read_bt).performClick();
        RecyclerViewPager pager = (RecyclerViewPager) activity.findViewById(R.id.book_read_listview);
        // While running, the pager takes the horizontal scroll type. On exit it goes back to
        // vertical, and the stored page type is still 1.
        assertEquals(RecyclerViewPager.ScrollType.horizontal, pager.getViewPagerType());
        SystemClock.sleep(450);
        activity.findViewById(R.id.book_read_menu_auto_read_exit).performClick();
        assertEquals(RecyclerViewPager.ScrollType.vertical, pager.getViewPagerType());
        assertEquals(1, BookShelfManager.getInstance().getPageType());
    }

    @Test
    public void autoReadTurningPagesGoesOnFromChapterToChapter() throws Exception {
        // Auto read type 1 turns whole pages, unlike the scrolling type in the test above.
        BookShelfManager.getInstance().setAutoReadType(1);
        final BookReadActivity activity = openLantern();
        final RecyclerView pager = (RecyclerView) activity.findViewById(R.id.book_read_listview);
        // Starting only once the last adapter item belongs to 101002 means the run has a loaded
        // next chapter to cross into.
        UiWait.until("the next chapter preloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int last = pager.getAdapter().getItemCount() - 1;
                return "101002".equals(ReaderTestSupport.factory(activity).getChapterAt(last).getChapterId());
            }
        });
        SystemClock.sleep(450);
        activity.findViewById(R.id.book_read_menu_auto_read_bt).performClick();
        // Each scroll pass ends at once here: auto read runs through the book and stops at its end.
        UiWait.until("auto read to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first toast ends the wait. It has to be the last-page stop message, shown
                // with the reader in 101004.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.book_auto_read_stop_last_page_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("101004", ReaderTestSupport.page(activity).getChapterId());
    }

    /** The audio focus changes as a phone call would change it. */
    private static void audioFocus(BookReadActivity activity, int change) {
        // Calls the listener of the reader's most recent focus request directly, so the reader
        // must have asked for audio focus before this runs.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    @Test
    public void readAloudNeedsTheListenPrivilegeThenReadsPageAfterPage() throws Exception {
        BookReadActivity activity = openLantern();
        // With no user signed in, the read-aloud button sends the reader to the login screen and
        // speech does not start.
        click(activity.findViewById(R.id.book_read_menu_read_aloud_bt));
        assertEquals(LoginActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
        assertFalse((Boolean) ReaderTestSupport.field(activity, "isSpeaking"));

        // The saved permissions and the signed-in user share the login name "reader", and listen
        // is granted.
        UserPermissions permissions = new UserPermissions();
        permissions.setLoginName("reader");
        permissions.setListen(true);
        permissions.save();
        UserManager.getInstance().updateUser(new Gson().fromJson("{\"userId\":\"1001\",\"loginName\":\"reader\"}", User.class));
        final BookReadActivity reader = activity;
        // Started and left by the exit button before the speech stand-in's first page is done.
        SystemClock.sleep(450);
        // Pressed without idling, so speech has not finished a page when the focus loss and exit
        // arrive.
        activity.findViewById(R.id.book_read_menu_read_aloud_bt).performClick();
        assertTrue((Boolean) ReaderTestSupport.field(activity, "isSpeaking"));
        audioFocus(activity, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        click(activity.findViewById(R.id.book_read_menu_readaloud_logout));
        assertFalse((Boolean) ReaderTestSupport.field(activity, "isSpeaking"));
        assertEquals(activity.getString(R.string.book_voice_is_exit_txt), ShadowToast.getTextOfLatestToast());
        // Started again after that call, a new call pauses it again.
        SystemClock.sleep(450);
        activity.findViewById(R.id.book_read_menu_read_aloud_bt).performClick();
        // A transient loss pauses speech rather than ending it: isSpeaking stays true and the
        // reader stays on page 1.
        audioFocus(activity, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) ReaderTestSupport.field(activity, "isSpeaking"));
        assertEquals(1, ReaderTestSupport.page(activity).getReadPage());
        click(activity.findViewById(R.id.book_read_menu_readaloud_logout));
        // This start is idled by click, so speech runs on unchecked from here.
        click(activity.findViewById(R.id.book_read_menu_read_aloud_bt));
        // The speech stand-in finishes each page at once: the reader turns page after page to the
        // end of the book, where reading aloud stops.
        UiWait.until("the book read aloud to its end", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "101004".equals(ReaderTestSupport.page(reader).getChapterId())
                        && !(Boolean) ReaderTestSupport.field(reader, "isSpeaking");
            }
        });
        // isLastPage(true) confirms that reading aloud stopped on the book's final page and not
        // partway through.
        assertTrue(reader.isLastPage(true));
    }

    @Test
    public void downloadsTheWholeBookIntoTheChapterStore() throws Exception {
        BookReadActivity activity = openLantern();
        // The cache button opens a dialog. Its "all" option fetches every chapter.
        click(activity.findViewById(R.id.book_read_menu_cache_bt));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.pop_book_cache_all_txt));
        UiWait.until("the book's chapters on disk", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first and last chapter files are checked, on the assumption that the
                // chapters in between were written along the way.
                return ChapterContentStore.hasChapterFile("101", "101001") && ChapterContentStore.hasChapterFile("101", "101004");
            }
        });
        // Caching the book also puts it on the shelf.
        assertNotNull(new ShelfSelectionStore().getCollectBook("101"));
    }

    @Test
    public void changingTheSourceReloadsTheChapter() throws Exception {
        BookReadActivity activity = openLantern();
        // Moves to page 2 first, so the reset to page 1 after the source change is visible.
        ReaderTestSupport.factory(activity).nextPage();
        assertEquals(2, ReaderTestSupport.page(activity).getReadPage());
        click(activity.findViewById(R.id.read_menu_chang_source));
        // The source screen starts after a delay, so 300 ms of looper time pass before reading the
        // next started intent.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        Intent intent = UiWait.nextStarted();
        assertEquals(ChangeSourceActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the current chapter, 101001, and not the page or the book.
        assertEquals("101001", ((com.nornenix.ebook.app.bean.ChapterBean) intent.getSerializableExtra("chapterBean")).getOid());

        final ChangeSourceActivity sources = Robolectric.buildActivity(ChangeSourceActivity.class, intent).setup().get();
        final ListView list = (ListView) sources.findViewById(R.id.change_source_listview);
        UiWait.until("the sources", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        // Picks the second of the two sources. The source screen closes, and the reader reloads
        // the same chapter from its first page.
        list.performItemClick(null, 1, 1);
        assertTrue(sources.isFinishing());
        ReaderTestSupport.waitForChapter(activity, "101001");
        assertEquals(1, ReaderTestSupport.page(activity).getReadPage());
        // The mirror's text, for this chapter and the next
        assertTrue(ReaderTestSupport.page(activity).getContent().contains("Mirror"));
        ReaderTestSupport.factory(activity).nextChapter();
        ReaderTestSupport.waitForChapter(activity, "101002");
        assertTrue(ReaderTestSupport.page(activity).getContent().contains("Mirror"));
    }

    @Test
    public void reportsAChapterOnceAndSharesTheBook() throws Exception {
        BookReadActivity activity = openLantern();
        // A report a moment ago: this one is refused, and the chapter can be reported once the wait is over.
        Field last = BookNavigator.class.getDeclaredField("lastReportTime");
        last.setAccessible(true);
        last.set(null, System.currentTimeMillis());
        click(activity.findViewById(R.id.read_menu_report_failed));
        // The refusal uses a custom toast view, so its text is read from view_toast_info_txt and
        // not from the toast's plain text.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.view_toast_info_txt);
        assertEquals(activity.getString(R.string.tips_couple_back_txt), toast.getText().toString());
        last.set(null, 0L);
        click(activity.findViewById(R.id.read_menu_report_failed));
        waitForDialog("Thank you");
        // A second report of a chapter already accepted gives a different toast, and no dialog.
        click(activity.findViewById(R.id.read_menu_report_failed));
        assertEquals(activity.getString(R.string.book_chapter_faild_back_in_txt), ShadowToast.getTextOfLatestToast());

        click(activity.findViewById(R.id.view_readmenu_popview_share));
        waitForDialog("The Lantern Keeper");
    }

    @Test
    public void leavingABookOffTheShelfOffersToAddIt() throws Exception {
        BookReadActivity activity = openLantern();
        // Back on a book that is not on the shelf does not finish at once. It asks first, and
        // confirming both adds the book and finishes the reader.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForDialog(activity.getString(R.string.txt_is_add_bookshlef_txt));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_confirm_bt));
        assertNotNull(new ShelfSelectionStore().getCollectBook("101"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readingPastTheLastPageOpensTheEndScreenWithTheServersBooks() throws Exception {
        // The reader opens straight at the last chapter, 101004, so only its own pages have to be
        // stepped through.
        Intent open = ReaderTestSupport.bookIntent("101", "The Lantern Keeper")
                .putExtra("type", "detail_new_chapter").putExtra("readChapterId", "101004");
        BookReadActivity activity = ReaderTestSupport.open(open).get();
        PageFactory factory = ReaderTestSupport.factory(activity);
        int pages = ReaderTestSupport.page(activity).getAllPage();
        // Starting from page 1, pages − 1 turns reach the last page: with 5 pages, 4 nextPage
        // calls end on page 5.
        for (int i = 1; i < pages; i++) {
            factory.nextPage();
        }
        assertTrue(activity.isLastPage(true));
        // One more turn past the last page starts the end screen instead of a new page.
        factory.nextPage();
        Intent end = UiWait.nextStarted();
        assertEquals(BookReadEndActivity.class.getName(), end.getComponent().getClassName());

        BookReadEndActivity endScreen = Robolectric.buildActivity(BookReadEndActivity.class, end).setup().get();
        final RecyclerView grid = (RecyclerView) endScreen.findViewById(R.id.bookreadend_recyclerview);
        final TextView listName = (TextView) endScreen.findViewById(R.id.item_book_city_blist_name);
        UiWait.until("the end screen's books", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the grid and the list name come from the server, so the wait lasts until
                // both have arrived.
                return UiWait.count(grid) > 0 && listName.getText().length() > 0;
            }
        });
        // The grid shows at most nine books.
        assertTrue(UiWait.count(grid) <= 9);
        click(endScreen.findViewById(R.id.read_end_recomment));
        assertEquals(RankListWeekActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
        // Added on top of click's own 450 ms before the second button is pressed.
        SystemClock.sleep(600);
        click(endScreen.findViewById(R.id.book_readend_to_bookcity_bt));
        // The book-city button starts a screen with type 1002 and closes the end screen.
        assertEquals(1002, UiWait.nextStarted().getIntExtra("type", 0));
        assertTrue(endScreen.isFinishing());
    }

    @Test
    public void moreSettingsSwitchesChangeTheReader() throws Exception {
        ActivityController<BookReadActivity> controller = ReaderTestSupport.open(ReaderTestSupport.bookIntent("101", "The Lantern Keeper"));
        BookReadActivity activity = controller.get();
        // The settings screen is built apart from the reader. Its switches act on the open reader
        // through shared settings.
        BookMoreSetActivity settings = Robolectric.buildActivity(BookMoreSetActivity.class).setup().get();

        click(settings.findViewById(R.id.cb_volume_flip_page));
        // After this toggle the reader no longer consumes volume-down: onKeyDown returns false and
        // the page stays at 1.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(1, ReaderTestSupport.page(activity).getReadPage());

        click(settings.findViewById(R.id.cb_fullscreen_click_next));
        View pager = activity.findViewById(R.id.book_read_listview);
        long time = SystemClock.uptimeMillis();
        // A tap at (5, 200), near the left edge, goes forward to page 2 once this switch is
        // toggled.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 200, 0));
        assertEquals(2, ReaderTestSupport.page(activity).getReadPage());

        View decor = activity.getWindow().getDecorView();
        // Two toggles check both directions. Each time the toast and the hide-navigation flag of
        // the decor view must match ScreenMetrics.immersionRead.
        for (int i = 0; i < 2; i++) {
            click(settings.findViewById(R.id.cb_immersion_read));
            assertEquals(activity.getString(ScreenMetrics.immersionRead ? R.string.reader_immersion_on_txt
                    : R.string.reader_immersion_off_txt), ShadowToast.getTextOfLatestToast());
            assertEquals(ScreenMetrics.immersionRead, (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        }

        click(settings.findViewById(R.id.cb_fullscreen_mode));
        assertTrue((Boolean) ReaderTestSupport.field(activity, "isFullScreen"));

        // 3 minutes, counted from the last touch
        click(settings.findViewById(R.id.activity_screen_close_mode_one));
        // The focus change in both directions lets the reader apply the chosen screen-off mode.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        // Trace: 2 minutes, then a touch, then 2 more keeps the screen on, since only 2 minutes
        // have passed since the touch. Another 2, making 4 since the touch, passes the 3-minute
        // limit and clears the flag. So the count restarts at each touch.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        tap(activity);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertTrue(screenKeptOn(activity));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertFalse(screenKeptOn(activity));
        // "Always", chosen while a 3-minute count runs
        tap(activity);
        click(settings.findViewById(R.id.activity_screen_close_mode_keep));
        assertTrue(settings.findViewById(R.id.activity_screen_close_mode_keep).isSelected());
        controller.windowFocusChanged(false).windowFocusChanged(true);
        // With "always" chosen, 5 minutes without a touch still leave the flag set.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        assertTrue(screenKeptOn(activity));
    }

    private static boolean screenKeptOn(BookReadActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Sent through the activity's own dispatchTouchEvent rather than to a view, and not idled
     * afterwards, unlike the click helper.
     */
    private static void tap(BookReadActivity activity) {
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 200, 0));
    }

    @Test
    public void theLongPageStripShowsTheBatteryAndOnlyOneReaderStaysOpen() throws Exception {
        BookShelfManager.getInstance().setPageType(1);
        ActivityController<BookReadActivity> firstReader = ReaderTestSupport.open(ReaderTestSupport.bookIntent("101", "The Lantern Keeper"));
        BookReadActivity first = firstReader.get();
        // Level 42 out of a scale of 100 has to show as "42%" at the end of the long-page strip.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        TextView strip = (TextView) first.findViewById(R.id.book_read_slide_page_txt);
        assertTrue(strip.getText().toString(), strip.getText().toString().endsWith("42%"));

        // Opening a second reader makes the first one finish. The first is then destroyed, and the
        // new one has to stay open.
        BookReadActivity second = openLantern();
        assertTrue(first.isFinishing());
        firstReader.pause().stop().destroy();
        assertFalse(second.isFinishing());
    }
}
