/*
 * Keeps every ancestor from intercepting the touches that pass through this pager.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The reader drawer's tab pager. It never takes a touch away from its lists' children, so a
 * swipe inside the drawer scrolls the list rather than closing the drawer.
 */
public class InterceptTouchViewPager extends ViewPager {
    public InterceptTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The request is repeated on every event because a parent clears it when a new gesture
        // starts with a down event. It also travels on up the view tree.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(event);
    }
}
