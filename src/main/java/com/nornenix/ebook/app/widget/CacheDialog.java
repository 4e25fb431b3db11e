/*
 * Shows the cache layout and sends a tap on either of its two choices through one click handler,
 * which closes the dialog first. The given NoDoubleClickListener receives the tapped view and
 * tells the choices apart by id. listener must not be null, since it is called without a check.
 */
package com.nornenix.ebook.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;

/**
 * Asks whether to download the whole book or from the current chapter on; the choice goes to the
 * listener.
 */
public class CacheDialog extends Dialog {

    public CacheDialog(Activity activity, final NoDoubleClickListener listener) {
        super(activity);
        setContentView(R.layout.dialog_book_cache);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        };
        findViewById(R.id.pop_book_cache_all_txt).setOnClickListener(click);
        findViewById(R.id.pop_book_cache_at_txt).setOnClickListener(click);
    }
}
