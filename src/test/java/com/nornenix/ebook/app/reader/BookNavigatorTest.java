/*
 * Reports a broken chapter twice through BookNavigator: the first report goes to BookServer and
 * ends in a TipDialog with the thanks message, and a second one right after is refused with a
 * toast.
 */
package com.nornenix.ebook.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.widget.TipDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
public class BookNavigatorTest {

    @Test
    public void chapterReportReachesTheServerAndASecondOneWaitsThirtySeconds() throws Exception {
        BookServer.start();
        BookServer.reset();
        Activity activity = Robolectric.setupActivity(Activity.class);
        BookNavigator.reportError(activity, "101", "101002");
        long end = System.currentTimeMillis() + 20000;
        // The report finishes asynchronously, so the main looper is idled every 20 ms until a
        // TipDialog shows or 20 s pass.
        while (!(ShadowDialog.getLatestDialog() instanceof TipDialog)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TipDialog dialog = (TipDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Thank you. The chapter was reported and will be checked.",
                ((TextView) dialog.findViewById(R.id.tip_dialog_message)).getText().toString());

        BookNavigator.reportError(activity, "101", "101003");
        // One idle is enough here, so the refusal comes without a round trip to the server.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast uses a custom view, so its text is read from that view's info TextView.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.view_toast_info_txt);
        assertEquals(activity.getString(R.string.tips_couple_back_txt), toast.getText().toString());
    }
}
