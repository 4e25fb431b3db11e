/*
 * Drives ShareHelper's share, mail, rating and discover-config paths from a plain activity against
 * a freshly reset BookServer. waitFor idles the main looper until a condition holds, and
 * nextStarted uses it to wait for the next started intent, then takes that intent off the queue,
 * so successive calls see successive intents. The dialog checks read texts straight from
 * TipDialog's views and press its confirm button.
 */
package com.nornenix.ebook.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.ui.activity.WebPathActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.widget.TipDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    private Activity activity;

    @Before
    public void setUp() {
        BookServer.start();
        BookServer.reset();
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Static and package-private, so other tests in this package can call it; it polls every 20 ms
     * and fails after 20 s.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * peek leaves the intent in place for the polling check; get then removes it, so the next call
     * waits for a newer one.
     */
    private Intent nextStarted() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareBookShowsTheBookTextAndQrLinkThenCopiesAndShares() throws Exception {
        ShareHelper.getInstance().shareBook(activity, "Salt Roads", 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof TipDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        TipDialog dialog = (TipDialog) ShadowDialog.getLatestDialog();
        String text = "I am reading Salt Roads on Nornenix Reader. Come and read it with me!";
        // The message is the copy-success string followed by the share text built from the title.
        assertEquals(activity.getString(R.string.share_copy_success_txt) + text,
                ((TextView) dialog.findViewById(R.id.tip_dialog_message)).getText().toString());
        // The link line shows the share page under the server base with tag=qrcode.
        assertEquals(BookServer.BASE + "web/share?tag=qrcode", ((TextView) dialog.findViewById(R.id.tip_dialog_link)).getText().toString());

        // Confirm copies the share text to the clipboard and starts a chooser wrapping an
        // ACTION_SEND of that same text.
        dialog.findViewById(R.id.tip_dialog_confirm_bt).performClick();
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clip.getText().toString());
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        // The app share uses the index title; the share-domain page opens in the web screen.
        ShareHelper.getInstance().shareApp(activity);
        // Unwraps the chooser to reach the ACTION_SEND inside.
        Intent app = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Nornenix Reader: free novels to read anywhere", app.getStringExtra(Intent.EXTRA_TEXT));
        ShareHelper.getInstance().openShareDomain(activity, "invite");
        Intent page = nextStarted();
        assertEquals(WebPathActivity.class.getName(), page.getComponent().getClassName());
        // The share-domain page reaches the web screen as the URL that ApiUrls.buildShareUrl
        // builds from the share page and the invite tag.
        assertEquals(ApiUrls.buildShareUrl(BookServer.BASE + "web/share", "invite"), page.getStringExtra("WEBVIEW_URL_KEY"));
    }

    @Test
    public void feedbackMailGoesToTheConfiguredAddressWithTheAppTagsInTheSubject() throws Exception {
        ShareHelper.getInstance().shareByEmail(activity, "Chapter 3 is empty", "Please check it.");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Mail goes out as ACTION_SENDTO with a mailto URI, and the body is the text as given.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@reader.example", mail.getDataString());
        assertEquals("Please check it.", mail.getStringExtra(Intent.EXTRA_TEXT));
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject is the given title followed by bracketed app tags that include the package
        // name and 1.0.0/1 between slashes.
        assertTrue(subject, subject.startsWith("Chapter 3 is empty["));
        assertTrue(subject, subject.contains("/" + activity.getPackageName() + "/1.0.0/1/"));
        assertTrue(subject, subject.endsWith("]"));
    }

    @Test
    public void discoverConfigFromTheServerEnablesTheTabAndResetsItOnANewPubver() throws Exception {
        // Set first so the test can see the config clear it.
        BookShelfManager.getInstance().setDiscoverLoaded(true);
        AdConfig.getInstance().parseConfig(HttpCache.getJson(ApiUrls.getConfigUrl()));
        ShareHelper helper = ShareHelper.getInstance();
        assertTrue(helper.isEnabled());
        assertEquals(BookServer.BASE + "web/discover", helper.getDefaultUrl());
        assertEquals("Discover", helper.getShareTitle());
        // The server's pubver 1 is newer than the stored default 0, so it is saved and the
        // discover-loaded flag is cleared.
        assertEquals(1, SpHelper.getInstance().getInt("DISCOVER_PUBVER_KEY", 0));
        assertFalse(BookShelfManager.getInstance().isDiscoverLoaded());
    }

    @Test
    public void discoverEntryOfThisAppDecidesAndOnlyANewerPubverReloads() throws Exception {
        ShareHelper helper = ShareHelper.getInstance();
        String apid = activity.getPackageName();
        // Of the two conf entries only the one whose apid is this package counts: its showflag 0
        // disables the tab and its url replaces the default.
        helper.applyConfig(apid, new JSONObject("{\"default\":\"http://a/\",\"pubver\":3,"
                + "\"conf\":[{\"apid\":\"other\",\"url\":\"http://o/\",\"showflag\":\"1\"},{\"apid\":\"" + apid + "\",\"url\":\"http://b/\",\"showflag\":\"0\"}]}"));
        assertFalse(helper.isEnabled());
        assertEquals("http://b/", helper.getDefaultUrl());
        assertEquals(3, SpHelper.getInstance().getInt("DISCOVER_PUBVER_KEY", 0));

        BookShelfManager.getInstance().setDiscoverLoaded(true);
        // The same pubver 3 comes again, and this app's entry has an empty url and no showflag:
        // the default url is used and the tab stays off.
        helper.applyConfig(apid, new JSONObject("{\"default\":\"http://a/\",\"pubver\":3,\"conf\":[{\"apid\":\"" + apid + "\",\"url\":\"\"}]}"));
        assertFalse(helper.isEnabled());
        assertEquals("http://a/", helper.getDefaultUrl());
        // 3 is not newer than the stored 3, so the loaded flag is left set.
        assertTrue(BookShelfManager.getInstance().isDiscoverLoaded());
    }

    @Test
    public void rateWithNoStoreInstalledOpensTheAppsRatingPage() throws Exception {
        // With no store app to take the rating intent, the helper opens the share page with
        // tag=appraise as a plain VIEW intent.
        ShareHelper.getInstance().requestAppraise(activity);
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(BookServer.BASE + "web/share?tag=appraise", web.getDataString());
    }
}
