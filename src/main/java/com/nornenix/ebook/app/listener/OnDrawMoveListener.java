/*
 * Callback told through isShowing whether the moved view now shows.
 */
package com.nornenix.ebook.app.listener;

public interface OnDrawMoveListener {
    void onDrawMove(boolean isShowing);
}
