package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.BookNavigator;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.activity.DownloadManagerActivity;
import com.nornenix.ebook.app.ui.activity.FissionActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MyAccountActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.ui.activity.MyFootprintActivity;
import com.nornenix.ebook.app.ui.activity.MyNewsActivity;
import com.nornenix.ebook.app.ui.activity.SetActivity;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.widget.CircleImageView;
import com.gyf.barlibrary.ImmersionBar;
import com.shizhefei.fragment.LazyFragment;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class MyInfoFragment extends LazyFragment {

    private ImageView newsTag;
    private ImageView tequanTag;

    private CircleImageView avatarView;
    private TextView nameText;
    private TextView modeText;
    private TextView feedbackText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.fragment_myinfo);
        initViews();
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Login events refresh the name. News-tag events show or hide the badge from their Boolean
     * data, and events with null data are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCallback(EventMessage event) {
        String key = event.getKey();
        if ("login_action".equals(key)) {
            updateUserName();
        } else if (EventNames.NEWS_REFRESH.equals(key)) {
            if (event.getData() != null) {
                setNewsTagVisible((Boolean) event.getData());
            }
        }
    }

    public void initViews() {
        ImmersionBar.setStatusBarView(getActivity(), findViewById(R.id.fragment_info_status_view));

        modeText = (TextView) findViewById(R.id.function_navigation_mode);
        modeText.setOnClickListener(navClickListener);

        newsTag = (ImageView) findViewById(R.id.main_toolbar_news_tag_image);
        tequanTag = (ImageView) findViewById(R.id.main_toolbar_tequan_tag_image);

        avatarView = (CircleImageView) findViewById(R.id.fragment_info_headicon);
        nameText = (TextView) findViewById(R.id.fragment_info_login);
        nameText.setOnClickListener(navClickListener);

        // Only the non-male case changes the image here. loadAvatar replaces it whenever a saved
        // avatar file exists.
        if (!BookShelfManager.getInstance().isMale()) {
            avatarView.setImageResource(R.drawable.woman);
        }

        findViewById(R.id.fragment_info_notlogin_layout).setOnClickListener(navClickListener);
        findViewById(R.id.function_navigation_mynews).setOnClickListener(navClickListener);
        findViewById(R.id.function_navigation_myfootprint).setOnClickListener(navClickListener);
        findViewById(R.id.function_navigation_mybooklist).setOnClickListener(navClickListener);
        findViewById(R.id.function_navigation_cache_manager).setOnClickListener(navClickListener);
        findViewById(R.id.function_navigation_share_friend).setOnClickListener(navClickListener);

        feedbackText = (TextView) findViewById(R.id.function_navigation_feedback);
        feedbackText.setOnClickListener(navClickListener);

        findViewById(R.id.function_navigation_evaluate).setOnClickListener(navClickListener);
        findViewById(R.id.function_navigation_tequan).setOnClickListener(navClickListener);
        findViewById(R.id.function_navigation_set).setOnClickListener(navClickListener);

        // With ad-free active, the feedback entry and its divider are hidden. The mode entry gets
        // a fixed 50 dp height with an 8 dp top margin, and the tequan entry and task divider are
        // shown.
        if(AdFreeManager.getInstance().isEnabled()) {
            if(feedbackText.getVisibility() != View.GONE) {
                feedbackText.setVisibility(View.GONE);
            }

            View line = findViewById(R.id.function_navigation_feedback_line);
            line.setVisibility(View.GONE);

            LinearLayout.LayoutParams arrowTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dp2px(50.0F));
            arrowTextParams.topMargin = DisplayUtils.dp2px(8.0F);
            modeText.setLayoutParams(arrowTextParams);

            FrameLayout tequanLayout = (FrameLayout) findViewById(R.id.function_navigation_tequan_layout);
            if(tequanLayout.getVisibility() != View.VISIBLE) {
                tequanLayout.setVisibility(View.VISIBLE);
            }

            View taskLine = findViewById(R.id.function_navigation_task_line);
            taskLine.setVisibility(View.VISIBLE);
        }
    }

    public void refresh() {
        // The tab may be refreshed before its views are built.
        if (modeText == null)
            return;
        updateUserName();

        loadAvatar();

        // The entry offers the other mode: in night mode it reads "day mode".
        updateModeText(BookShelfManager.getInstance().isNightMode());

        // Runs on AppExecutors.backgroundExecutor. The task can only turn the news badge on, never off.
        new UnreadNewsTask().executeOnExecutor(AppExecutors.backgroundExecutor);

        if(AdFreeManager.getInstance().isEnabled()) {
            // The key defaults to true, so the tequan badge keeps appearing until the tequan entry
            // is tapped and the delayed handler stores false.
            boolean tequanTagLock = SpHelper.getInstance().getBoolean("SP_LOCK_TEQUAN_KEY", true);
            if(tequanTagLock) {
                tequanTag.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeText(boolean nightMode) {
        String text = nightMode ? ResourceUtils.getString(R.string.app_model_day_txt) : ResourceUtils.getString(R.string.app_model_night_txt);
        modeText.setText(text);
        modeText.setCompoundDrawablesWithIntrinsicBounds(nightMode ? R.drawable.lm_day:R.drawable.lm_night, 0, R.drawable.sjxq_right_arrow, 0);
    }

    private void setNewsTagVisible(boolean visible) {
        newsTag.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateUserName() {
        // Events can arrive before the views are bound, so a null nameText means there is nothing
        // to update yet.
        if (nameText == null)
            return;

        boolean isLoggedIn = UserManager.getInstance().isLoggedIn();
        // Only a logged-in user with a non-empty name gets plain name text. Everyone else,
        // including a logged-in user without a name, sees the login prompt with its button
        // background.
        if (isLoggedIn) {
            User user = UserManager.getInstance().getUser();
            if (user != null && !TextUtils.isEmpty(user.getName())) {
                nameText.setText(user.getName());
                nameText.setBackgroundResource(0);
                return;
            }
        }

        nameText.setText(ResourceUtils.getString(R.string.login_txt));
        nameText.setBackgroundResource(R.drawable.selector_login_bg);
    }

    public void loadAvatar() {
        // Leaves the current image untouched when no path is stored or the file no longer exists.
        if (avatarView != null) {
            String path = SpHelper.getInstance().getString("SP_SAVE_USER_HEADICON_KEY", "");
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file != null && file.exists()){
                    ImageLoader.load(file.getAbsolutePath(), avatarView);
                }
            }
        }
    }

    private NoDoubleClickListener navClickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case R.id.fragment_info_notlogin_layout:
                case R.id.fragment_info_login:
                    // Both header views behave the same. A logged-in user opens the account screen
                    // with request code 103, and otherwise the login screen opens.
                    if(UserManager.getInstance().isLoggedIn()){
                        intent = new Intent(getActivity(), MyAccountActivity.class);
                        getActivity().startActivityForResult(intent, 103);
                    }
                    else{
                        intent = new Intent(getActivity(), LoginActivity.class);
                        AppNavigator.getInstance().startActivity(getActivity(), intent);
                    }
                    break;
                case R.id.function_navigation_mynews:
                    intent = new Intent(getActivity(), MyNewsActivity.class);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                    break;
                case R.id.function_navigation_myfootprint:
                    intent = new Intent(getActivity(), MyFootprintActivity.class);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                    break;
                case R.id.function_navigation_mybooklist:
                    // The book list needs a login and sends logged-out users to the login screen
                    // instead.
                    if (UserManager.getInstance().isLoggedIn()) {
                        intent = new Intent(getActivity(), MyBookListActivity.class);
                        AppNavigator.getInstance().startActivity(getActivity(), intent);
                    } else {
                        intent = new Intent(getActivity(), LoginActivity.class);
                        AppNavigator.getInstance().startActivity(getActivity(), intent);
                    }
                    break;
                case R.id.function_navigation_cache_manager:
                    intent = new Intent(getActivity(), DownloadManagerActivity.class);
                    startActivity(intent);
                    break;
                case R.id.function_navigation_share_friend:
                    BookNavigator.shareBook(getActivity(), null, 1);
                    break;
                case R.id.function_navigation_feedback:
                    BookNavigator.shareByEmail(getActivity(), ResourceUtils.getString(R.string.main_send_message_app_txt), "");
                    break;
                case R.id.function_navigation_evaluate:
                    ShareHelper.getInstance().requestAppraise(getActivity());
                    break;
                case R.id.function_navigation_tequan:
                    intent = new Intent(getActivity(), FissionActivity.class);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);

                    if(AdFreeManager.getInstance().isEnabled()) {
                        // Runs 500 ms after launching the tequan screen. The visibility check
                        // makes it act only once: it hides the badge, persists false under
                        // SP_LOCK_TEQUAN_KEY so refresh() stops showing it, and broadcasts an event
                        // with that key.
                        ((BaseActivity) getActivity()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(tequanTag.getVisibility() == View.VISIBLE) {
                                    tequanTag.setVisibility(View.GONE);
                                    SpHelper.getInstance().putBoolean("SP_LOCK_TEQUAN_KEY", false);
                                    EventMessage message = new EventMessage();
                                    message.setKey("SP_LOCK_TEQUAN_KEY");
                                    EventBus.getDefault().post(message);
                                }
                            }
                        }, 500);
                    }
                    break;
                case R.id.function_navigation_mode:
                    // The broadcast carries the mode from before the toggle. The flag is flipped
                    // only afterwards, then shown in the label and stored.
                    boolean nightMode = BookShelfManager.getInstance().isNightMode();
                    EventMessage message = new EventMessage();
                    message.setKey(EventNames.SWITCH_NIGHT_MODE);
                    message.setData(nightMode);
                    EventBus.getDefault().post(message);

                    nightMode = !nightMode;
                    updateModeText(nightMode);
                    BookShelfManager.getInstance().setNightMode(nightMode);
                    break;
                case R.id.function_navigation_set:
                    intent = new Intent(getActivity(), SetActivity.class);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                    break;
            }

        }
    };

    /**
     * Reports whether any News row has its delete field equal to the string "false" and is unread.
     * It stops at the first match, and rows with any other delete value are ignored. An empty
     * table yields false.
     */
    private class UnreadNewsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            List<News> list = LitePal.findAll(News.class);
            for(News news : list) {
                if("false".equals(news.getDelete()) && !news.isRead()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean hasUnreadNews) {
            super.onPostExecute(hasUnreadNews);
            // A false result leaves the badge as it was rather than hiding it.
            if(hasUnreadNews) {
                setNewsTagVisible(true);
            }
        }
    }
}
