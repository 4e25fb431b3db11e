/*
 * Only create builds the dialog, so every instance gets the progress style, the layout, a
 * transparent window and the cancel setting.
 */
package com.nornenix.ebook.app.net.utils;

import android.app.Dialog;
import android.content.Context;

import com.nornenix.ebook.app.R;

/**
 * The loading dialog that HttpHelper shows while a request runs.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context, R.style.progress_dialog);
    }

    public static LoadingDialog create(Context context, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setContentView(R.layout.dialog_loading_layout);
        // cancelable governs both the back key and touches outside the dialog.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        // The transparent background leaves only the layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }
}
