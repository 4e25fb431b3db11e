/*
 * Tests the in-app browser (WebSiteActivity) and the web page screen (WebPathActivity) on
 * BookServer pages. Each test takes the WebView's client from its shadow and calls
 * shouldOverrideUrlLoading and onPageFinished directly, to act out link taps and finished page
 * loads. It then checks the confirm dialog, the TaskInfo rows and the TxtCollect bookmark and
 * history rows in LitePal.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.bean.TxtCollect;
import com.nornenix.ebook.app.ui.activity.WebPathActivity;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import bookserver.BookServer;

/** The TXT browser and the web page, on the book server stand-in's pages. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowseTest {

    @Before
    public void startServer() {
        BookServer.start();
        BookServer.reset();
    }

    private static WebView webView(android.app.Activity activity) {
        // Both activities hold their ProgressBarWebView under the same id, so one helper serves
        // both tests.
        return ((ProgressBarWebView) activity.findViewById(R.id.activity_website_webview)).getWebView();
    }

    /** Taps a link to the stand-in's .txt, confirms the prompt and waits for the finished task. */
    private static void downloadLink(WebView view, final String link) throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // true means the client takes the .txt link itself, instead of letting the WebView load
        // it, and shows a confirm dialog.
        assertTrue(client.shouldOverrideUrlLoading(view, link));
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_confirm_bt).performClick();
        UiWait.until("the task", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // finish is stored as text. The wait ends when exactly one finished task exists
                // for the link.
                return LitePal.where("url = ? and finish = ?", link, "1").count(TaskInfo.class) == 1;
            }
        });
    }

    /** A txt link whose name holds an escaped '%', left bare by the first decode: the prompt offers that name. */
    private static void offersTheNameOfALinkWithAPercentSign(WebView view) {
        // The prompt is left unconfirmed, so no task is made from this link. The next
        // getLatestDialog call returns the dialog opened after it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, BookServer.BASE + "files/txt/50%25off.txt"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_message);
        assertTrue(message.getText().toString().contains("50%off.txt"));
    }

    @Test
    public void browserTurnsATxtLinkIntoATaskAndKeepsBookmarksAndHistory() throws Exception {
        final String page = BookServer.BASE + "web/txt/";
        WebSiteActivity activity = Robolectric.buildActivity(WebSiteActivity.class,
                new Intent().putExtra("WEBVIEW_URL_KEY", page)).setup().get();
        WebView view = webView(activity);
        // The page loaded is the URL passed in the WEBVIEW_URL_KEY extra.
        assertEquals(page, view.getUrl());

        offersTheNameOfALinkWithAPercentSign(view);
        downloadLink(view, BookServer.BASE + "files/txt/104.txt");
        // findFirst can only return the 104.txt task, because the percent-sign prompt was never
        // confirmed.
        assertEquals("104.txt", LitePal.findFirst(TaskInfo.class).getName());

        // The tap stores a bookmark row under the collect type and marks the view as selected.
        activity.findViewById(R.id.website_webview_collect_view).performClick();
        assertEquals(1, LitePal.where("url = ? and type = ?", page, "SP_WEBVIEW_WEBSITE_COLLECT_KEY").count(TxtCollect.class));
        assertTrue(activity.findViewById(R.id.website_webview_collect_view).isSelected());

        Callable<Boolean> oneHistoryRow = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LitePal.where("url = ? and type = ?", page, "SP_WEBVIEW_WEBSITE_HISTORY_KEY").count(TxtCollect.class) == 1;
            }
        };
        // onPageFinished is what records a history row, and it is waited for.
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        UiWait.until("one history row", oneHistoryRow);
        // A second visit replaces the row rather than adding one.
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        // The pause gives the second visit's write time to land, so the check below would see a
        // duplicate row.
        Thread.sleep(300);
        UiWait.until("still one history row", oneHistoryRow);
    }

    @Test
    public void webPageRunsTheCleanupWhenTheTitleIsHiddenAndOffersTxtLinks() throws Exception {
        String page = BookServer.BASE + "web/txt/";
        // start launches the screen from the application context. The intent it started is read
        // back and used to build the activity.
        WebPathActivity.start(org.robolectric.RuntimeEnvironment.getApplication(), "T", page, true);
        Intent intent = UiWait.nextStarted();
        WebPathActivity activity = Robolectric.buildActivity(WebPathActivity.class, intent).setup().get();
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        // The cleanup is loaded into the WebView as a javascript: URL after the page finishes.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));

        offersTheNameOfALinkWithAPercentSign(view);
        downloadLink(view, BookServer.BASE + "files/txt/105.txt");
    }
}
