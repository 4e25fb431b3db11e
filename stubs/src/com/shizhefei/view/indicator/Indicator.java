/*
 * Stand-in for ViewPagerIndicator 1.1.x (com.shizhefei.view.indicator), which no registry here serves:
 * a row of tabs with a selected item, a scroll bar under it and a transition listener that styles the tabs.
 */
package com.shizhefei.view.indicator;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

import com.shizhefei.view.indicator.slidebar.ScrollBar;

public interface Indicator {

    void setAdapter(IndicatorAdapter adapter);

    IndicatorAdapter getIndicatorAdapter();

    void setCurrentItem(int item, boolean anim);

    int getCurrentItem();

    void setOnItemSelectListener(OnItemSelectedListener listener);

    /** While false, a tap on a tab selects nothing. */
    void setItemClickable(boolean clickable);

    void setScrollBar(ScrollBar scrollBar);

    void setOnTransitionListener(OnTransitionListener listener);

    interface OnItemSelectedListener {
        void onItemSelected(View selectItemView, int select, int preSelect);
    }

    /** Styles a tab by how selected it is: 1 selected, 0 not. */
    interface OnTransitionListener {
        void onTransition(View view, int position, float selectPercent);
    }

    abstract class IndicatorAdapter extends DataSetObservable {

        public abstract int getCount();

        public abstract View getView(int position, View convertView, ViewGroup parent);

        public void notifyDataSetChanged() {
            notifyChanged();
        }
    }
}
