/*
 * Supplies a fixed list of fragments to a pager through FragmentStatePagerAdapter. The page count
 * and pages come straight from that list. The constructor also adds one tab per title to the given
 * TabLayout. Page titles come from the fragment itself when it is a TitledFragment or a
 * NamedFragment, and otherwise from the titles array at the same index.
 */
package com.nornenix.ebook.app.adapter;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nornenix.ebook.app.ui.fragment.NamedFragment;
import com.nornenix.ebook.app.ui.fragment.TitledFragment;

import java.util.List;

/**
 * @Description: Tab Pagers适配器
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    
    private List<Fragment> fragments;
    private String[] titles;
    
    public TabPagerAdapter(FragmentManager fm, TabLayout tabLayout, String[] titles, List<Fragment> fragments) {
        super(fm);
        // The list reference is kept as is, so the caller's later changes to it show in getCount
        // and getItem.
        this.fragments = fragments;
        this.titles = titles;
        // Tabs are only added here. With a null layout or null titles, no tabs are added.
        if (tabLayout != null && this.titles != null) {
            for (String title : titles) {
                tabLayout.addTab(tabLayout.newTab().setText(title));
            }
        }
    }
    
    
    @Override
    public int getCount() {
        return fragments.size();
    }
    
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
    
    @Override
    public int getItemPosition(Object object) {
        // Delegating keeps the default result, POSITION_UNCHANGED, so notifyDataSetChanged does
        // not recreate pages that already exist.
        return super.getItemPosition(object);
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment instanceof TitledFragment) { // 支持TitledFragment类型
            return ((TitledFragment) fragment).getTitle();
        } else if (fragment instanceof NamedFragment) {// 支持NamedFragment类型
            return ((NamedFragment) fragment).getTitle();
        }
        // A fragment of another kind requires titles to be non-null and to have an entry at this
        // position, or an exception is thrown.
        return titles[position];
    }
}
