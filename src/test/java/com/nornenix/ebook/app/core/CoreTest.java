/*
 * Exercises the small shared helpers inside a Robolectric app whose login state and LitePal tables
 * are cleared before each test: charset detection, the key-value cache and its day count,
 * calendar-day arithmetic, the privilege gate, ad-free days and the saved user, async image
 * loading, sentence-sized text splitting, and URL and file-name checks. Each test writes its own
 * inputs, calls the helper directly and asserts on the result, waiting only where the helper works
 * off the main thread.
 */
package com.nornenix.ebook.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.nornenix.ebook.app.app.CacheStore;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.bean.UserPermissions;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.FissionActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.utils.CharsetDetector;
import com.nornenix.ebook.app.utils.NetworkUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.date.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** The shared small classes: the rules that the screens and the loaders rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Before
    public void setUp() {
        // The gate and cache tests count and look up rows, so every test starts logged out with no
        // permission or cache rows.
        UserManager.getInstance().logout(null);
        LitePal.deleteAll(UserPermissions.class);
        LitePal.deleteAll(CacheBean.class);
    }

    /**
     * Writes the bytes to a named file in the app's cache dir and returns it, so callers can pass
     * its path.
     */
    private static File write(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    @Test
    public void charsetOfImportedTextIsTold() throws Exception {
        String text = "第一章 风起\n天色将晚。\n";
        CharsetDetector detector = new CharsetDetector();
        // The same text in GBK and in UTF-8, neither with a byte order mark, must be told apart
        // from the bytes alone.
        assertEquals("GBK", detector.detect(write("gbk.txt", text.getBytes("GBK")).getPath()));
        assertEquals("UTF-8", detector.detect(write("utf8.txt", text.getBytes("UTF-8")).getPath()));
        byte[] bom = text.getBytes("UTF-16LE");
        // The array is two bytes longer than the encoded text: 0xFF 0xFE, the little-endian UTF-16
        // byte order mark, then the text copied in from offset 2.
        byte[] withBom = new byte[bom.length + 2];
        withBom[0] = (byte) 0xFF;
        withBom[1] = (byte) 0xFE;
        System.arraycopy(bom, 0, withBom, 2, bom.length);
        assertEquals("UTF-16LE", detector.detect(write("utf16.txt", withBom).getPath()));
    }

    @Test
    public void cacheKeepsOneRowPerKeyWithItsAge() {
        // Saving the same key twice must update the one row, with the second save's data and
        // Last-Modified replacing the first's.
        CacheStore.saveCache("http://a", "{\"v\":1}", "Mon, 01 Jan 2024 00:00:00 GMT", null);
        CacheStore.saveCache("http://a", "{\"v\":2}", "Tue, 02 Jan 2024 00:00:00 GMT", "true");
        assertEquals(1, LitePal.count(CacheBean.class));
        CacheBean bean = CacheStore.getCache("http://a");
        assertEquals("{\"v\":2}", bean.getData());
        assertEquals("Tue, 02 Jan 2024 00:00:00 GMT", bean.getLastModified());
        // A row saved just now is 0 days old; eight days plus one more second back counts as 8,
        // the extra second keeping it clear of the exact boundary.
        assertEquals(0, CacheStore.getElapsedDays(bean.getTime()));
        assertEquals(8, CacheStore.getElapsedDays(System.currentTimeMillis() - 8L * 24 * 3600 * 1000 - 1000));
        assertNull(CacheStore.getCache("http://b"));
    }

    @Test
    public void daysCountByCalendarDate() {
        Calendar late = Calendar.getInstance();
        late.set(2024, Calendar.MARCH, 1, 23, 50);
        Calendar early = Calendar.getInstance();
        early.set(2024, Calendar.MARCH, 2, 0, 10);
        // 23:50 on March 1 to 00:10 on March 2 is twenty minutes yet one day, because the date
        // changed; moving the later time to March 31 gives 30.
        assertEquals(1, DateUtils.daysBetween(late.getTimeInMillis(), early.getTimeInMillis()));
        early.set(2024, Calendar.MARCH, 31, 0, 10);
        assertEquals(30, DateUtils.daysBetween(late.getTimeInMillis(), early.getTimeInMillis()));
        assertTrue(DateUtils.isToday(System.currentTimeMillis()));
        // Twenty-five hours back is always an earlier calendar date, whatever the time now.
        assertFalse(DateUtils.isToday(System.currentTimeMillis() - 25L * 3600 * 1000));
    }

    @Test
    public void privilegesStayLockedUntilTheUserHoldsThem() {
        // The activity must be fully set up so the gate can start the login screen from it.
        Activity activity = Robolectric.buildActivity(FissionActivity.class).setup().get();
        AdFreeManager gate = AdFreeManager.getInstance();
        gate.setEnabled(true);
        // Logged out: access is refused, and the next started activity is the login screen.
        assertFalse(gate.checkAccess(activity, AdFreeManager.PERMISSION_LISTEN));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        UserManager.getInstance().updateUser(new Gson().fromJson("{\"loginName\":\"bo\",\"name\":\"Bo\"}", User.class));
        assertFalse(gate.checkAccess(activity, AdFreeManager.PERMISSION_LISTEN));
        UserPermissions permissions = new UserPermissions();
        permissions.setLoginName("bo");
        permissions.setListen(true);
        permissions.save();
        // A row for this login name with listen set grants listen only; the cache flag was never
        // set.
        assertTrue(gate.checkAccess(activity, AdFreeManager.PERMISSION_LISTEN));
        assertFalse(gate.checkAccess(activity, AdFreeManager.PERMISSION_CACHE));
        // the config switches the privileges off inside the install-day window
        gate.setEnabled(false);
        assertTrue(gate.checkAccess(activity, AdFreeManager.PERMISSION_CACHE));
        gate.setEnabled(true);
    }

    @Test
    public void adFreeDaysAddUpAndTheUserIsKept() {
        AdFreeManager gate = AdFreeManager.getInstance();
        assertFalse(gate.isAdFree());
        gate.addDays(2);
        assertTrue(gate.isAdFree());

        UserManager.getInstance().updateUser(new Gson().fromJson("{\"loginName\":\"cy\",\"name\":\"Cy\",\"vip\":false}", User.class));
        assertTrue(UserManager.getInstance().isLoggedIn());
        // a new run reads the user back from the settings
        assertEquals("Cy", new Gson().fromJson(
                com.nornenix.ebook.app.utils.SpHelper.getInstance().getString("SP_USER_INFO_KEY", ""), User.class).getName());
        UserManager.getInstance().logout(null);
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals("", UserManager.getInstance().getLoginName());
    }

    @Test
    public void imagesLoadFromFilesAndTextSplitsAtSentences() throws Exception {
        // The file is created empty, then overwritten with a 4x4 PNG so the loader gets a real
        // decodable image.
        File png = write("cover.png", new byte[0]);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.load(png.getAbsolutePath(), view);
        // Loading finishes later, so UiWait polls until the view holds a BitmapDrawable.
        UiWait.until("the image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() instanceof BitmapDrawable;
            }
        });

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            // Each sentence is 12 chars for i below 10 and 13 after, 380 in all, so a 50-char
            // piece can hold only whole sentences: four short ones make 48, while four long ones
            // would make 52.
            text.append("这是第").append(i).append("句话，内容不长。");
        }
        List<String> pieces = NetworkUtils.splitText(text.toString(), 50);
        StringBuilder joined = new StringBuilder();
        for (String piece : pieces) {
            assertTrue(piece.length() <= 50);
            assertTrue(piece, piece.endsWith("。"));
            joined.append(piece);
        }
        // Joining the pieces gives back the text exactly, so nothing is dropped, repeated or
        // trimmed.
        assertEquals(text.toString(), joined.toString());
    }

    @Test
    public void typedAddressesAndFileLinks() {
        assertEquals("http://example.org/a", ResourceUtils.formatUrl("example.org/a"));
        assertEquals("https://x.org", ResourceUtils.formatUrl("https://x.org"));
        assertTrue(ResourceUtils.formatUrl("three kingdoms").contains("q=three+kingdoms")
                || ResourceUtils.formatUrl("three kingdoms").contains("q=three%20kingdoms"));
        // The extension check ignores case and the query string, and looks only at the last
        // extension.
        assertTrue(ResourceUtils.isTxtFile("http://h/book.TXT?x=1"));
        assertFalse(ResourceUtils.isTxtFile("http://h/book.txt.html"));
        assertTrue(ResourceUtils.isZipFile("a.zip"));
        // handleUrlScheme returns false for plain http and true for the market scheme.
        assertFalse(ResourceUtils.handleUrlScheme(RuntimeEnvironment.getApplication(), "http://h/"));
        assertTrue(ResourceUtils.handleUrlScheme(RuntimeEnvironment.getApplication(), "market://details?id=x"));
        assertNotNull(ResourceUtils.getSkinModels().get(1));
    }
}
