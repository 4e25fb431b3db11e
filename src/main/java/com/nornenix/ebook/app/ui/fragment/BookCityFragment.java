/*
 * Builds the main book-city screen: a status-bar spacer, the user's avatar, male and female
 * channel tabs, a search button, and a ViewPager of four pages (city, category, rank and element)
 * under a tab Indicator. The chosen channel lives in the male flag of BookShelfManager. A channel
 * tap changes that flag only when the visible page allows it, and a real change refreshes the
 * child pages and re-marks the tabs. Tapping the avatar opens the account screen or the login
 * screen, depending on whether a user is logged in.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.SearchPagerAdapter;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MyAccountActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.widget.CircleImageView;
import com.gyf.barlibrary.ImmersionBar;

import com.shizhefei.fragment.LazyFragment;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookCityFragment extends LazyFragment implements View.OnClickListener {
    private CircleImageView userHeadImage;
    private ViewPager viewPager;
    private TextView manTab;
    private TextView womanTab;
    private Indicator indicator;
    private List<Fragment> fragments = new ArrayList<>();
    private CityFragment cityFragment;
    private CategoryFragment categoryFragment;
    private RankFragment rankFragment;
    private BookCityElementFragment elementFragment;
    /**
     * Titles pair with the fragments by index, so this order must match the order in which
     * initData adds the pages.
     */
    private static final String[] tabTitles = {
            ResourceUtils.getString(R.string.main_tab_book_city_main_txt),
            ResourceUtils.getString(R.string.main_tab_book_city_category_txt),
            ResourceUtils.getString(R.string.main_tab_book_city_rank_txt),
            ResourceUtils.getString(R.string.main_tab_book_city_element_txt)
    };

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.fragment_book_city);
        initViews();
        initData();
    }

    public void initViews() {
        // The ImmersionBar library sizes this spacer view to the status bar height, so the layout
        // under it is not covered by the system bar.
        ImmersionBar.setStatusBarView(getActivity(), findViewById(R.id.fragment_city_status_view));
        userHeadImage = (CircleImageView) findViewById(R.id.fragment_store_userhead_iv);
        userHeadImage.setOnClickListener(clickListener);
        // Called only after userHeadImage is assigned; loadUserHead does nothing while the image
        // view is null.
        loadUserHead();
        manTab = (TextView) findViewById(R.id.fragment_city_tab_man_layout);
        womanTab = (TextView) findViewById(R.id.fragment_city_tab_woman_layout);
        manTab.setOnClickListener(this);
        womanTab.setOnClickListener(this);
        indicator = (Indicator) findViewById(R.id.fragment_city_indicator);
        ColorBar scrollBar = new ColorBar(getContext(), ResourceUtils.getColor(R.color.main_tab_txt_color), 5);
        // The bar is 5 units high and 60 dp wide, converted to pixels, so it keeps a fixed width
        // under tabs of any label length.
        scrollBar.setWidth(DisplayUtils.dp2px(60.0F));
        indicator.setScrollBar(scrollBar);
        indicator.setOnTransitionListener(new OnTransitionTextListener()
                .setColorId(getContext(), R.color.main_tab_txt_color, R.color.color_333333).setSize(14.0F, 14.0F));
        viewPager = (ViewPager) findViewById(R.id.fragment_city_viewPager);
        viewPager.setOffscreenPageLimit(4);
        findViewById(R.id.fragment_city_tab_to_search_bt).setOnClickListener(clickListener);
    }

    /**
     * Must run after initViews, because the adapter needs the indicator and viewPager, and
     * updateGenderTabs needs both tab views.
     */
    public void initData() {
        cityFragment = new CityFragment();
        fragments.add(cityFragment);
        categoryFragment = new CategoryFragment();
        fragments.add(categoryFragment);
        rankFragment = new RankFragment();
        fragments.add(rankFragment);
        elementFragment = new BookCityElementFragment();
        fragments.add(elementFragment);
        IndicatorViewPager indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
        indicatorViewPager.setAdapter(new SearchPagerAdapter(getContext(), getChildFragmentManager(), tabTitles, null, fragments.toArray(new Fragment[0])));
        // Marks the tab that matches the stored flag when the screen is first built.
        updateGenderTabs();
    }

    @Override
    public void onClick(View v) {
        // The channel is only switched when the current page allows it
        int currentItem = viewPager.getCurrentItem();
        // Pages 0, 2 and 3 need their content scrolled to the top, and for page 3 that means the
        // visible inner list page. Page 1 only needs its fragment to exist, and any other index
        // passes. A tap while the rank list is scrolled down returns here and changes nothing.
        if (currentItem == 0) {
            if (cityFragment == null || !cityFragment.isAtTop()) {
                return;
            }
        } else if (currentItem == 1) {
            if (categoryFragment == null) {
                return;
            }
        } else if (currentItem == 2) {
            if (rankFragment == null || !rankFragment.isAtTop()) {
                return;
            }
        } else if (currentItem == 3) {
            if (elementFragment == null || !elementFragment.isCurrentPageAtTop()) {
                return;
            }
        }
        // The refresh runs only if the flag actually changes: with male already true, tapping the
        // man tab leaves needRefresh false, so nothing reloads and the tab marks are not touched.
        boolean needRefresh = false;
        if (v.getId() == R.id.fragment_city_tab_man_layout) {
            needRefresh = !BookShelfManager.getInstance().isMale();
            BookShelfManager.getInstance().setMale(true);
        } else if (v.getId() == R.id.fragment_city_tab_woman_layout) {
            needRefresh = BookShelfManager.getInstance().isMale();
            BookShelfManager.getInstance().setMale(false);
        }
        if (needRefresh) {
            refreshChildPages();
        }
    }

    private void updateGenderTabs() {
        if (BookShelfManager.getInstance().isMale()) {
            manTab.setSelected(true);
            womanTab.setSelected(false);
        } else {
            manTab.setSelected(false);
            womanTab.setSelected(true);
        }
    }

    /**
     * Reloads the city and rank pages and all four element list pages, then re-marks the tabs from
     * the new flag. The tabs are updated only along this path.
     */
    private void refreshChildPages() {
        if (cityFragment != null) {
            cityFragment.refresh();
        }
        if (categoryFragment != null) {
        }
        if (rankFragment != null) {
            rankFragment.refresh();
        }
        if (elementFragment != null) {
            elementFragment.refreshAll();
        }
        updateGenderTabs();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (viewPager != null) {
            // There is no case for index 1, so the category page never gets a hint passed on from
            // here. For the element page the hint goes on down to its own visible list page.
            switch (viewPager.getCurrentItem()) {
                case 0:
                    if (cityFragment != null) {
                        cityFragment.setUserVisibleHint(isVisibleToUser);
                    }
                    break;
                case 2:
                    if (rankFragment != null) {
                        rankFragment.setUserVisibleHint(isVisibleToUser);
                    }
                    break;
                case 3:
                    if (elementFragment != null) {
                        elementFragment.setUserVisibleHint(isVisibleToUser);
                    }
                    break;
            }
        }
    }

    private NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_store_userhead_iv:
                    // The account screen is started through the hosting activity with request code
                    // 103, so its result arrives in that activity's onActivityResult and not in
                    // this fragment. Login is started from the fragment itself.
                    if (UserManager.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(getActivity(), MyAccountActivity.class);
                        getActivity().startActivityForResult(intent, 103);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.fragment_city_tab_to_search_bt:
                    ResourceUtils.openSearch(getContext());
                    break;
            }
        }
    };

    /**
     * The avatar is shown only when a user is logged in and a non-empty saved path points to a
     * file that exists. A missing file leaves the current image as it is. When no user is logged
     * in, the default icon is set.
     */
    public void loadUserHead() {
        if (userHeadImage != null) {
            if (UserManager.getInstance().isLoggedIn()) {
                String localPath = SpHelper.getInstance().getString("SP_SAVE_USER_HEADICON_KEY", "");
                if (!TextUtils.isEmpty(localPath)) {
                    File file = new File(localPath);
                    if (file != null && file.exists()) {
                        ImageLoader.load(file.getAbsolutePath(), userHeadImage);
                    }
                }
            } else {
                userHeadImage.setImageResource(R.drawable.defult_user_icon);
            }
        }
    }
}
