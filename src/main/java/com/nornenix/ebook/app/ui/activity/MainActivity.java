/*
 * Runs the app's main screen: a view pager whose pages are switched only by a bottom navigation
 * bar, with dot badges on the ranking, discover and info tabs. onCreate builds the views and tabs,
 * and the first window focus starts staggered startup work through the presenter stored by
 * setPresenter: an update check, home notice dialogs, an optional interstitial ad, news loading
 * and two background badge tasks. Events passed to onEventCallback, activity results and new
 * intents then update badge state, night mode, the selected tab and page contents. Back press
 * leaves fragment edit mode before a two-press exit, and destruction can end the process.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.widget.BottomNavigationView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.HomeInterstitialAd;
import com.nornenix.ebook.app.adapter.pager.MainPagerAdapter;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.ConfigMessage;
import com.nornenix.ebook.app.bean.HomeMenu;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.bean.SkinModel;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.mvp.update.MainContract;
import com.nornenix.ebook.app.update.UpdatePresenter;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.net.utils.SessionManager;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.AppStateManager;
import com.nornenix.ebook.app.reader.ScreenMetrics;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.HaibaoImageDialog;
import com.nornenix.ebook.app.widget.HaibaoTextDialog;
import com.nornenix.ebook.app.widget.MainBottomNavigationView;
import com.nornenix.ebook.app.widget.SwitchNightRelativeLayout;
import com.gyf.barlibrary.ImmersionBar;
import com.shizhefei.view.viewpager.SViewPager;
import com.stub.StubApp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

import q.rorbin.badgeview.QBadgeView;

import skin.support.SkinCompatManager;
import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatHelper;

public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener, MainContract.MainView {
    static {
        StubApp.interface11(3458);
    }

    private SViewPager viewPager;
    private MainBottomNavigationView bottomNavigation;

    /**
     * Badges are created on first use and stay bound to their tab views; a badge number of -1
     * draws a dot and 0 hides it.
     */
    private QBadgeView rankingBadge;
    private QBadgeView discoverBadge;
    private QBadgeView infoBadge;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 until then.
     */
    private long lastBackPressTime;
    /**
     * Horizontal badge offset, set in initTabs before any badge is built, because every badge
     * reads it when it is created.
     */
    private float badgeOffsetX;
    private float badgeOffsetY = 9f;
    /**
     * Local copy of the visited flag that updateDiscoverBadge also writes to the book shelf
     * manager.
     */
    private boolean discoverVisited;

    private MainPagerAdapter pagerAdapter;
    private MainContract.HomePresenter presenter;
    private SwitchNightRelativeLayout nightLayout;
    private ImmersionBar immersionBar;

    /**
     * Returns false so the base class does not set up ImmersionBar; setStatusBarDarkFont creates
     * its own instance instead.
     */
    @Override
    protected boolean isImmersionBarEnabled() {
        return false;
    }

    protected boolean isSwipeBackEnable() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initViews must run before initTabs, which uses the pager and navigation view it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initTabs();
    }

    @Override
    protected void onEventCallback(EventMessage eventMessage) {
        String action = eventMessage.getKey();
        if ("SET_SHOW_DISCOVER_RED_TAG".equals(action)) {
            boolean visited = (boolean) eventMessage.getData();
            updateDiscoverBadge(visited);
        } else if (EventNames.SWITCH_NIGHT_MODE.equals(action)) {
            boolean night = (boolean) eventMessage.getData();
            applyNightMode(night);
        } else if (EventNames.NEWS_REFRESH.equals(action)) {
            if (eventMessage.getData() != null) {
                boolean showInfoTag = (boolean) eventMessage.getData();
                updateInfoBadge(showInfoTag);
            }
        } else if ("login_action".equals(action)) {
            // After login the pages that show user data are refreshed.
            refreshPagerPages();
        } else if (EventNames.REFRESH_HOME_MENU.equals(action)) {
            // Runs off the UI thread; the task reports back through onPostExecute on the UI
            // thread.
            new HomeMenuBadgeTask().executeOnExecutor(AppExecutors.backgroundExecutor);
        } else if ("SP_LOCK_TEQUAN_KEY".equals(action)) {
            // Reads the stored flag rather than the event data; an unset key counts as true and
            // shows the info dot.
            boolean showInfoTag = SpHelper.getInstance().getBoolean("SP_LOCK_TEQUAN_KEY", true);
            updateInfoBadge(showInfoTag);
        }
    }

    /**
     * Stores bar and screen heights in the static ScreenMetrics fields for other screens. It runs
     * 500 ms after the first focus, so anything that reads these values earlier gets whatever they
     * held before.
     */
    private void initStatusBarMetrics() {
        ScreenMetrics.statusBarHeight = ImmersionBar.getStatusBarHeight(this);
        ScreenMetrics.navigationBarHeight = ImmersionBar.getNavigationBarHeight(this);
        ScreenMetrics.screenHeight = ScreenMetrics.getScreenHeight(this);
    }

    /**
     * Skips null entries and entries that GsonDataHelper fails to convert. Entries with istop
     * "yes" are always kept. Any other entry is kept only while the preference CONFIG_MESSAGE_
     * plus its id is false or unset, for example key CONFIG_MESSAGE_7 for id 7. This method reads
     * that marker but does not set it.
     */
    private List<ConfigMessage> parseConfigMessages(JSONArray array) {
        List<ConfigMessage> messages = new ArrayList<>();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                boolean top = "yes".equals(object.optString("istop"));
                if (top) {
                    ConfigMessage message = GsonDataHelper.formConfigMessage(object);
                    if (message != null) {
                        messages.add(message);
                    }
                } else {
                    String id = object.optString("id");
                    String marker = "CONFIG_MESSAGE_" + id;
                    if (!SpHelper.getInstance().getBoolean(marker, false)) {
                        ConfigMessage message = GsonDataHelper.formConfigMessage(object);
                        if (message != null) {
                            messages.add(message);
                        }
                    }
                }
            }
        }
        return messages;
    }

    /**
     * The discover badge is created lazily, and only on a call with visited false. Later calls
     * reuse it. The flag is also written to the book shelf manager.
     */
    private void updateDiscoverBadge(boolean visited) {
        // The field is set before the badge logic, so onNavigationItemSelected sees the new value
        // even when no badge exists.
        discoverVisited = visited;
        // The badge is created only when the tab is unvisited, which avoids building a hidden
        // badge for a tab that was already visited.
        if (!visited && discoverBadge == null) {
            BottomNavigationItemView itemView = bottomNavigation.findViewById(R.id.menu_main_tab_discover);
            discoverBadge = new QBadgeView(this);
            discoverBadge.bindTarget(itemView).setBadgeNumber(-1).setGravityOffset(badgeOffsetX, badgeOffsetY, true);
        }
        if (discoverBadge != null) {
            // The mapping is the reverse of the other two badges: visited hides the dot (0) and
            // unvisited shows it (-1).
            discoverBadge.setBadgeNumber(visited ? 0 : -1);
        }
        BookShelfManager.getInstance().setDiscoverVisited(visited);
    }

    private void updateInfoBadge(boolean showInfoTag) {
        // A badge is built only when it must show and the tab view exists. On the unpublished
        // layout the info tab has been removed, so the lookup returns null and no badge is made.
        if (showInfoTag && infoBadge == null) {
            BottomNavigationItemView itemView = bottomNavigation.findViewById(R.id.menu_main_tab_info);
            if (itemView != null) {
                infoBadge = new QBadgeView(this);
                infoBadge.bindTarget(itemView).setBadgeNumber(-1).setGravityOffset(badgeOffsetX, badgeOffsetY, true);
            }
        }
        // Hiding works only on a badge that already exists; a false flag before creation does
        // nothing.
        if (infoBadge != null) {
            infoBadge.setBadgeNumber(showInfoTag ? -1 : 0);
        }
    }

    /**
     * Follows the same rules as updateInfoBadge, applied to the ranking tab.
     */
    private void updateRankingBadge(boolean showRankingTag) {
        if (showRankingTag && rankingBadge == null) {
            BottomNavigationItemView itemView = bottomNavigation.findViewById(R.id.menu_main_tab_ranking);
            if (itemView != null) {
                rankingBadge = new QBadgeView(this);
                rankingBadge.bindTarget(itemView).setBadgeNumber(-1).setGravityOffset(badgeOffsetX, badgeOffsetY, true);
            }
        }
        if (rankingBadge != null) {
            rankingBadge.setBadgeNumber(showRankingTag ? -1 : 0);
        }
    }

    private void applyNightMode(boolean night) {
        // A ViewStub can be inflated only once, so the inflated layout is cached and reused on
        // later calls.
        if (nightLayout == null) {
            ViewStub nightViewStub = findViewById(R.id.rl_switch_night);
            nightLayout = (SwitchNightRelativeLayout) nightViewStub.inflate();
        }
        // A true flag applies the saved skin id from preferences: id 1, or no stored id, restores
        // the default theme, and any other id loads that model's tag. If no model is found for the
        // id, no skin is loaded. A false flag loads the skin named night, and the overlay is
        // switched when loading starts.
        if (night) {
            nightLayout.switchNight(View.GONE, night);
            int id = SpHelper.getInstance().getInt("APP_SKIN_STYLE_KEY", 1);
            if (id == 1) {
                SkinCompatManager.getInstance().restoreDefaultTheme();
            } else {
                SkinModel model = ResourceUtils.getSkinModels().get(id);
                if (model != null) {
                    SkinCompatManager.getInstance().loadSkin(model.getTag(), 1);
                }
            }
        } else {
            SkinCompatManager.getInstance().loadSkin("night", new SkinCompatManager.SkinLoaderListener() {
                @Override
                public void onStart() {
                    // Runs in the loader's start callback, so the overlay changes before the skin
                    // finishes loading; failures are ignored.
                    nightLayout.switchNight(View.GONE, night);
                }

                @Override
                public void onFailed(String error) {

                }

                @Override
                public void onSuccess() {

                }
            }, 1);
        }
    }

    private void setStatusBarDarkFont(boolean dark) {
        // A single ImmersionBar is built lazily and reused for every tab change.
        if (immersionBar == null) {
            immersionBar = ImmersionBar.with(this);
        }
        immersionBar.statusBarDarkFont(dark).init();
    }

    private void initViews() {
        viewPager = findViewById(R.id.fragment_main_viewPager);
        // Swiping is disabled, so pages change only through the navigation listener.
        viewPager.setCanScroll(false);

        bottomNavigation = findViewById(R.id.activity_main_navigation);

        // The first state set matches unchecked items because the attribute is negated, and the
        // second matches checked items. Colors pair by position: normal for unchecked and checked
        // for checked.
        int[] states = new int[]{-android.R.attr.state_checked};
        // Colors are resolved through the skin library so they follow the active skin.
        int normal = SkinCompatResources.getColor(this, SkinCompatHelper.checkResourceId(R.color.txt_normal_color));
        int checked = SkinCompatResources.getColor(this, SkinCompatHelper.checkResourceId(R.color.main_tab_txt_color));
        ColorStateList colorStateList = new ColorStateList(new int[][]{states, new int[]{android.R.attr.state_checked}}, new int[]{normal, checked});
        bottomNavigation.setItemTextColor(colorStateList);
        bottomNavigation.setItemIconTintList(colorStateList);

        bottomNavigation.setItemTextAppearanceActive(R.style.bottom_selected_text);
        bottomNavigation.setItemTextAppearanceInactive(R.style.bottom_normal_text);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
    }

    private void initTabs() {
        // The share helper flag decides both the badge x offset (18 when enabled, 35 otherwise)
        // and whether the discover tab is kept.
        boolean enabled = ShareHelper.getInstance().isEnabled();

        if (enabled) {
            badgeOffsetX = 18f;
        } else {
            badgeOffsetX = 35f;
        }

        pagerAdapter = new MainPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every page stays created. The fragment
        // getters used by onBackPressed and refreshPagerPages depend on this.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        // In unpublished mode three tabs are retitled, the info tab is removed and the method
        // returns early, which skips the discover badge setup.
        if (AdConfig.getInstance().unpublished) {
            bottomNavigation.getMenu().findItem(R.id.menu_main_tab_home).setTitle("收藏");
            bottomNavigation.getMenu().findItem(R.id.menu_main_tab_ranking).setTitle("搜书");
            bottomNavigation.getMenu().findItem(R.id.menu_main_tab_discover).setTitle("更多");
            bottomNavigation.getMenu().removeItem(R.id.menu_main_tab_info);
            return;
        }

        if (enabled) {
            // Restores the stored visited flag and shows the discover dot if it is false.
            discoverVisited = BookShelfManager.getInstance().isDiscoverVisited();
            updateDiscoverBadge(discoverVisited);
        } else {
            bottomNavigation.getMenu().removeItem(R.id.menu_main_tab_discover);
        }
    }

    @Override
    public void onBackPressed() {
        // Edit mode is left first and the press is consumed. The collect fragment is checked only
        // when there is no book shelf fragment.
        if (pagerAdapter.getBookShelfFragment() != null) {
            if (pagerAdapter.getBookShelfFragment().isEditMode()) {
                pagerAdapter.getBookShelfFragment().setEditMode(false, -1);
                return;
            }
        } else if (pagerAdapter.getCollectFragment() != null) {
            if (pagerAdapter.getCollectFragment().isEditMode()) {
                pagerAdapter.getCollectFragment().setEditMode(false, -1);
                return;
            }
        }
        // Two presses within 2000 ms exit. For example, a press at 10000 ms shows the hint and
        // stores 10000; a press at 11500 gives 1500 < 2000 and exits, but a press at 12500 gives
        // 2500 and shows the hint again, storing 12500.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            super.onBackPressed();
        } else {
            ToastUtils.show(R.string.main_exit_app_tips_tx);
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Called from onWindowFocusChanged while presenter is null. The calls below use the presenter
     * field, which only setPresenter assigns.
     */
    private void initDelayedTasks() {
        new UpdatePresenter(this);
        presenter.checkUpdate(false);

        // Startup work is staggered: the home notice after 1 s, the interstitial after 3 s and the
        // news after 15 s.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.checkHomeNotice();
            }
        }, 1000);

        // The interstitial is scheduled only when the ad config allows the popup.
        if (AdConfig.getInstance().canShowSwlPopup()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    new HomeInterstitialAd().start(MainActivity.this);
                }
            }, 3000);
        }

        postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.loadNews(true);
            }
        }, 15000);

        // Both badge tasks run off the UI thread and update badges in onPostExecute.
        new NewsBadgeTask().executeOnExecutor(AppExecutors.backgroundExecutor);
        new HomeMenuBadgeTask().executeOnExecutor(AppExecutors.backgroundExecutor);

        try {
            // The invite dialog is shown only when its flag is unset or true, no user is logged in
            // and an invite code exists. The flag is then set to false, so it appears at most
            // once. Any exception from these checks is caught and printed.
            if (SpHelper.getInstance().getBoolean("SP_LIEBIAN_INVOCODE_DIALOG_KEY", true)
                    && !UserManager.getInstance().isLoggedIn()
                    && !TextUtils.isEmpty(ResourceUtils.getInviteCode(this))) {

                showTipDialog(this, ResourceUtils.getString(R.string.authentication_code_register),
                        new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                                startActivity(intent);
                            }
                        });
                SpHelper.getInstance().putBoolean("SP_LIEBIAN_INVOCODE_DIALOG_KEY", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setPresenter(MainContract.HomePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onViewShown() {

    }

    @Override
    public void onViewHidden() {

    }

    @Override
    public void showHomeNotice(JSONObject object, JSONObject infoObject) {
        if (object != null) {
            // Labels use optString, so missing keys give empty strings rather than exceptions.
            final String closeText = object.optString("closetxt");
            final String nextLabel = object.optString("nextlab");
            final String confirmLabel = object.optString("confirmlab");
            JSONArray array = object.optJSONArray("infos");
            if (array != null) {
                final List<ConfigMessage> list = parseConfigMessages(array);
                if (list.size() > 0) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HaibaoTextDialog dialog = new HaibaoTextDialog(MainActivity.this,
                                        list, closeText, nextLabel, confirmLabel);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    SpHelper.getInstance().putString("SP_HOME_HAIBAO_TEXT_INTERBAL_KEY",
                            String.valueOf(System.currentTimeMillis()));
                }
            }
        } else if (infoObject != null) {
            // The image dialog's close option is on only when closeflag is exactly "yes".
            final boolean closeFlag = "yes".equals(infoObject.optString("closeflag"));
            JSONArray array = infoObject.optJSONArray("infos");
            if (array != null) {
                final List<ConfigMessage> list = parseConfigMessages(array);
                if (list.size() > 0) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HaibaoImageDialog dialog = new HaibaoImageDialog(MainActivity.this, list, closeFlag);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    SpHelper.getInstance().putString("SP_HOME_HAIBAO_IMAGE_INTERBAL_KEY",
                            String.valueOf(System.currentTimeMillis()));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 103 refreshes the user-dependent pages. Request 112 leaves book shelf edit mode,
        // but only when the result is RESULT_OK.
        if (requestCode == 103) {
            refreshPagerPages();
        } else if (requestCode == 112) {
            if (resultCode == Activity.RESULT_OK) {
                if (pagerAdapter.getBookShelfFragment() != null) {
                    pagerAdapter.getBookShelfFragment().setEditMode(false, -1);
                }
            }
        }
    }

    /**
     * Each page is refreshed only if its fragment exists, so this is safe to call on layouts where
     * some tabs are missing.
     */
    private void refreshPagerPages() {
        if (pagerAdapter.getBookShelfFragment() != null) {
            pagerAdapter.getBookShelfFragment().refresh();
        }
        if (pagerAdapter.getRankingFragment() != null) {
            pagerAdapter.getRankingFragment().loadUserHead();
        }
        if (pagerAdapter.getDiscoverFragment() != null) {
            pagerAdapter.getDiscoverFragment().refresh();
        }
        if (pagerAdapter.getMineFragment() != null) {
            pagerAdapter.getMineFragment().loadAvatar();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unless the app is marked keep-alive, the session and app state are released, the
        // analytics agent is told the process is ending, and System.exit ends the whole process.
        if (!AppContext.getInstance().isKeepAlive()) {
            SessionManager.getInstance().close();
            AppStateManager.getInstance().release();
            MobclickAgent.onKillProcess(this);
            System.exit(0);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning true lets the bar mark the item selected. Tab positions map to pager items 0
        // to 3.
        switch (item.getItemId()) {
            case R.id.menu_main_tab_home:
                viewPager.setCurrentItem(0);
                setStatusBarDarkFont(false);
                return true;
            case R.id.menu_main_tab_ranking:
                viewPager.setCurrentItem(1);
                // Opening ranking records the current home menu list in the book shelf manager,
                // the same store that HomeMenuBadgeTask checks per menu id and version.
                BookShelfManager.getInstance().storeMenuVersions(AdConfig.getInstance().getHomeMenus());
                setStatusBarDarkFont(false);
                return true;
            case R.id.menu_main_tab_discover:
                viewPager.setCurrentItem(2);
                // Selecting discover marks the tab visited only on the self page and only while it
                // is not visited yet.
                if (!discoverVisited && ShareHelper.getInstance().isSelfPage()) {
                    updateDiscoverBadge(true);
                }
                setStatusBarDarkFont(false);
                return true;
            case R.id.menu_main_tab_info:
                viewPager.setCurrentItem(3);
                // Only the info tab uses a dark status bar font; the other tabs use a light font.
                setStatusBarDarkFont(true);
                return true;
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing type extra counts as 1001 and selects home, 1002 selects ranking, and any
        // other value leaves the tab unchanged. Selecting an item goes through
        // onNavigationItemSelected.
        final int type = intent.getIntExtra("type", 1001);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (1001 == type) {
                    bottomNavigation.setSelectedItemId(R.id.menu_main_tab_home);
                } else if (1002 == type) {
                    bottomNavigation.setSelectedItemId(R.id.menu_main_tab_ranking);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Because presenter stays null until setPresenter stores one, this startup block
            // repeats on each focus gain until that happens, and then never again.
            if (presenter == null) {
                initDelayedTasks();
                if (UserManager.getInstance().isLoggedIn()) {
                    // Passes the current user back to updateUser, presumably to refresh the stored
                    // user data.
                    UserManager.getInstance().updateUser(UserManager.getInstance().getUser());
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initStatusBarMetrics();
                    }
                }, 500);
                return;
            }
        }
    }

    private class NewsBadgeTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns true as soon as a news row has delete equal to the string "false" and is
            // unread. Otherwise, when ad-free mode is on, the result is the stored flag, which
            // defaults to true.
            List<News> newsList = LitePal.findAll(News.class);
            for (News news : newsList) {
                if ("false".equals(news.getDelete()) && !news.isRead()) {
                    return true;
                }
            }
            if (AdFreeManager.getInstance().isEnabled()) {
                return SpHelper.getInstance().getBoolean("SP_LOCK_TEQUAN_KEY", true);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The result can only turn the info dot on; a false result leaves an existing dot
            // unchanged.
            if (aBoolean) {
                updateInfoBadge(true);
            }
        }
    }

    private class HomeMenuBadgeTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns true if any home menu's id and version is reported as updated; a null menu
            // list gives false.
            List<HomeMenu> homeMenus = AdConfig.getInstance().getHomeMenus();
            if (homeMenus != null) {
                for (HomeMenu homeMenu : homeMenus) {
                    if (BookShelfManager.getInstance().isMenuUpdated(homeMenu.getId(), homeMenu.getVer())) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Unlike NewsBadgeTask, a false result also hides the ranking dot.
            updateRankingBadge(aBoolean);
        }
    }
}
