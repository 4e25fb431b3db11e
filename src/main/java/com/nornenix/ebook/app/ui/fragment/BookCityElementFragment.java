/*
 * Shows four list pages of book lists, in the order new, hot, collect and commend, in a ViewPager
 * under a tab Indicator, built once the lazy fragment first creates its view. It keeps a field for
 * each child page so that a parent can ask whether the visible page is scrolled to the top,
 * refresh every page, and pass visibility hints to the visible page. A menu button opens a
 * BookListMenuDialog whose buttons go through a double-click filter and lead to login, list
 * creation or the user's own lists.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.SearchPagerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.activity.CreateBookListActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookListMenuDialog;

import com.shizhefei.fragment.LazyFragment;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.util.ArrayList;
import java.util.List;

public class BookCityElementFragment extends LazyFragment implements View.OnClickListener {

    private Indicator indicator;
    private ViewPager viewPager;
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Resolved once, when the class loads; the order must match the order in which initData adds
     * the child pages, because the adapter pairs titles and fragments by index.
     */
    private static final String[] tabTitles = {
            ResourceUtils.getString(R.string.book_element_new_txt),
            ResourceUtils.getString(R.string.book_element_hot_txt),
            ResourceUtils.getString(R.string.book_element_collect_txt),
            ResourceUtils.getString(R.string.book_element_recommend_txt)
    };
    /**
     * These four stay null until initData runs, which is why every method that uses them checks
     * for null first.
     */
    private ElementListFragment newFragment;
    private ElementListFragment hotFragment;
    private ElementListFragment collectFragment;
    private ElementListFragment recommendFragment;

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.fragment_book_city_element);
        initViews();
        initData();
    }

    /**
     * Maps the ViewPager index to its child page, so index 2 asks collectFragment.isAtTop(). It
     * returns false before the view exists, for an index outside 0 to 3, or when that child is
     * null.
     */
    public boolean isCurrentPageAtTop() {
        boolean isAtTop = false;
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem == 0 && newFragment != null) {
                isAtTop = newFragment.isAtTop();
            } else if (currentItem == 1 && hotFragment != null) {
                isAtTop = hotFragment.isAtTop();
            } else if (currentItem == 2 && collectFragment != null) {
                isAtTop = collectFragment.isAtTop();
            } else if (currentItem == 3 && recommendFragment != null) {
                isAtTop = recommendFragment.isAtTop();
            }
        }
        return isAtTop;
    }

    public void initViews() {
        indicator = (Indicator) findViewById(R.id.fragment_city_element_indicator);
        // The bar is drawn in a transparent colour at height 1, so no underline shows; the
        // selected tab is marked only by the text colour transition set next.
        indicator.setScrollBar(new ColorBar(getContext(), ResourceUtils.getColor(R.color.color_transparent), 1));
        // Selected and unselected sizes are both 13, so only the colour changes between tabs.
        indicator.setOnTransitionListener(new OnTransitionTextListener()
                .setColorId(getContext(), R.color.main_tab_txt_color, R.color.color_333333).setSize(13.0F, 13.0F));
        viewPager = (ViewPager) findViewById(R.id.fragment_city_element_viewPager);
        // A limit of 4 covers the three pages next to any page, so all four children stay alive
        // and refreshAll and isAtTop reach live fragments even when their pages are off screen.
        viewPager.setOffscreenPageLimit(4);
        findViewById(R.id.fragment_element_menu_bt).setOnClickListener(this);
    }

    /**
     * Must run after initViews, because IndicatorViewPager needs the indicator and viewPager found
     * there.
     */
    public void initData() {
        newFragment = ElementListFragment.newInstance("new");
        fragments.add(newFragment);
        hotFragment = ElementListFragment.newInstance("hot");
        fragments.add(hotFragment);
        collectFragment = ElementListFragment.newInstance("collect");
        fragments.add(collectFragment);
        recommendFragment = ElementListFragment.newInstance("commend");
        fragments.add(recommendFragment);
        IndicatorViewPager indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
        indicatorViewPager.setAdapter(new SearchPagerAdapter(getContext(), getChildFragmentManager(), tabTitles, null, fragments.toArray(new Fragment[0])));
    }

    /**
     * Refreshes every page that has been created, not just the visible one, so hidden pages are
     * also up to date when the user swipes to them.
     */
    public void refreshAll() {
        if (newFragment != null) {
            newFragment.refresh(true);
        }
        if (hotFragment != null) {
            hotFragment.refresh(true);
        }
        if (collectFragment != null) {
            collectFragment.refresh(true);
        }
        if (recommendFragment != null) {
            recommendFragment.refresh(true);
        }
    }

    private NoDoubleClickListener actionClickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            // Any exception while starting an activity is printed and swallowed, so a failed
            // launch does not crash the click.
            try {
                // Book list actions require a logged-in user
                if (!UserManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                    return;
                }
                // The login check above covers both dialog buttons, so neither list screen opens
                // for a logged-out user.
                switch (v.getId()) {
                    case R.id.dialog_element_create_bt:
                        Intent intent = new Intent(getActivity(), CreateBookListActivity.class);
                        AppNavigator.getInstance().startActivity(getActivity(), intent);
                        break;
                    case R.id.dialog_element_my_bt:
                        Intent intent2 = new Intent(getActivity(), MyBookListActivity.class);
                        AppNavigator.getInstance().startActivity(getActivity(), intent2);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the menu button is registered with this listener in initViews.
        switch (v.getId()) {
            case R.id.fragment_element_menu_bt:
                new BookListMenuDialog(getActivity(), actionClickListener).show();
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the page currently shown gets the hint, so off-screen pages are never told they are
        // visible; before the view exists viewPager is null and nothing is passed on.
        if (viewPager != null) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    if (newFragment != null) {
                        newFragment.setUserVisibleHint(isVisibleToUser);
                    }
                    break;
                case 1:
                    if (hotFragment != null) {
                        hotFragment.setUserVisibleHint(isVisibleToUser);
                    }
                    break;
                case 2:
                    if (collectFragment != null) {
                        collectFragment.setUserVisibleHint(isVisibleToUser);
                    }
                    break;
                case 3:
                    if (recommendFragment != null) {
                        recommendFragment.setUserVisibleHint(isVisibleToUser);
                    }
                    break;
            }
        }
    }
}
