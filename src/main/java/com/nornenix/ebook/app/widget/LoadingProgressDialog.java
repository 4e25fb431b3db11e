/*
 * Adds no behaviour to ProgressDialog; the title and message are set through the inherited
 * methods.
 */
package com.nornenix.ebook.app.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog: a plain ProgressDialog with a title and a message.
 */
public class LoadingProgressDialog extends ProgressDialog {
    public LoadingProgressDialog(Context context) {
        super(context);
    }
}
