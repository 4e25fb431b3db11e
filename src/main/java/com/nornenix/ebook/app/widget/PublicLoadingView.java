/*
 * Switches one white-backed frame among three states purely through visibility. Each of
 * showLoading, stopLoading and hide sets the frame itself and its two centred children, a spinner
 * and a retry text. Both children are built in code, so the frame needs no layout file of its own.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

/**
 * A full-size cover over a screen that loads: a spinner while loading, a retry text after
 * stopLoading, and nothing after hide. A tap on the retry text shows the spinner again and calls
 * the reload listener.
 */
public class PublicLoadingView extends FrameLayout {
    private final ProgressBar progressBar;
    private final TextView retryText;
    private OnClickListener reloadListener;

    public PublicLoadingView(Context context) {
        this(context, null);
    }

    public PublicLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFFFFFFF);
        // Being clickable means taps on the cover are consumed here and never reach the views
        // beneath it.
        setClickable(true);
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        retryText = new TextView(context);
        retryText.setText(R.string.tips_load_failed_retry_txt);
        retryText.setTextColor(0xFF3498DB);
        // The padding is in raw pixels and widens the tap area around the short text.
        retryText.setPadding(40, 40, 40, 40);
        retryText.setVisibility(GONE);
        retryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is already up before the listener runs, so a reload that fails at
                // once can still switch to the retry text with stopLoading. The listener receives
                // the retry text view.
                showLoading();
                if (reloadListener != null) {
                    reloadListener.onClick(v);
                }
            }
        });
        addView(retryText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setReloadListener(OnClickListener listener) {
        this.reloadListener = listener;
    }

    public void showLoading() {
        setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        retryText.setVisibility(GONE);
    }

    /** Loading failed: the spinner gives way to the retry text. */
    public void stopLoading() {
        setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        retryText.setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
