/*
 * Single-method callback that reports that an action was cancelled.
 */
package com.nornenix.ebook.app.callback;

public interface CancelCallback {
    void onCancel();
}
