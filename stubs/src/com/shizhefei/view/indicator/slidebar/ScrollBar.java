/*
 * Stand-in for ViewPagerIndicator 1.1.x (com.shizhefei.view.indicator.slidebar), which no registry here serves:
 * the mark an Indicator draws under its selected tab.
 */
package com.shizhefei.view.indicator.slidebar;

import android.view.View;

public interface ScrollBar {

    int getHeight(int tabHeight);

    int getWidth(int tabWidth);

    View getSlideView();
}
