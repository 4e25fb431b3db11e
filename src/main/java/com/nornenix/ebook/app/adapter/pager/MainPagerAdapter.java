/*
 * Serves the main screen's four fragments by position and keeps a reference to each, so the
 * activity can reach them directly. The fields start as new instances but are replaced by whatever
 * instantiateItem returns. After a restore, that can be a fragment the manager rebuilt rather than
 * one of these. collectMode is read once from AdConfig at construction and decides which of the
 * two shelf getters returns the position-0 fragment.
 */
package com.nornenix.ebook.app.adapter.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.fragment.BookCityFragment;
import com.nornenix.ebook.app.ui.fragment.BookShelfFragment;
import com.nornenix.ebook.app.ui.fragment.DiscoverFragment;
import com.nornenix.ebook.app.ui.fragment.MyInfoFragment;

/**
 * The four pages of the main screen, in the order of the bottom menu: shelf, book city,
 * discover, my info. In review mode the shelf is the collect page, so getBookShelfFragment
 * gives null and getCollectFragment the shelf.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final boolean collectMode;
    private BookShelfFragment shelfFragment = new BookShelfFragment();
    private BookCityFragment rankingFragment = new BookCityFragment();
    private DiscoverFragment discoverFragment = new DiscoverFragment();
    private MyInfoFragment mineFragment = new MyInfoFragment();

    public MainPagerAdapter(MainActivity activity) {
        super(activity.getSupportFragmentManager());
        collectMode = AdConfig.getInstance().unpublished;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is always the shelf fragment. Positions 3 and above fall to the default and
        // get my-info, and getCount keeps positions within 0 to 3.
        switch (position) {
            case 0:
                return shelfFragment;
            case 1:
                return rankingFragment;
            case 2:
                return discoverFragment;
            default:
                return mineFragment;
        }
    }

    /** Keeps the instances that the fragment manager restores, so the getters return live pages. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass hands back a fragment the manager already holds for this position when
        // there is one, and calls getItem only otherwise. Storing the result keeps each field
        // pointing at the fragment that is actually shown.
        Object fragment = super.instantiateItem(container, position);
        if (fragment instanceof BookShelfFragment) {
            shelfFragment = (BookShelfFragment) fragment;
        } else if (fragment instanceof BookCityFragment) {
            rankingFragment = (BookCityFragment) fragment;
        } else if (fragment instanceof DiscoverFragment) {
            discoverFragment = (DiscoverFragment) fragment;
        } else if (fragment instanceof MyInfoFragment) {
            mineFragment = (MyInfoFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    public BookShelfFragment getBookShelfFragment() {
        // For any one adapter exactly one of the two shelf getters is non-null, because
        // collectMode never changes after construction.
        return collectMode ? null : shelfFragment;
    }

    public BookShelfFragment getCollectFragment() {
        return collectMode ? shelfFragment : null;
    }

    public BookCityFragment getRankingFragment() {
        return rankingFragment;
    }

    public DiscoverFragment getDiscoverFragment() {
        return discoverFragment;
    }

    public MyInfoFragment getMineFragment() {
        return mineFragment;
    }
}
