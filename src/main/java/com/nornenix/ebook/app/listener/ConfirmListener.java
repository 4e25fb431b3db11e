/*
 * Single-method callback run when a prompt is confirmed.
 */
package com.nornenix.ebook.app.listener;

public interface ConfirmListener {
    void onConfirm();
}
