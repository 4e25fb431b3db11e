/*
 * Adds no behaviour of its own to BottomNavigationView.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;

/**
 * The main screen's bottom tab bar.
 */
public class MainBottomNavigationView extends BottomNavigationView {
    public MainBottomNavigationView(Context context) {
        super(context);
    }

    public MainBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * All three constructors pass straight through, so the bar inflates from a layout with or
     * without a default style attribute.
     */
    public MainBottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
