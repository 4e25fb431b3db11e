/*
 * Collects the title, message, link, labels and listeners into fields through setters, and only
 * onCreate turns them into views. A dialog runs onCreate once, on its first show, so the setters
 * take effect only when called before that. Later calls change the fields but not what is shown.
 */
package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.callback.CancelCallback;
import com.nornenix.ebook.app.listener.ConfirmListener;

/**
 * A tip with a title, a message, an optional link line and up to two buttons. The confirm
 * button is always shown; the cancel button only after setNegativeButton. Either button
 * dismisses the dialog before calling its listener. A null label keeps the default one.
 */
public class TipDialog extends Dialog {
    private CharSequence title;
    private String message;
    private String qrCodeUrl;
    private String positiveText;
    private String negativeText;
    private boolean negativeShown;
    private ConfirmListener confirmListener;
    private CancelCallback cancelCallback;

    public TipDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip);
        TextView titleView = (TextView) findViewById(R.id.tip_dialog_title);
        // An empty or null title falls back to the default tip title string.
        titleView.setText(TextUtils.isEmpty(title) ? getContext().getString(R.string.tips_tip_title_txt) : title);
        ((TextView) findViewById(R.id.tip_dialog_message)).setText(message);
        TextView linkView = (TextView) findViewById(R.id.tip_dialog_link);
        // The link line shows only for a non-empty url; a null or empty one hides it.
        linkView.setVisibility(TextUtils.isEmpty(qrCodeUrl) ? View.GONE : View.VISIBLE);
        linkView.setText(qrCodeUrl);
        TextView confirm = (TextView) findViewById(R.id.tip_dialog_confirm_bt);
        // Only null keeps the layout's label; an empty string replaces it with blank text. The
        // cancel label follows the same rule.
        if (positiveText != null) {
            confirm.setText(positiveText);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so the listener runs with it already closed and
                // may open another one.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        TextView cancel = (TextView) findViewById(R.id.tip_dialog_cancel_bt);
        // The button is hidden unless setNegativeButton was called, and it shows even if that call
        // passed null text and a null callback.
        cancel.setVisibility(negativeShown ? View.VISIBLE : View.GONE);
        if (negativeText != null) {
            cancel.setText(negativeText);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelCallback != null) {
                    cancelCallback.onCancel();
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** A link shown under the message, such as the share address. */
    public void setQrCodeUrl(String url) {
        this.qrCodeUrl = url;
    }

    public void setPositiveButton(String text, ConfirmListener listener) {
        this.positiveText = text;
        this.confirmListener = listener;
    }

    public void setNegativeButton(String text, CancelCallback callback) {
        this.negativeText = text;
        this.cancelCallback = callback;
        this.negativeShown = true;
    }
}
