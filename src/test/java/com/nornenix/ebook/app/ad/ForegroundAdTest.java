/*
 * Checks the ad shown when the app returns to the foreground. A toforeground slot is parsed and
 * passed to the SDKs through initAdSdk, and the test waits until AdVideoManager holds its
 * interval. A screen is then stopped and restarted after more than a second away, and the next
 * started activity is inspected. The slot's entries take turns, a VIP user gets nothing, and
 * ToforegroundActivity finishes itself whenever its SDK has no ad.
 */
package com.nornenix.ebook.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.ToforegroundActivity;
import com.nornenix.ebook.app.utils.SpHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ForegroundAdTest {
    /**
     * An Interval of 3 and two entries, csjsp then gdt.
     */
    private static final String SLOT = "\"toforeground\":{\"Interval\":3,\"fshowtimer\":\"1\",\"list\":[{\"adpt\":\"csjsp\",\"adid\":\"8\"},{\"adpt\":\"gdt\",\"adid\":\"9\"}]}";

    @Before
    public void setUp() {
        UserManager.getInstance().updateUser(null);
        // Install date set to now, so the window depends only on the showaddays that each test
        // parses.
        SpHelper.getInstance().putString("SP_INSTALL_APP_DATE_KEY_TWO", String.valueOf(System.currentTimeMillis()));
    }

    /** Leaves ads off, and the privilege gate (which the install window switches off) on, for the tests that follow. */
    @After
    public void tearDown() throws Exception {
        UserManager.getInstance().updateUser(null);
        SpHelper.getInstance().putInt("SP_INSTALL_APP_AOVID_AD_DAY_KEY", 12);
        AdConfig.getInstance().parseConfig(new JSONObject("{\"data\":{\"adswitch\":0}}"));
        AdFreeManager.getInstance().setEnabled(true);
    }

    /**
     * Clears the recorded starts, sends the screen to the background, returns after 1.1 s of real
     * time, and gives back the activity started on return, or null if there was none.
     */
    private Intent leaveAndComeBack(ActivityController<Activity> screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1100);
        screen.restart().resume();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void comingBackAfterTheAwayTimeShowsTheAdOrItsFallbackUnlessVip() throws Exception {
        AdConfig.getInstance().parseConfig(new JSONObject("{\"data\":{\"adswitch\":1,\"showaddays\":0," + SLOT + "}}"));
        // Hands the parsed slot to the SDK side; the wait below sees it once AdVideoManager's
        // cache time is 3000 ms, which is Interval 3 in seconds.
        AdConfig.getInstance().initAdSdk();
        UiWait.until("the foreground slot", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AdVideoManager.getInstance().getAdCacheTime() == 3000;
            }
        });
        Thread.sleep(200);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();

        // The entries take turns; the csj video has no ad, so its turn falls back to the gdt splash screen.
        for (int turn = 0; turn < 2; turn++) {
            Intent shown = leaveAndComeBack(screen);
            // Each return starts ToforegroundActivity with the chosen AdItem in its adBean extra.
            assertEquals(ToforegroundActivity.class.getName(), shown.getComponent().getClassName());
            assertEquals("gdt", ((AdItem) shown.getSerializableExtra("adBean")).getType());
        }

        UserManager.getInstance().updateUser(new Gson().fromJson("{\"userId\":\"7\",\"vip\":true}", User.class));
        // Parsed again with the VIP user in place before the next return.
        AdConfig.getInstance().parseConfig(new JSONObject("{\"data\":{\"adswitch\":1,\"showaddays\":0," + SLOT + "}}"));
        assertNull("VIP", leaveAndComeBack(screen));
        UserManager.getInstance().updateUser(null);
    }

    @Test
    public void foregroundScreenClosesWhenTheSdkHasNoAd() {
        // Each type gets a screen of its own, which must have finished once the looper drains
        // after the SDK answers no ad.
        for (String type : new String[]{"swl", "gdt", "ssp", "csj"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToforegroundActivity.class);
            intent.putExtra("adBean", new AdItem(type, "9", ""));
            ToforegroundActivity screen = Robolectric.buildActivity(ToforegroundActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(type, screen.isFinishing());
        }
    }
}
