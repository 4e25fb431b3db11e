/*
 * Builds the rating dialog on first show: the title shows the book name, and the star bar starts
 * from the book's vote score halved. OK posts an addscore request with the stars doubled back. The
 * request runs through HttpCache with its own loading indicator while the dialog closes at once.
 * The server's info text or the failure message then appears as a toast.
 */
package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets the reader give a book one to five stars. The stars start at the book's own score; OK sends
 * them to the server (two points a star) and shows its answer.
 */
public class RateBookDialog extends Dialog {
    private final Book book;

    public RateBookDialog(Context context, Book book) {
        super(context);
        this.book = book;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate_book);
        ((TextView) findViewById(R.id.dialog_rate_book_title_txt)).setText(book.getName());
        final StarBar starBar = (StarBar) findViewById(R.id.dialog_rate_book_starbar);
        starBar.setOpenStar(true);
        // Without a vote the stars stay at zero. Example: a score of 7 becomes 3.5 stars, and
        // setStarMark rounds any other score to the nearest half star.
        if (book.getBookVote() != null) {
            starBar.setStarMark(book.getBookVote().getScore() / 2.0F);
        }
        findViewById(R.id.dialog_rate_book_ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("action", "addscore");
                params.put("bookid", book.getId());
                // Example: 3.5 stars send "7". Since the bar only holds halves from 0 to 5, the
                // doubled mark is always a whole number from 0 to 10.
                params.put("score", String.valueOf(Math.round(starBar.getStarMark() * 2)));
                HttpCache.createTask(getContext(), HttpCache.HttpMethod.post).setShowLoading(true).setUrl(ApiUrls.getRateBookUrl()).setParams(params).execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        ToastUtils.show(json.optString("info"));
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.show(msg);
                    }
                });
                // This runs right after the request starts, so the answer arrives through the
                // callback after the dialog is gone.
                dismiss();
            }
        });
    }
}
