/*
 * Hosts two search tabs, InteriorSearchFragment and ExteriorSearchFragment, in a pager the user
 * cannot swipe. The static start helpers build the intent with an optional sourceType and book
 * list. A known sourceType opens one tab and hides the tab indicator. While the indicator shows, a
 * dot badge stays on it until the second tab is selected, and that is stored in SpHelper. Activity
 * results, the back key, and resume and pause are passed on to the interior fragment.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.SearchPagerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.InteriorSearchFragment;
import com.nornenix.ebook.app.ui.fragment.ExteriorSearchFragment;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.shizhefei.view.viewpager.SViewPager;
import com.stub.StubApp;

import java.io.Serializable;
import java.util.List;

import q.rorbin.badgeview.QBadgeView;

public class BookSearchActivity extends BaseActivity {
    /**
     * Tab titles, filled once when the class loads, in the same order as the fragments array in
     * initTabs.
     */
    private static final String[] TITLES;
    private SViewPager viewPager;
    private FixedIndicatorView indicator;
    private InteriorSearchFragment interiorFragment;
    private ExteriorSearchFragment exteriorFragment;
    private QBadgeView badgeView;

    /**
     * Preference value read once in initTabs and not updated later, so the page listener can call
     * showSearchTag(true) again on each visit to the second tab.
     */
    private boolean searchTagSeen;

    private void initViews() {
        viewPager = (SViewPager) findViewById(R.id.activity_search_viewPager);
        // With swiping off, pages change only through the indicator or setCurrentItem.
        viewPager.setCanScroll(false);
        // A limit of 2 keeps both fragments alive, since there are only two pages.
        viewPager.setOffscreenPageLimit(2);
        indicator = (FixedIndicatorView) findViewById(R.id.activity_search_indicator);
        indicator.setOnTransitionListener(new OnTransitionTextListener().setColorId(this, R.color.main_tab_txt_color, R.color.color_333333));

    }

    public static void start(Context context) {
        start(context, null, null);
    }

    public static void start(Context context, String sourceType) {
        start(context, sourceType, null);
    }

    public static void start(Context context, String sourceType, List<Book> books) {
        Intent intent = new Intent(context, BookSearchActivity.class);
        // An empty sourceType or book list is left out of the intent; with no sourceType, initTabs
        // leaves both tabs reachable.
        if (!TextUtils.isEmpty(sourceType)) {
            intent.putExtra("sourceType", sourceType);
        }
        if (books != null && books.size() > 0) {
            intent.putExtra("books", (Serializable)books);
        }
        AppNavigator.getInstance().startActivity(context, intent);
    }

    public static void startForResult(Context context, String sourceType, List<Book> books, int requestCode) {
        Intent intent = new Intent(context, BookSearchActivity.class);
        // Unlike start, this always puts sourceType, even when it is null. context must be an
        // Activity because of the cast below.
        intent.putExtra("sourceType", sourceType);
        if (books != null && books.size() > 0) {
            intent.putExtra("books", (Serializable)books);
        }
        AppNavigator.getInstance().startActivityForResult((Activity) context, intent, requestCode);
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return false;
    }

    private void initTabs() {

        interiorFragment = new InteriorSearchFragment();
        exteriorFragment = new ExteriorSearchFragment();
        // Index 0 is the interior tab and index 1 the exterior tab, matching TITLES and the
        // setCurrentItem calls below.
        Fragment[] fragments = new Fragment[]{interiorFragment, exteriorFragment};
        IndicatorViewPager indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
        indicatorViewPager.setAdapter(new SearchPagerAdapter(this, getSupportFragmentManager(), TITLES, null, fragments));

        try {
            String type = getIntent().getStringExtra("sourceType");
            if ("internalSearch".equals(type)) {
                // books is null when the caller passed no list or an empty one, since neither
                // helper adds those.
                List<Book> books = (List<Book>) getIntent().getSerializableExtra("books");
                interiorFragment.setSearchBooks(true, books);
                viewPager.setCurrentItem(0);
                // A known sourceType pins the screen to one tab, so the indicator is hidden and
                // the badge setup below is skipped.
                indicator.setVisibility(View.GONE);
            }else if ("externalSearch".equals(type)) {
                viewPager.setCurrentItem(1);
                indicator.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any other sourceType, including none, leaves the indicator as the layout set it; the
        // badge logic runs only if it is visible.
        if (indicator.getVisibility() == View.VISIBLE) {
            searchTagSeen = SpHelper.getInstance().getBoolean("SP_IS_VISIBLE_SEARCH_TAG_VIEW_KEY", false);
            showSearchTag(searchTagSeen);
            indicatorViewPager.setOnIndicatorPageChangeListener(new IndicatorViewPager.OnIndicatorPageChangeListener() {
                public void onIndicatorPageChange(int position, int selectItem) {
                    // Selecting the second tab while the stored flag was false clears the badge
                    // and stores true; the next launch reads true and shows no badge.
                    if (selectItem == 1 && !searchTagSeen) {
                        showSearchTag(true);
                    }
                }
            });
        }
    }

    // Once the search tag has been seen, the badge is cleared and the state is stored; otherwise a dot badge is shown.
    public void showSearchTag(boolean seen) {
        if (seen) {
            // On a launch where the stored flag was already true, badgeView is still null, so only
            // the preference write happens.
            if (badgeView != null) {
                // This branch is reached only when seen is true, so the value passed is always
                // 0.
                badgeView.setBadgeNumber(seen ? 0 : -1);
            }
            SpHelper.getInstance().putBoolean("SP_IS_VISIBLE_SEARCH_TAG_VIEW_KEY", true);
        } else {
            if (badgeView == null) {
                // Created once and bound to the indicator; later calls reuse it.
                badgeView = new QBadgeView(this);
                badgeView.bindTarget(indicator)
                        .setBadgeNumber(-1)
                        .setGravityOffset(40.0F, 8.0F, true);
            }
            // badgeView is always non-null here, and seen is false, so the value passed is
            // always -1.
            if (badgeView != null) {
                badgeView.setBadgeNumber(seen ? 0 : -1);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (interiorFragment != null) {
            // Every result is passed to the interior fragment after the base handling, whatever
            // its request code.
            interiorFragment.handleActivityResult(requestCode, resultCode, data);
        }
    }


    // Binds the native methods of this class through the packer stub.
    static {
        StubApp.interface11(3391);
        TITLES = new String[]{
                ResourceUtils.getString(R.string.search_interior_txt),
                ResourceUtils.getString(R.string.search_external_txt)};
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        initTabs();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the interior fragment reports that it handled the key;
        // otherwise the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && interiorFragment != null && interiorFragment.handleBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are passed on after the base calls, and only once initTabs has created
        // the fragment.
        if (interiorFragment != null) {
            interiorFragment.onHostResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (interiorFragment != null) {
            interiorFragment.onHostPause();
        }
    }

}
