/*
 * Passes each size change of this layout, with the new and old width and height, to one optional
 * listener after the layout has handled it.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.listener.SizeChangedListener;

/**
 * The reader's page area; it tells its listener when its size changes.
 */
public class ReadBookLayout extends RelativeLayout {
    private SizeChangedListener listener;

    public ReadBookLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(SizeChangedListener listener) {
        // A later call replaces the listener, and null stops the reporting.
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
