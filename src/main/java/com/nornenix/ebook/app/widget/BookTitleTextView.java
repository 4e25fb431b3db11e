/*
 * Forces the text view onto a single line when it is built, whatever the layout XML says;
 * everything else is AppCompatTextView's behaviour.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The long-page mode's chapter title line.
 */
public class BookTitleTextView extends AppCompatTextView {
    public BookTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }
}
