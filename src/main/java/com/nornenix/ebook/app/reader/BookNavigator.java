/*
 * Static entry points for reader actions. Sharing is handed to ShareHelper, and an error report is
 * posted to the report URL through HttpCache. The weekly rank list opens as an activity. A static
 * timestamp, shared by all callers, throttles error reports to one accepted report per 30 seconds.
 */
package com.nornenix.ebook.app.reader;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.TipDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookNavigator {
    /**
     * Time of the last report the server accepted, in epoch milliseconds, so 0 lets the first
     * report through. It is set only inside onSuccess, so a failed or rejected report does not
     * start the 30-second wait.
     */
    private static long lastReportTime = 0;

    public static void shareBook(Context context, String bookName, int type) {
        ShareHelper.getInstance().shareBook(context, bookName, type);
    }

    public static void reportError(final Context context, final String bookId, final String chapterId) {
        // at most one report every 30 seconds
        if (System.currentTimeMillis() - lastReportTime < 30000) {
            // Inside the window no request is sent, and the user only sees a centered toast.
            ToastUtils.showCustom(R.layout.view_center_toast_bg, R.id.view_toast_info_txt, R.string.tips_couple_back_txt, Gravity.CENTER, 0, 0);
            return;
        }
        // The server receives the action, chapter id and book id as form parameters. A null id is
        // put into the map as it stands.
        Map<String, String> params = new HashMap();
        params.put("action", "error");
        params.put("chapterid", chapterId);
        params.put("bookid", bookId);
        // setShowLoading(true) makes HttpCache show its loading indicator while the post runs. The
        // callback then gets either the parsed JSON reply or a failure message.
        HttpCache.createTask(context, HttpCache.HttpMethod.post).setShowLoading(true).setUrl(ApiUrls.getReportErrorUrl()).setParams(params).execute(new JsonCallback() {
            @Override
            public void onFailure(String msg) {
                ToastUtils.show(msg);
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A report counts as accepted only when data.result parses to 1. If data is
                    // missing or result is not numeric, an exception is thrown and caught below,
                    // so neither the dialog nor the failure toast appears.
                    if (Integer.parseInt(result.optJSONObject("data").optString("result")) == 1) {
                        BookNavigator.lastReportTime = System.currentTimeMillis();
                        // Marks this book and chapter as reported in the shelf manager, next to
                        // the throttle timestamp.
                        BookShelfManager.getInstance().setFailureReported(bookId, chapterId);
                        String info = result.optString("info");
                        TipDialog tipDialog = new TipDialog(context);
                        tipDialog.setTitle(ResourceUtils.getString(R.string.tips_tip_title_txt));
                        // The dialog shows the server's info text under the standard tip title.
                        // Touching outside does not close it, so it stays until the button is
                        // pressed.
                        tipDialog.setMessage(info);
                        tipDialog.setPositiveButton(null, (ConfirmListener) null);
                        tipDialog.setCanceledOnTouchOutside(false);
                        tipDialog.show();
                        return;
                    }
                    // Any other result value means the server rejected the report. The toast then
                    // tells the user so, and the throttle stays unchanged.
                    ToastUtils.showCustom(R.layout.view_center_toast_bg, R.id.view_toast_info_txt, R.string.tips_couple_back_faild_txt, Gravity.CENTER, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void openRankListWeek(Context context, String title, String gender, String type) {
        // the gender is sent as "category"
        Intent intent = new Intent(context, RankListWeekActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("category", gender);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    public static void shareByEmail(Context context, String subject, String body) {
        ShareHelper.getInstance().shareByEmail(context, subject, body);
    }
}
