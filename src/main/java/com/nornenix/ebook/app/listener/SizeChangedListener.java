/*
 * Receives the new and old width and height, in View.onSizeChanged order.
 */
package com.nornenix.ebook.app.listener;

public interface SizeChangedListener {
    void onSizeChanged(int w, int h, int oldw, int oldh);
}
