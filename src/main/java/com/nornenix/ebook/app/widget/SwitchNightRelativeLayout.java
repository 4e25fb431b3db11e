/*
 * Shows itself at once in the colour of the mode being left, then after 300 milliseconds takes the
 * visibility the caller passed.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A full-screen cover over the main screen while the day/night skin changes: it shows in the
 * colour of the mode being left, then takes the given visibility.
 */
public class SwitchNightRelativeLayout extends RelativeLayout {
    public SwitchNightRelativeLayout(Context context) {
        super(context);
    }

    public SwitchNightRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** night is the mode before the switch. */
    public void switchNight(final int visibility, boolean night) {
        setBackgroundColor(night ? Color.parseColor("#222222") : Color.WHITE);
        setVisibility(VISIBLE);
        // Each call posts its own delayed task. With calls less than 300 milliseconds apart, the
        // last task to run decides the final visibility.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(visibility);
            }
        }, 300);
    }
}
