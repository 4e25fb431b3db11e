/*
 * Drives the Wi-Fi transfer screen end to end under Robolectric and talks to its upload server
 * over real loopback HTTP. The first test opens the screen from the shelf's popup menu and checks
 * that the server runs and the screen shows its address. It then uploads a GBK-encoded text file,
 * waits for the book to reach the LitePal shelf, and opens it in the reader at its first chapter.
 * The second test checks that non-.txt uploads are refused and that Back asks for confirmation
 * while the server runs. The subscriber and the teardown share the `received` field and the
 * running server between steps.
 */
package com.nornenix.ebook.app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.WifiBookActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.PageFactory;
import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** The Wi-Fi transfer screen, reached from the shelf, and its upload server. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    /**
     * Data of the last EventMessage carrying WifiTransferManager.EVENT_KEY; the first test expects
     * the book name without ".txt" here.
     */
    private String received;

    /**
     * EventBus calls this for every EventMessage posted while the test is registered; messages
     * with other keys are ignored.
     */
    @Subscribe
    public void onEvent(EventMessage message) {
        if (WifiTransferManager.EVENT_KEY.equals(message.getKey())) {
            received = (String) message.getData();
        }
    }

    /**
     * Emptying the shelf first lets the first test wait for exactly one row, and registering
     * before any upload means the transfer event cannot be missed.
     */
    @Before
    public void setUp() {
        LitePal.deleteAll(CollectBook.class);
        EventBus.getDefault().register(this);
    }

    /**
     * The second test never destroys its activity, so the server is stopped here; otherwise it
     * would stay up into the next test.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        WifiTransferManager.stop();
    }

    private static String base() {
        return "http://127.0.0.1:" + WifiServer.getPort();
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8, so the whole response is checked at
     * once.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Posts one file from the upload form, as a browser does. */
    private static String upload(String fileName, byte[] content) throws Exception {
        // The body opens each part with "--" plus the boundary and ends with "--" plus the
        // boundary plus "--", as multipart/form-data requires.
        String boundary = "----form7f3a";
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + "/upload").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The part is always labelled text/plain, so a refusal of picture.png must come from the
        // file name, not the part type; the filename is also the name the kept file gets.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        OutputStream out = connection.getOutputStream();
        out.write(body.toByteArray());
        out.close();
        // HttpURLConnection.getInputStream throws for an error status, so the refusal text is only
        // readable here if the server answers it with a success status.
        return read(connection.getInputStream());
    }

    @Test
    public void screenStartsTheServerAndAnUploadedTxtReachesTheShelf() throws Exception {
        // the shelf's menu opens the screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.shelf_menu_bt).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric shows no real popup, so the test calls the menu's click listener directly
        // for the item with id 2.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        // The intent is only recorded, not started, so the test builds the Wi-Fi activity from it
        // itself.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WifiBookActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<WifiBookActivity> controller = Robolectric.buildActivity(WifiBookActivity.class, open).setup();
        WifiBookActivity activity = controller.get();
        assertTrue(WifiTransferManager.running);
        String address = ((TextView) activity.findViewById(R.id.wifi_book_connection_address_txt)).getText().toString();
        // The address is passed as the failure message so a wrong address shows up in the report.
        assertTrue(address, address.startsWith("http://") && address.endsWith(":" + WifiServer.getPort()));

        String page = read(new URL(base() + "/").openStream());
        assertTrue(page.contains("multipart/form-data"));

        // GBK rather than UTF-8 bytes, so the shelf and the reader must detect the encoding; a
        // wrong guess would garble the "开始" heading checked later.
        byte[] text = "第一章 开始\n很久以前。\n第二章 后来\n后来的事。\n".getBytes("GBK");
        String answer = upload("Old Tales.txt", text);
        assertTrue(answer, answer.contains("Received: Old Tales.txt"));

        // The upload answer comes back before the book is stored, so the test polls for the row.
        UiWait.until("the book on the shelf", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LitePal.findAll(CollectBook.class).size() == 1;
            }
        });
        CollectBook book = LitePal.findAll(CollectBook.class).get(0);
        assertTrue(book.isLocalBook(book.getFileType()));
        File kept = new File(book.getIcon());
        assertEquals("Old Tales.txt", kept.getName());
        // An equal length shows the file was kept byte for byte, not re-encoded.
        assertEquals(text.length, kept.length());
        assertEquals("Old Tales", received);

        // the shelf's row opens in the reader at the book's first chapter
        ActivityController<BookReadActivity> reader = Robolectric.buildActivity(BookReadActivity.class,
                new Intent().putExtra("collectBook", book)).setup().visible();
        reader.windowFocusChanged(true);
        // pageFactory is private, so it is read by reflection; renaming that field breaks this
        // test.
        Field field = BookReadActivity.class.getDeclaredField("pageFactory");
        field.setAccessible(true);
        final PageFactory pages = (PageFactory) field.get(reader.get());
        UiWait.until("the first chapter in the reader", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages.isReady() && pages.getCurrentPage() != null
                        && pages.getCurrentPage().getChapterName().contains("开始");
            }
        });

        // the screen's toast, then leaving stops the server
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the screen must stop the server; the main looper is idled first so the
        // screen's pending toast runs before teardown.
        controller.pause().stop().destroy();
        assertFalse(WifiTransferManager.running);
    }

    @Test
    public void onlyTxtFilesAreTakenAndBackAsksWhileRunning() throws Exception {
        ActivityController<WifiBookActivity> controller = Robolectric.buildActivity(WifiBookActivity.class).setup();
        // The request reaches the server because setup() alone starts it, without the shelf.
        String answer = upload("picture.png", new byte[]{1, 2, 3});
        assertTrue(answer, answer.contains("Only .txt files"));
        List<CollectBook> books = LitePal.findAll(CollectBook.class);
        assertEquals(0, books.size());

        // While the server runs, Back shows a confirmation dialog instead of finishing, and only
        // its confirm button ends the screen.
        controller.get().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(controller.get().isFinishing());
        dialog.findViewById(R.id.tip_dialog_confirm_bt).performClick();
        assertTrue(controller.get().isFinishing());
    }
}
