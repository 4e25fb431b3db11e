/*
 * Shows the book-list menu layout and routes taps on its create and my-lists buttons through its
 * own onClick. That method closes the dialog and passes the tapped view on, and the listener tells
 * the two buttons apart by the view's id. With a null listener, a tap only closes the dialog.
 */
package com.nornenix.ebook.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.nornenix.ebook.app.R;

/**
 * The book lists menu: create a list, or my lists. A tap closes the dialog and goes to the
 * listener.
 */
public class BookListMenuDialog extends Dialog implements View.OnClickListener {
    private final View.OnClickListener listener;

    public BookListMenuDialog(Activity activity, View.OnClickListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_book_list_menu);
        findViewById(R.id.dialog_element_create_bt).setOnClickListener(this);
        findViewById(R.id.dialog_element_my_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
