/*
 * Forwards each scroll position change to a single optional listener, after the scroll view itself
 * has handled it.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll position change to one listener.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollListener {
        /**
         * The arguments are the new and old horizontal and vertical scroll offsets, as ScrollView
         * reports them.
         */
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private ScrollListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnObservableScrollViewListener(ScrollListener listener) {
        // Only one listener is kept: a later call replaces it, and null stops the reporting.
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
