/*
 * Runs the app's screens against the config that BookServer serves, with the ad switch forced on
 * or off. It counts the "no ad" lines that their ad paths log under the ebook tag. open() clears
 * the log, builds a screen up to window focus, waits for the expected number of answers and checks
 * that the screen has not finished. A second test reaches by reflection into the detail screen's
 * native block to see when a refresh binds its ads. A third checks that with the switch off, or
 * for a VIP user, no screen logs an answer and the home popup's key is never written.
 */
package com.nornenix.ebook.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookReadEndActivity;
import com.nornenix.ebook.app.utils.SpHelper;
import com.xyz.mobads.sdk.bean.BqAdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** With the served config's ads on, each screen's ad paths ask their SDK stand-ins, get "no ad", and the screen goes on. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    @Before
    public void setUp() throws Exception {
        // The screens fetch their config and book data from BookServer, which is started and reset
        // before each test.
        BookServer.start();
        BookServer.reset();
        UserManager.getInstance().updateUser(null);
        served(1);
    }

    @After
    public void tearDown() throws Exception {
        UserManager.getInstance().updateUser(null);
        // Ads are switched off on the singleton, so later tests start without them.
        AdConfig.getInstance().parseConfig(new JSONObject("{\"data\":{\"adswitch\":0}}"));
    }

    /** The served config, as the splash screen applies it, with its ad switch set to the given value. */
    private static void served(int adswitch) throws Exception {
        // Fetches the config JSON through HttpCache and overrides only the switch, so every other
        // served slot stays as served.
        JSONObject config = HttpCache.getJson(ApiUrls.getConfigUrl());
        config.getJSONObject("data").put("adswitch", adswitch);
        AdConfig.getInstance().parseConfig(config);
    }

    /** The "no ad" answers that the app logged since the log was cleared. */
    public static int noAds() {
        // Counts log items under the ebook tag whose message contains "no ad", since the last
        // ShadowLog.clear.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ebook")) {
            if (item.msg.contains("no ad")) {
                count++;
            }
        }
        return count;
    }

    /** Opens the screen, waits for one "no ad" answer from each of its ad paths, and checks that it is still up. */
    private static Activity open(Class<? extends Activity> type, Intent intent, final int adPaths) throws Exception {
        // Cleared for each screen, so the count covers only this screen's ad paths.
        ShadowLog.clear();
        // Runs the lifecycle through visible and window focus, so the screen starts its ad loads.
        final Activity screen = Robolectric.buildActivity(type, intent).setup().visible().windowFocusChanged(true).get();
        UiWait.until(type.getSimpleName() + "'s no-ad answers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least, rather than exactly, since one path may answer more than once before
                // the wait checks.
                return noAds() >= adPaths;
            }
        });
        // Drains tasks posted after the answers, such as a finish, before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(type.getSimpleName(), screen.isFinishing());
        return screen;
    }

    /**
     * A minimal book extra with an id, a name and a first chapter id.
     */
    private static Intent book() {
        Book book = new Book();
        book.setId("101");
        book.setName("The Lantern Keeper");
        book.setFirstChapterId("101001");
        return new Intent().putExtra("book", book);
    }

    @Test
    public void everyScreensAdPathsGetNoAdAndTheScreenGoesOn() throws Exception {
        // The detail's banner (csj), rectangle (gdt) and native block (gdt).
        open(BookDetailActivity.class, book(), 3);
        BookElement list = new BookElement();
        list.setListId("L1");
        list.setTitle("Night list");
        // The list's banner (csj) and rectangle (ssp); its native row asks once it is scrolled into view.
        open(BookListDetailActivity.class, new Intent().putExtra("bookElement", list), 2);
        // The reader's bottom banner (gdt) and the two end-of-book videos that it preloads (csj, gdt).
        open(BookReadActivity.class, book(), 3);
        // The end screen's banner (swl), native rectangle (gdt) and last-cover rows (swl).
        open(BookReadEndActivity.class, new Intent(), 4);

        // The main screen opens on the shelf (its native row ad); the home popup is picked 3 s later.
        open(MainActivity.class, new Intent(), 1);
        // Moves the main looper's clock 3 s on so the delayed popup pick runs; the key appears
        // once the popup's turn has been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        UiWait.until("the home popup's turn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SpHelper.getInstance().hasKey("SP_HOME_HAIBAO_AD_INTERBAL_KEY");
            }
        });
    }

    /**
     * Also used by ShelfAdTest: looks up a field declared on the target's own class, not on its
     * superclasses, and makes it accessible.
     */
    static Field field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void theDetailsNativeBlockBindsItsAdsOnlyWhileTheScreenIsResumed() throws Exception {
        // The block's slot as another platform than swl, so no load replaces the ad that the test hands it.
        JSONObject config = HttpCache.getJson(ApiUrls.getConfigUrl());
        config.getJSONObject("data").getJSONObject("blocknative").getJSONArray("list").getJSONObject(0).put("adpt", "gdt");
        // Parsed before the detail screen is built, so the screen reads this changed slot.
        AdConfig.getInstance().parseConfig(config);
        final ActivityController<BookDetailActivity> detail = Robolectric.buildActivity(BookDetailActivity.class, book()).setup().visible().windowFocusChanged(true);
        // Waits until the screen has built its native block and the block has read a nonzero
        // refreshInterval from the config.
        UiWait.until("the block's config", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Object block = field(detail.get(), "nativeListAd").get(detail.get());
                return block != null && field(block, "refreshInterval").getLong(block) != 0;
            }
        });
        Object block = field(detail.get(), "nativeListAd").get(detail.get());
        // Paused before the ad is handed over, so the first refresh runs while the screen is not
        // resumed.
        detail.pause();
        BqAdView ad = new BqAdView();
        ad.setAdtitle("Block ad");
        // The list and the count are set directly, which gives the refresh task one ad to bind
        // without any SDK load.
        field(block, "adViews").set(block, Collections.singletonList(ad));
        field(block, "adCount").setInt(block, 1);
        Runnable refresh = (Runnable) field(block, "refreshTask").get(block);
        refresh.run();
        shadowOf(Looper.getMainLooper()).idle();
        // While the screen is paused, the refresh binds nothing, so itemOneView stays null.
        assertEquals(null, field(block, "itemOneView").get(block));
        detail.resume();
        // After resume, the same task binds the ad's title into itemOneName.
        refresh.run();
        assertEquals("Block ad", ((TextView) field(block, "itemOneName").get(block)).getText().toString());
    }

    @Test
    public void withTheSwitchOffOrForVipNoScreenAsksAnSdk() throws Exception {
        // Turn 0 turns the switch off; turn 1 leaves it on but logs in a VIP user; either way no
        // screen may ask an SDK.
        for (int turn = 0; turn < 2; turn++) {
            if (turn == 0) {
                served(0);
            } else {
                UserManager.getInstance().updateUser(new Gson().fromJson("{\"userId\":\"7\",\"vip\":true}", User.class));
                served(1);
            }
            ShadowLog.clear();
            Robolectric.buildActivity(BookDetailActivity.class, book()).setup().visible().windowFocusChanged(true);
            Robolectric.buildActivity(BookReadEndActivity.class, new Intent()).setup().visible().windowFocusChanged(true);
            Robolectric.buildActivity(MainActivity.class).setup().visible().windowFocusChanged(true);
            // Moves past the 3 s popup delay, then gives background threads time and drains what
            // they post, so that a late ad request would still reach the log.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, noAds());
            assertFalse(SpHelper.getInstance().hasKey("SP_HOME_HAIBAO_AD_INTERBAL_KEY"));
        }
    }
}
