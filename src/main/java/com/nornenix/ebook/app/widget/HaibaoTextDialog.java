/*
 * Pages through a list of notices in one dialog, starting at the first one when created. onCreate
 * binds the views and the buttons. Every page change goes through showMessage, which sets index,
 * the texts and the button label and writes the seen mark. Subclasses override showMessage and
 * build on what it leaves behind, such as the hidden image view.
 */
package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.ConfigMessage;
import com.nornenix.ebook.app.utils.SpHelper;

import java.util.List;

/**
 * The home text poster: shows the notices one at a time. The next button steps on, and on the
 * last notice it carries the confirm label and closes. Each notice shown is marked
 * "CONFIG_MESSAGE_" + id, which MainActivity reads to skip it next time unless it is pinned.
 */
public class HaibaoTextDialog extends Dialog {
    protected final List<ConfigMessage> messages;
    private final String closeText, nextLabel, confirmLabel;
    /**
     * Holds the position of the notice on screen; the next button reads it to choose between
     * stepping on and closing.
     */
    protected int index;
    protected TextView titleView, contentView, nextButton;
    protected ImageView imageView;

    public HaibaoTextDialog(Context context, List<ConfigMessage> messages, String closeText, String nextLabel, String confirmLabel) {
        super(context);
        this.messages = messages;
        this.closeText = closeText;
        this.nextLabel = nextLabel;
        this.confirmLabel = confirmLabel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_haibao);
        titleView = (TextView) findViewById(R.id.haibao_title_txt);
        contentView = (TextView) findViewById(R.id.haibao_content_txt);
        imageView = (ImageView) findViewById(R.id.haibao_image);
        nextButton = (TextView) findViewById(R.id.haibao_next_bt);
        TextView closeButton = (TextView) findViewById(R.id.haibao_close_bt);
        if (!TextUtils.isEmpty(closeText)) {
            closeButton.setText(closeText);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with three notices: at index 1 this shows index 2; at index 2, the last
                // one, it dismisses.
                if (index + 1 < messages.size()) {
                    showMessage(index + 1);
                } else {
                    dismiss();
                }
            }
        });
        // The list must hold at least one notice, since the first one is shown unconditionally.
        showMessage(0);
    }

    protected void showMessage(int position) {
        index = position;
        ConfigMessage message = messages.get(position);
        titleView.setText(message.getTitle());
        contentView.setText(message.getContent());
        imageView.setVisibility(View.GONE);
        boolean last = position == messages.size() - 1;
        String label = last ? confirmLabel : nextLabel;
        // An empty or null label keeps the text already on the button, which is the layout's text
        // until a label has been set.
        if (!TextUtils.isEmpty(label)) {
            nextButton.setText(label);
        }
        // The mark is written when a notice is shown, not when the dialog closes, so a notice the
        // reader never pages to stays unmarked.
        SpHelper.getInstance().putBoolean("CONFIG_MESSAGE_" + message.getId(), true);
    }
}
