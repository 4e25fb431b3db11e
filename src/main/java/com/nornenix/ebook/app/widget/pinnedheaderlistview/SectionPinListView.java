/*
 * Draws a copy of a section row over the top of the list, after the list has drawn its own rows,
 * and uses the adapter's PinAdapter to find which section row applies. setPinShown redraws only
 * when the flag actually changes. The pinned copy comes from the adapter's getView, which is
 * passed the previous pin view to reuse, so the adapter's own row binding decides how the pin
 * looks.
 */
package com.nornenix.ebook.app.widget.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose adapter marks some rows as section rows. While the pin is shown, the section
 * row of the first visible row is drawn pinned at the top.
 */
public class SectionPinListView extends ListView {

    /** Implemented by the adapter: the position of the section row that holds a position, or -1. */
    public interface PinAdapter {
        int getSectionPosition(int position);
    }

    private boolean pinShown;
    private View pinView;

    public SectionPinListView(Context context) {
        super(context);
    }

    public SectionPinListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinShown(boolean shown) {
        if (pinShown != shown) {
            pinShown = shown;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        // Nothing is pinned when the pin is off, when the adapter does not implement PinAdapter,
        // or when the list has no rows.
        if (!pinShown || !(adapter instanceof PinAdapter) || getChildCount() == 0) {
            return;
        }
        // The section is looked up for the first visible row, so the pin changes as soon as a row
        // of the next section reaches the top.
        int section = ((PinAdapter) adapter).getSectionPosition(getFirstVisiblePosition());
        if (section < 0) {
            return;
        }
        pinView = adapter.getView(section, pinView, this);
        // Measured at the list's full width with free height, then laid out at the top-left corner
        // and drawn over the rows.
        pinView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinView.layout(0, 0, getWidth(), pinView.getMeasuredHeight());
        pinView.draw(canvas);
    }
}
