/*
 * Shows a clear icon in the right compound drawable slot exactly while the field holds text, and
 * turns a release over that icon into an empty field. A text watcher reruns updateClearButton
 * after every edit. The touch handler finds the icon by its slot and by its bounds width, so init
 * must set those bounds before either of them runs.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.nornenix.ebook.app.R;

/** An EditText with a clear button at its end while it holds text; a tap on the button empties it. */
public class ClearEditText extends AppCompatEditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        clearDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shape_clear_text_bt);
        if (clearDrawable != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so without this the icon
            // would have zero size.
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        }
        updateClearButton();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also covers clearing, because setText("") in onTouchEvent lands here and
                // removes the icon.
                updateClearButton();
            }
        });
    }

    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawables();
        // The slots are left, top, right and bottom. Only the right one is replaced, so other
        // drawables from the layout stay.
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: with width 600, right padding 20 and icon width 48, a release at x 532 or more
        // clears the text. Other touches reach the field as usual.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
