package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

/**
 * Lets the reader give a book one to five stars. The stars start at the book's own score.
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
        if (book.getBookVote() != null) {
            starBar.setStarMark(book.getBookVote().getScore() / 2.0F);
        }
        findViewById(R.id.dialog_rate_book_ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.show(R.string.rate_book_done_txt);
                dismiss();
            }
        });
    }
}
