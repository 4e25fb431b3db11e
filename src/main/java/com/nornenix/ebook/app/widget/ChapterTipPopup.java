/*
 * A popup as wide as its parent and as tall as its content, holding two text views that setContent
 * fills. show places it at the top of the anchor's window.
 */
package com.nornenix.ebook.app.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

/**
 * A floating note near the top of the reader with a chapter's name and its place in the book.
 */
public class ChapterTipPopup extends PopupWindow {
    private final TextView nameView;
    private final TextView progressView;

    public ChapterTipPopup(Activity activity) {
        super(View.inflate(activity, R.layout.popup_chapter_tip, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameView = (TextView) getContentView().findViewById(R.id.chapter_tip_name_txt);
        progressView = (TextView) getContentView().findViewById(R.id.chapter_tip_progress_txt);
        // A transparent background leaves only the layout's own look visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not touchable, so taps pass through to the reader beneath while the tip is shown.
        setTouchable(false);
    }

    public void show(View anchor) {
        showAtLocation(anchor, Gravity.TOP, 0, 0);
    }

    public void setContent(String name, String progress) {
        nameView.setText(name);
        progressView.setText(progress);
    }
}
