/*
 * Stand-in for cptr (com.chanven.lib.cptr, pull to refresh), which no registry here serves:
 * the pull frame with the classic text header above the content.
 */
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class PtrClassicFrameLayout extends PtrFrameLayout {

    private final TextView headerText;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The header is one TextView with fixed English text. The library's classic header also
        // shows an arrow, a progress indicator and the last update time.
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setText("Pull down to refresh");
        headerText.setVisibility(View.INVISIBLE);
        mHeaderView = headerText;
        addView(headerText, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (60 * getResources().getDisplayMetrics().density), Gravity.TOP));
    }

    @Override
    protected void onRefreshStateChanged(boolean refreshing) {
        headerText.setText(refreshing ? "Refreshing\u2026" : "Pull down to refresh");
    }
}
