/*
 * Reading-settings screen with five screen-close mode choices and four switches. Each value is
 * stored through BookShelfManager, except immersion reading, which goes through ScreenMetrics.
 * onCreate builds the views, marks the stored close mode as selected, and pushes each stored
 * switch value through showSwitch. Tapping a mode writes the new mode and redraws the selection.
 * Changing a switch writes the new value; the fullscreen and immersion switches also post a
 * BOOKREAD_IMMERSION_READ event on the default EventBus for any subscriber.
 */
package com.nornenix.ebook.app.ui.book;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.reader.ScreenMetrics;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.SwitchButton;
import com.stub.StubApp;

import org.greenrobot.eventbus.EventBus;

/**
 * 更多设置
 */
public class BookMoreSetActivity extends BaseActivity implements SwitchButton.OnCheckedChangeListener {

    private TextView systemModeView;
    private TextView oneModeView;
    private TextView twoModeView;
    private TextView threeModeView;
    private TextView keepModeView;
    private SwitchButton volumeFlipSwitch;
    private SwitchButton immersionReadSwitch;
    private SwitchButton fullscreenClickNextSwitch;
    private SwitchButton fullscreenModeSwitch;

    static {
        StubApp.interface11(3560);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_more_set);
        // initViews must run first, because updateModeSelection and showSwitch dereference the
        // view fields it assigns, and those stay null until then.
        initViews();
        updateModeSelection();
        showSwitch(volumeFlipSwitch, BookShelfManager.getInstance().isVolumeFlipPage());
        showSwitch(immersionReadSwitch, ScreenMetrics.immersionRead);
        showSwitch(fullscreenClickNextSwitch, BookShelfManager.getInstance().isFullscreenClickNext());
        showSwitch(fullscreenModeSwitch, BookShelfManager.getInstance().isFullscreenMode());
    }

    /** Shows a stored value on a switch without reporting it as a change. */
    private void showSwitch(SwitchButton button, boolean checked) {
        // Detaching first keeps onCheckedChanged from running for the initial value. Otherwise
        // opening the screen would write each stored value back and post the fullscreen and
        // immersion events. The activity is reattached as listener afterwards, so later user
        // changes are reported.
        button.setOnCheckedChangeListener((SwitchButton.OnCheckedChangeListener) null);
        button.setChecked(checked);
        // Selected is kept as the inverse of checked, the same rule onCheckedChanged applies on
        // user changes, so both paths leave the switch in the same state.
        button.setSelected(!checked);
        button.setOnCheckedChangeListener(this);
    }

    private void initViews() {
        // Every '>' is stripped from the shared menu label before it becomes the title; a label
        // "More settings>" becomes "More settings".
        String title = ResourceUtils.getString(R.string.book_menu_more_set_txt).replaceAll(">", "");
        initTopBarOnlyTitle(R.id.book_more_set_actionbar, title);
        systemModeView = (TextView) findViewById(R.id.activity_screen_close_mode_system);
        oneModeView = (TextView) findViewById(R.id.activity_screen_close_mode_one);
        twoModeView = (TextView) findViewById(R.id.activity_screen_close_mode_two);
        threeModeView = (TextView) findViewById(R.id.activity_screen_close_mode_three);
        keepModeView = (TextView) findViewById(R.id.activity_screen_close_mode_keep);
        systemModeView.setOnClickListener(modeClickListener);
        oneModeView.setOnClickListener(modeClickListener);
        twoModeView.setOnClickListener(modeClickListener);
        threeModeView.setOnClickListener(modeClickListener);
        keepModeView.setOnClickListener(modeClickListener);

        // 添加音量翻页
        volumeFlipSwitch = (SwitchButton) findViewById(R.id.cb_volume_flip_page);
        volumeFlipSwitch.setOnCheckedChangeListener(this);

        immersionReadSwitch = (SwitchButton) findViewById(R.id.cb_immersion_read);
        immersionReadSwitch.setOnCheckedChangeListener(this);

        fullscreenClickNextSwitch = (SwitchButton) findViewById(R.id.cb_fullscreen_click_next);
        fullscreenClickNextSwitch.setOnCheckedChangeListener(this);
        // 全屏模式
        fullscreenModeSwitch = (SwitchButton) findViewById(R.id.cb_fullscreen_mode);
        fullscreenModeSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Clears all five choices, then selects the one matching the stored mode: 0 system, 1 one, 2
     * two, 3 three, 4 keep. Any other stored value leaves none selected. For example, a stored
     * mode of 2 marks only twoModeView.
     */
    private void updateModeSelection() {
        systemModeView.setSelected(false);
        oneModeView.setSelected(false);
        twoModeView.setSelected(false);
        threeModeView.setSelected(false);
        keepModeView.setSelected(false);
        int closeMode = BookShelfManager.getInstance().getScreenCloseMode();
        switch (closeMode) {
            case 0:
                systemModeView.setSelected(true);
                break;
            case 1:
                oneModeView.setSelected(true);
                break;
            case 2:
                twoModeView.setSelected(true);
                break;
            case 3:
                threeModeView.setSelected(true);
                break;
            case 4:
                keepModeView.setSelected(true);
                break;
        }
    }

    /**
     * Each case writes only when its view is not already selected, so tapping the current choice
     * neither stores nor redraws. After a write, updateModeSelection rereads the stored mode
     * rather than trusting the tapped view, so the display always reflects what was saved.
     */
    private NoDoubleClickListener modeClickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.activity_screen_close_mode_system:
                    if (!systemModeView.isSelected()) {
                        BookShelfManager.getInstance().setScreenCloseMode(0);
                        updateModeSelection();
                    }
                    break;
                case R.id.activity_screen_close_mode_one:
                    if (!oneModeView.isSelected()) {
                        BookShelfManager.getInstance().setScreenCloseMode(1);
                        updateModeSelection();
                    }
                    break;
                case R.id.activity_screen_close_mode_two:
                    if (!twoModeView.isSelected()) {
                        BookShelfManager.getInstance().setScreenCloseMode(2);
                        updateModeSelection();
                    }
                    break;
                case R.id.activity_screen_close_mode_three:
                    if (!threeModeView.isSelected()) {
                        BookShelfManager.getInstance().setScreenCloseMode(3);
                        updateModeSelection();
                    }
                    break;
                case R.id.activity_screen_close_mode_keep:
                    if (!keepModeView.isSelected()) {
                        BookShelfManager.getInstance().setScreenCloseMode(4);
                        updateModeSelection();
                    }
                    break;
            }
        }
    };

    /**
     * Asks BookShelfManager on each call, so swipe-back for this screen follows the stored
     * swipe-back preference.
     */
    protected boolean isSwipeBackEnable() {
        return BookShelfManager.getInstance().isSwipeBackOn();
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onEventCallback(EventMessage event) {

    }

    /**
     * Every switch change is written at once, with no confirm step. Selected is set to the inverse
     * of checked, as showSwitch does.
     */
    @Override
    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_volume_flip_page:
                volumeFlipSwitch.setSelected(!isChecked);
                BookShelfManager.getInstance().setVolumeFlipPage(isChecked);
                break;
            case R.id.cb_fullscreen_click_next:
                fullscreenClickNextSwitch.setSelected(!isChecked);
                BookShelfManager.getInstance().setFullscreenClickNext(isChecked);
                break;
            // Fullscreen mode and immersion reading post on the same key, BOOKREAD_IMMERSION_READ,
            // and differ only in their data (IMMERSION_READ_FULL versus IMMERSION_READ_TIP). A
            // subscriber must branch on the data to tell them apart.
            case R.id.cb_fullscreen_mode:
                fullscreenModeSwitch.setSelected(!isChecked);
                BookShelfManager.getInstance().setFullscreenMode(isChecked);
                EventMessage eventMessage = new EventMessage();
                eventMessage.setKey("BOOKREAD_IMMERSION_READ");
                eventMessage.setData(EventNames.IMMERSION_READ_FULL);
                EventBus.getDefault().post(eventMessage);
                break;
            case R.id.cb_immersion_read://沉浸阅读模式
                immersionReadSwitch.setSelected(!isChecked);
                // Unlike the other three switches, immersion reading is stored through
                // ScreenMetrics rather than BookShelfManager. onCreate takes its initial state
                // from ScreenMetrics.immersionRead.
                ScreenMetrics.setImmersionRead(isChecked);
                EventMessage msg = new EventMessage();
                msg.setKey("BOOKREAD_IMMERSION_READ");
                msg.setData(EventNames.IMMERSION_READ_TIP);
                EventBus.getDefault().post(msg);
                break;
        }
    }
}
