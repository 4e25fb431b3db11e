/*
 * Gives the indicator both the tab view and the fragment for each position, and takes the page
 * count from the fragments array. titles and icons are read at the same positions as fragments, so
 * each must be at least as long as fragments. icons may be null, which gives text-only tabs.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.shizhefei.view.indicator.IndicatorViewPager;

/**
 * Fragment pages behind an indicator: one text tab per title, with an icon above it when icons
 * are given.
 */
public class SearchPagerAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
    private final LayoutInflater inflater;
    private final String[] titles;
    private final int[] icons;
    private final Fragment[] fragments;

    public SearchPagerAdapter(Context context, FragmentManager fragmentManager, String[] titles, int[] icons, Fragment[] fragments) {
        super(fragmentManager);
        this.inflater = LayoutInflater.from(context);
        this.titles = titles;
        this.icons = icons;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        // Tab views are recycled, so a layout is inflated only when no convertView is passed in.
        // The text and icon are set again on every call, so a reused view never keeps another
        // tab's label.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tab_top_text, container, false);
        }
        TextView textView = (TextView) convertView;
        textView.setText(titles[position]);
        if (icons != null) {
            // The icon goes in the top slot, the second argument, which puts it above the text.
            // The zeros leave the other three sides without a drawable.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, icons[position], 0, 0);
        }
        return convertView;
    }

    @Override
    public Fragment getFragmentForPage(int position) {
        return fragments[position];
    }
}
