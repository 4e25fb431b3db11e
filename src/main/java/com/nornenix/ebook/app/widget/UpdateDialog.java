/*
 * Builds its whole view in the constructor, so every setter writes straight to the views and works
 * before or after show. The only state kept is the button listeners and the progress fields. max
 * and progress scale the byte counts onto the progress bar. The percent and size texts are set
 * separately and are not derived from them.
 */
package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.callback.CancelCallback;
import com.nornenix.ebook.app.listener.ConfirmListener;

/**
 * The update dialog: a title and a message, and in its download form (setIndeterminate(true)) a
 * progress bar with the percent and the size. The confirm button shows once a listener is set;
 * the cancel button after setCancelCallback or setShowCancel(true). Either button dismisses the
 * dialog before calling its listener.
 */
public class UpdateDialog extends Dialog {
    private TextView titleText, messageText, percentText, sizeText;
    private View progressLayout;
    private ProgressBar progressBar;
    private Button cancelButton, confirmButton;
    private ConfirmListener confirmListener;
    private CancelCallback cancelCallback;
    /**
     * Defaults to 100, so progress works as a percent until setMax is called.
     */
    private long max = 100L;
    private long progress;

    public UpdateDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_layout);
        titleText = (TextView) findViewById(R.id.update_title_txt);
        messageText = (TextView) findViewById(R.id.update_message_txt);
        progressLayout = findViewById(R.id.update_progress_layout);
        progressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
        percentText = (TextView) findViewById(R.id.update_percent_txt);
        sizeText = (TextView) findViewById(R.id.update_size_txt);
        cancelButton = (Button) findViewById(R.id.update_cancel_bt);
        confirmButton = (Button) findViewById(R.id.update_confirm_bt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog is dismissed first, so the callback runs with it already closed; the
                // confirm button does the same.
                if (cancelCallback != null) cancelCallback.onCancel();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmListener != null) confirmListener.onConfirm();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    /** A null or empty message hides the message line. */
    public void setMessage(String message) {
        messageText.setText(message);
        messageText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /** True shows the download progress, false the plain prompt. */
    public void setIndeterminate(boolean indeterminate) {
        progressLayout.setVisibility(indeterminate ? View.VISIBLE : View.GONE);
    }

    public void setCancelCallback(CancelCallback callback) {
        this.cancelCallback = callback;
        // Setting the callback also shows the button. A later setShowCancel(false) can hide it
        // again while the callback stays.
        cancelButton.setVisibility(View.VISIBLE);
    }

    public void setShowCancel(boolean showCancel) {
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }

    public void setPositiveButton(String text, ConfirmListener listener) {
        confirmButton.setText(text);
        setConfirmListener(listener);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
        // The confirm button shows whenever a listener is set, null included.
        confirmButton.setVisibility(View.VISIBLE);
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
        // Reapplies the stored progress so the bar matches the new scale.
        setProgress(progress);
    }

    public void setProgress(long progress) {
        this.progress = progress;
        // The product is taken in long before the division, so large byte counts do not overflow
        // the int range. Example: max 2000, progress 500 and a bar maximum of 100 give
        // 500*100/2000 = 25. A max of zero or less leaves the bar at 0.
        progressBar.setProgress(max > 0 ? (int) (progress * progressBar.getMax() / max) : 0);
    }

    public void setPercent(int percent) {
        // Only the text changes; the bar moves through setProgress.
        percentText.setText(percent + "%");
    }

    public void setSizeText(String sizeText) {
        this.sizeText.setText(sizeText);
    }
}
