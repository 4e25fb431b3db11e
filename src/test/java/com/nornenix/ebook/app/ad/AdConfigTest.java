/*
 * Checks how the shared AdConfig singleton decides whether ad slots may show. It parses a config
 * wrapped as {"data":{...}}, and each canShow check then weighs the ad switch, the install-day
 * window, the current user's VIP state, the unpublished flag and per-slot closed flags. The
 * singleton, SpHelper and UserManager all keep their state between tests. So setUp resets the
 * user, the install date, the day key and the two flags, and each test parses a fresh config
 * before it asserts. One test loads the config from BookServer through an async callback, and
 * another draws NavtoappBook rows saved with LitePal.
 */
package com.nornenix.ebook.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.NavtoappBook;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.callback.AdConfigCallback;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.utils.AppInfo;
import com.nornenix.ebook.app.utils.SpHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    /**
     * One bottom-banner slot with a single gdt entry, spliced into each parsed config so the slot
     * exists and only the gates decide whether it opens.
     */
    private static final String BANNER = "\"bannerbottom\":{\"Interval\":30,\"list\":[{\"adpt\":\"gdt\",\"adid\":\"1\"}]}";
    /**
     * The singleton itself, so unpublished, bannerBottomClosed and the parsed slots carry over to
     * later tests unless reset.
     */
    private final AdConfig config = AdConfig.getInstance();
    /**
     * These four are written by the load callback and read on the test thread only after UiWait
     * sees loaded turn true.
     */
    private boolean loaded;
    private boolean success;
    private AdItem openAd;
    private long openInterval;

    @Before
    public void setUp() {
        UserManager.getInstance().updateUser(null);
        // The install date is now and the day key is 0, so no install window keeps ads off unless
        // a test or a config sets one.
        SpHelper.getInstance().putString("SP_INSTALL_APP_DATE_KEY_TWO", String.valueOf(System.currentTimeMillis()));
        SpHelper.getInstance().putInt("SP_INSTALL_APP_AOVID_AD_DAY_KEY", 0);
        // Both flags live on the singleton beyond any parse and would each keep slots closed
        // whatever config is parsed.
        config.unpublished = false;
        config.bannerBottomClosed = false;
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
     * Wraps the given fields in the data object that parseConfig reads, so "\"adswitch\":1"
     * becomes {"data":{"adswitch":1}}.
     */
    private void parse(String data) throws Exception {
        config.parseConfig(new JSONObject("{\"data\":{" + data + "}}"));
    }

    /** A fresh install: the 12-day window holds until the served config sets showaddays. */
    @Test
    public void servedConfigPicksTheOpenAdAndOpensItsSlots() throws Exception {
        // Day key 12 restores the fresh-install window, so the slots open only if the served
        // config overrides it through showaddays.
        SpHelper.getInstance().putInt("SP_INSTALL_APP_AOVID_AD_DAY_KEY", 12);
        BookServer.start();
        config.loadConfig(new AdConfigCallback() {
            @Override
            public void onAdConfigLoaded(boolean ok, AdItem adItem, long intervalMillis) {
                loaded = true;
                success = ok;
                openAd = adItem;
                openInterval = intervalMillis;
            }
        });
        // loadConfig answers asynchronously, so the test polls the flag that the callback sets
        // before it reads any result.
        UiWait.until("the config", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded;
            }
        });
        assertTrue(success);
        assertEquals("csj", openAd.getType());
        assertEquals("887000001", openAd.getSlotId());
        // The callback reports the open-ad interval in milliseconds.
        assertEquals(5000, openInterval);
        assertTrue(config.canShowBannerBottom());
        assertTrue(config.canShowRectBDetail());
        assertFalse("a slot not served", config.canShowBannerBshome());
    }

    @Test
    public void gatesKeepEverySlotClosed() throws Exception {
        // Each step parses a whole new config, so the gate from the step before is replaced; only
        // the user and the closed flag are held outside the config.
        parse("\"adswitch\":1,\"showaddays\":0," + BANNER);
        assertTrue(config.canShowBannerBottom());

        parse("\"adswitch\":0,\"showaddays\":0," + BANNER);
        assertFalse("switch off", config.canShowBannerBottom());

        parse("\"adswitch\":1,\"showaddays\":30," + BANNER);
        // showaddays 30 with an install date of now keeps today inside the window, so the slot
        // stays closed even with the switch on.
        assertFalse("install-day window", config.canShowBannerBottom());

        UserManager.getInstance().updateUser(new Gson().fromJson("{\"userId\":\"7\",\"vip\":true}", User.class));
        parse("\"adswitch\":1,\"showaddays\":0," + BANNER);
        assertFalse("VIP", config.canShowBannerBottom());
        // Reset straight away, so the next step sees a user who is not VIP.
        UserManager.getInstance().updateUser(null);

        parse("\"adswitch\":1,\"showaddays\":0," + BANNER);
        // Set after the parse, so the closed flag alone is what keeps the slot shut.
        config.bannerBottomClosed = true;
        assertFalse("closed by the user", config.canShowBannerBottom());
    }

    @Test
    public void reviewModeKeepsAdsOffUntilPublished() throws Exception {
        // A channel entry matching this build's channel and package, with publishflag filled in by
        // String.format: "no" sets unpublished and keeps ads off, and "yes" clears it.
        String channel = "\"channel\":[{\"to\":\"" + AppInfo.getChannel(AppContext.getInstance())
                + "\",\"applist\":[{\"mktpgk\":\"" + AppInfo.getPackageName() + "\",\"publishflag\":\"%s\"}]}]";
        parse("\"adswitch\":0,\"showaddays\":0," + BANNER);
        parse("\"adswitch\":1,\"showaddays\":0," + BANNER + "," + String.format(channel, "no"));
        assertTrue(config.unpublished);
        assertFalse(config.canShowBannerBottom());

        parse("\"adswitch\":1,\"showaddays\":0," + BANNER + "," + String.format(channel, "yes"));
        assertFalse(config.unpublished);
        assertTrue(config.canShowBannerBottom());
    }

    @Test
    public void navtoappBookIsPickedAtRandomAmongMatches() {
        LitePal.deleteAll(NavtoappBook.class);
        Gson gson = new Gson();
        gson.fromJson("{\"name\":\"Sword of Dawn\"}", NavtoappBook.class).save();
        gson.fromJson("{\"name\":\"The Sword\"}", NavtoappBook.class).save();
        gson.fromJson("{\"name\":\"Moon River\"}", NavtoappBook.class).save();
        Set<String> picked = new HashSet<>();
        // With two matches, 60 draws make it very unlikely that either is never picked, while the
        // title without "Sword" must never come back.
        for (int i = 0; i < 60; i++) {
            picked.add(config.findNavtoappBook("b1", "Sword").getName());
        }
        assertEquals(2, picked.size());
        assertTrue(picked.contains("The Sword") && picked.contains("Sword of Dawn"));

        // Once a book id is ignored, lookups for that id return null even though titles still
        // match.
        config.ignoreBook("b2");
        assertNull(config.findNavtoappBook("b2", "Sword"));
    }
}
