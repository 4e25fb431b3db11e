/*
 * Shows the settings' disclaimer; it only sets the disclaimer layout and a title bar with the
 * disclaimer title, and has no other behavior.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.BaseActivity;

/** The disclaimer text of the settings. */
public class DisclaimerActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        initTopBarOnlyTitle(R.id.disclaimer_actionbar, R.string.disclaimer_title_txt);
    }
}
