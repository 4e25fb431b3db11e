/*
 * Shows download tasks in three swipeable tabs (all, downloading, finished), each a
 * DownloadTaskFragment, and lets the user act on them in bulk from an overflow popup or item by
 * item in an edit mode. Fragments report back through the shared dataListener: a selection change
 * relabels the delete button, and any other signal refreshes all three lists. Edit mode applies
 * only to the page showing when it starts, so swiping and tab taps are locked until it ends
 * through the home button, back, or a delete that reports completion. Page indexes 0, 1 and 2 map
 * to allTxtFragment, downloadingFragment and finishFragment throughout, so tab order, titles and
 * every switch must stay aligned.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.SearchPagerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.callback.DataCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.DownloadTaskFragment;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.popup.ActionPopupWindow;
import com.nornenix.ebook.app.widget.popup.PopupItem;
import com.gyf.barlibrary.ImmersionBar;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.viewpager.SViewPager;
import com.stub.StubApp;

import java.util.ArrayList;
import java.util.List;

public class DownloadTxtListActivity extends BaseActivity implements View.OnClickListener {
    private Indicator tabIndicator;
    private SViewPager viewPager;
    private View moreTagView;
    private IndicatorViewPager indicatorPager;
    private DownloadTaskFragment allTxtFragment;
    private DownloadTaskFragment downloadingFragment;
    private DownloadTaskFragment finishFragment;
    /**
     * Holds the three pages in tab order; initData fills it once and hands it to the pager adapter
     * as an array.
     */
    private List<Fragment> fragments = new ArrayList<>();

    static {
        StubApp.interface11(3432);
    }

    /**
     * Titles are resolved once when the class is loaded, and their order must match the fragments
     * added in initData, so index 0 titles the all-tasks page.
     */
    private static final String[] tabTitles = new String[] {
            ResourceUtils.getString(R.string.txt_download_task_all_txt),
            ResourceUtils.getString(R.string.txt_download_task_downloading_txt),
            ResourceUtils.getString(R.string.txt_download_task_finish_txt)
    };
    private ActionPopupWindow actionPopupWindow;
    private LinearLayout editSelectLayout;
    private Button selectAllButton;
    private Button deleteButton;
    /**
     * True while the current page is in selection mode; the home button and back consult it to
     * leave edit mode instead of closing the screen.
     */
    private boolean isEditMode;
    private ImmersionBar immersionBar;
    private ActionPopupWindow.ActionPopupListener popupListener = new ActionPopupWindow.ActionPopupListener() {
        @Override
        public void onDismiss() {

        }

        // Positions follow the order built in createPopupItems: 0 start all, 1 stop all, 2 remove
        // all, 3 select and remove. Reordering the items there without updating both switches here
        // would run the wrong action.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Selective removal needs no confirmation; it just puts the current page into edit
            // mode.
            if (position == 3) {
                setEditMode(true);
                return;
            }
            String titleText = "";
            switch (position) {
                case 0:
                    titleText = ResourceUtils.getFormattedString(R.string.txt_download_task_select_txt,
                            ResourceUtils.getString(R.string.txt_download_task_all_start_txt));
                    break;
                case 1:
                    titleText = ResourceUtils.getFormattedString(R.string.txt_download_task_select_txt,
                            ResourceUtils.getString(R.string.txt_download_task_all_stop_txt));
                    break;
                case 2:
                    titleText = ResourceUtils.getFormattedString(R.string.txt_download_task_select_txt,
                            ResourceUtils.getString(R.string.txt_download_task_all_remove_txt));
                    break;
            }
            // The bulk actions run only after the user confirms; position is final, so the inner
            // listener sees the same value that chose the dialog title.
            showTipDialog(DownloadTxtListActivity.this, titleText, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    switch (position) {
                        case 0:
                            AppService.startAllTasks();
                            break;
                        case 1:
                            AppService.stopAllTasks();
                            break;
                        case 2:
                            AppService.removeAllTasks();
                            // Removing everything does not wait for a change event; passing null
                            // takes the refresh branch of dataListener so all three lists update
                            // at once.
                            dataListener.onData(null);
                            break;
                    }
                }
            }, null, true);
        }
    };
    private DataCallback dataListener = new DataCallback() {
        @Override
        public void onData(Object data) {
            // Fragments send the literal "onItemClick" when a selection changes; any other value,
            // including null, means the task data changed.
            if ("onItemClick".equals(data)) {
                // The count comes from the visible page only, since only that page is in edit
                // mode; for example, two checked items on the finished tab put "2" into the
                // formatted delete label.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        deleteButton.setText(ResourceUtils.getFormattedString(R.string.main_delete_batch, String.valueOf(allTxtFragment.getSelectedCount())));
                        break;
                    case 1:
                        deleteButton.setText(ResourceUtils.getFormattedString(R.string.main_delete_batch, String.valueOf(downloadingFragment.getSelectedCount())));
                        break;
                    case 2:
                        deleteButton.setText(ResourceUtils.getFormattedString(R.string.main_delete_batch, String.valueOf(finishFragment.getSelectedCount())));
                        break;
                }
            } else {
                // Null checks let a refresh request arrive before initData has created the
                // fragments; the selection branch above has no such checks.
                if (allTxtFragment != null) {
                    allTxtFragment.refresh();
                }
                if (downloadingFragment != null) {
                    downloadingFragment.refresh();
                }
                if (finishFragment != null) {
                    finishFragment.refresh();
                }
            }
        }
    };

    /**
     * 初始化布局和视图
     */
    private void initView() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.titleBar(R.id.activity_download_actionbar_layout).init();
        initTopBarOnlyTitle(R.id.activity_download_txt_actionbar, R.string.download_task_txt);
        moreTagView = findViewById(R.id.activity_txt_download_toolbar_more_tag);

        tabIndicator = (Indicator) findViewById(R.id.activity_download_txt_indicator);
        // The indicator bar uses the tab text color and is fixed at 60 dp wide.
        ColorBar colorBar = new ColorBar(StubApp.getOrigApplicationContext(getApplicationContext()), ResourceUtils.getColor(R.color.main_tab_txt_color), 5);
        colorBar.setWidth(DisplayUtils.dp2px(60.0F));
        tabIndicator.setScrollBar(colorBar);
        tabIndicator.setOnTransitionListener(new com.shizhefei.view.indicator.transition.OnTransitionTextListener()
                .setColorId(this, R.color.main_tab_txt_color, R.color.color_333333)
                .setSize(14.0F, 14.0F));
        viewPager = findViewById(R.id.activity_download_txt_viewPager);
        // A limit of 3 covers every page, so none is torn down while swiping and refresh calls
        // reach live fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCanScroll(true);
        editSelectLayout = findViewById(R.id.edit_select_layout);
        selectAllButton = findViewById(R.id.edit_select_all_bt);
        deleteButton = findViewById(R.id.edit_delete_bt);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * 显示溢出菜单
     * @param anchorView
     */
    private void showPopupMenu(View anchorView) {
        // The popup is built on first use and then reused, so its items are created only once.
        if (actionPopupWindow == null) {
            actionPopupWindow = new ActionPopupWindow(this, createPopupItems(), popupListener, false, false);
            actionPopupWindow.setWidth(DisplayUtils.dp2px(100.0F));
            actionPopupWindow.setOutsideTouchable(true);
            actionPopupWindow.setAnimationStyle(5);
        }
        actionPopupWindow.show(anchorView);
    }

    /**
     * 编辑模式
     * @param isEditMode
     */
    private void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        // Tab taps, like swiping, are locked while editing because edit mode is set on the
        // current tab only; a tab change would leave the buttons addressing a page that is not in
        // edit mode.
        tabIndicator.setItemClickable(!isEditMode);
        if (isEditMode) {
            editSelectLayout.setVisibility(View.VISIBLE);
            viewPager.setCanScroll(false);
            setFragmentsEditMode(true);
        } else {
            editSelectLayout.setVisibility(View.GONE);
            viewPager.setCanScroll(true);
            setFragmentsEditMode(false);
            // Leaving edit mode resets the delete label, which dataListener had set to show the
            // selected count.
            deleteButton.setText(ResourceUtils.getString(R.string.main_delete));
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Each page is the same fragment class told apart only by the argument passed here; the
        // order of these calls fixes the page indexes used everywhere else.
        allTxtFragment = DownloadTaskFragment.newInstance("1");
        downloadingFragment = DownloadTaskFragment.newInstance("2");
        finishFragment = DownloadTaskFragment.newInstance("3");
        // All three share one listener, so selection and data-change signals from any page reach
        // the same handler.
        allTxtFragment.setDataListener(dataListener);
        downloadingFragment.setDataListener(dataListener);
        finishFragment.setDataListener(dataListener);
        fragments.add(allTxtFragment);
        fragments.add(downloadingFragment);
        fragments.add(finishFragment);

        indicatorPager = new IndicatorViewPager(tabIndicator, viewPager);
        indicatorPager.setAdapter(new SearchPagerAdapter(this, getSupportFragmentManager(), tabTitles, null, fragments.toArray(new Fragment[0])));
    }

    /**
     * 设置子fragment编辑状态
     * @param isEditMode
     */
    private void setFragmentsEditMode(boolean isEditMode) {
        // Only the page showing now is switched; because scrolling and tab taps are locked during
        // edit mode, the same page is still current when edit mode ends.
        int index = viewPager.getCurrentItem();
        switch (index) {
            case 0:
                allTxtFragment.setEditMode(isEditMode);
                break;
            case 1:
                downloadingFragment.setEditMode(isEditMode);
                break;
            case 2:
                finishFragment.setEditMode(isEditMode);
                break;
        }
    }

    /**
     * 创建更多菜单的选项
     */
    private List<PopupItem> createPopupItems() {
        List<PopupItem> items = new ArrayList<>();
        PopupItem allStartItem = new PopupItem();
        allStartItem.setTitle(ResourceUtils.getString(R.string.txt_download_task_all_start_txt));
        items.add(allStartItem);

        PopupItem allStopItem = new PopupItem();
        allStopItem.setTitle(ResourceUtils.getString(R.string.txt_download_task_all_stop_txt));
        items.add(allStopItem);

        PopupItem allRemoveItem = new PopupItem();
        allRemoveItem.setTitle(ResourceUtils.getString(R.string.txt_download_task_all_remove_txt));
        items.add(allRemoveItem);

        PopupItem selectRemoveItem = new PopupItem();
        selectRemoveItem.setTitle(ResourceUtils.getString(R.string.txt_download_task_select_remove_txt));
        items.add(selectRemoveItem);
        return items;
    }

    @Override
    protected int getToolBarMenuView() {
        // Supplies the toolbar menu whose create and more items are handled in
        // onOptionsItemSelected.
        return R.menu.toolbar_menu_download_txt_file;
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        // Returns false; initView sets up ImmersionBar itself against the title bar, and onDestroy
        // releases it.
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_txt);
        // initView must run first, because initData builds the pager from the tabIndicator and
        // viewPager it looks up.
        initView();
        initData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The home arrow first backs out of edit mode and closes the screen only when not
                // editing, matching onBackPressed.
                if (isEditMode) {
                    setEditMode(false);
                } else {
                    finish();
                }
                break;
            }
            case R.id.activity_toolbar_download_create_item: {
                Intent intent = new Intent(this, CreateTxtDownloadActivity.class);
                AppNavigator.getInstance().startActivity(this, intent);
                break;
            }
            case R.id.activity_toolbar_download_more_item: {
                // The popup anchors to a separate view from the layout rather than to the menu
                // item itself.
                showPopupMenu(moreTagView);
                break;
            }
        }
        // Returns true for every item, including ones not matched above.
        return true;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(EventMessage message) {
        String action = message.getKey();
        if (EventNames.DOWNLOAD_CHANGED.equals(action)) {
            // Any download change refreshes all three pages so every tab shows the new task state.
            dataListener.onData(null);
        }
    }

    @Override
    public void onBackPressed() {
        if (isEditMode) {
            setEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ImmersionBar created in initView.
        if (immersionBar != null) {
            immersionBar.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_select_all_bt:
                int index = viewPager.getCurrentItem();
                switch (index) {
                    case 0:
                        allTxtFragment.selectAll();
                        break;
                    case 1:
                        downloadingFragment.selectAll();
                        break;
                    case 2:
                        finishFragment.selectAll();
                        break;
                }
                break;
            case R.id.edit_delete_bt:
                // deleteSelected reports whether the deletion finished; when it returns false,
                // edit mode stays on and the user can keep selecting.
                boolean isDeleteFinish = false;
                int currentIndex = viewPager.getCurrentItem();
                switch (currentIndex) {
                    case 0:
                        isDeleteFinish = allTxtFragment.deleteSelected();
                        break;
                    case 1:
                        isDeleteFinish = downloadingFragment.deleteSelected();
                        break;
                    case 2:
                        isDeleteFinish = finishFragment.deleteSelected();
                        break;
                }
                if (isDeleteFinish) {
                    setEditMode(false);
                }
                break;
        }
    }
}
