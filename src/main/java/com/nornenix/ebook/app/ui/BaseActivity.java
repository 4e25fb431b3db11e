/*
 * Gives every screen built on it the same lifecycle wiring. onCreate sets up ImmersionBar unless a
 * subclass turns it off and registers with EventBus, and onDestroy undoes both and drops any
 * pending handler posts. onEventMainThread receives every EventMessage on the main thread and
 * passes it to the onEventCallback hook. Subclasses supply the top bar's menu through
 * getToolBarMenuView and receive its taps in onItemMenuSelected, reached through
 * onOptionsItemSelected.
 */
package com.nornenix.ebook.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.nornenix.ebook.app.callback.CancelCallback;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.widget.TipDialog;
import com.gyf.barlibrary.ImmersionBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens: registers on the EventBus and hands each message to
 * onEventCallback, sets up the status bar through ImmersionBar, and offers the top bar, tip
 * dialog and post helpers. A top bar is an android.support.v7.widget.Toolbar.
 */
public class BaseActivity extends AppCompatActivity {
    protected ImmersionBar mImmersionBar;
    /**
     * Bound to the main looper, so runnables given to post and postDelayed run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This hook is called before a subclass's own onCreate body runs, so an override cannot
        // rely on fields set there; returning false leaves mImmersionBar null, which onDestroy
        // checks.
        if (isImmersionBarEnabled()) {
            initImmersionBar();
        }
        // Guarded because EventBus throws on a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every queued runnable, delayed ones included, so none of them touches views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage message) {
        if (message != null) {
            onEventCallback(message);
        }
    }

    protected void onEventCallback(EventMessage message) {
    }

    protected boolean isImmersionBarEnabled() {
        return true;
    }

    protected boolean isSwipeBackEnable() {
        return true;
    }

    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }

    /** A menu resource for the top bar, or 0 for none. */
    protected int getToolBarMenuView() {
        return 0;
    }

    protected void onItemMenuSelected(MenuItem item) {
    }

    protected void initTopBarOnlyTitle(int toolbarId, int titleId) {
        // Resolves the string id first, so both overloads end in the String version.
        initTopBarOnlyTitle(toolbarId, getString(titleId));
    }

    /** Sets the title of the top bar, a back arrow that finishes, and the bar's menu. */
    protected void initTopBarOnlyTitle(int toolbarId, String title) {
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        // A layout without this toolbar id gets no title, back arrow or menu.
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so a subclass's own back handling also applies to
                // the arrow.
                onBackPressed();
            }
        });
        if (getToolBarMenuView() != 0) {
            // A bad menu resource is logged instead of crashing; the click listener and the
            // prepare call still run on whatever menu exists.
            try {
                toolbar.inflateMenu(getToolBarMenuView());
            } catch (Exception e) {
                e.printStackTrace();
            }
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            // Called once by hand right after inflation, because this Toolbar is never set as the
            // action bar and so does not take part in the activity's options-menu cycle.
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    /** The top bar's items come here, so a screen may take them in onOptionsItemSelected or onItemMenuSelected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true without calling super, so no item falls through to default handling.
        onItemMenuSelected(item);
        return true;
    }

    /** A tip dialog with the message, a confirm button that calls the listener, and a cancel button. */
    public void showTipDialog(Context context, String message, ConfirmListener listener) {
        TipDialog dialog = new TipDialog(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(null, listener);
        dialog.setNegativeButton(null, null);
        dialog.show();
    }

    /** A tip dialog whose cancel button shows only when showCancel, and then calls cancelCallback. */
    public void showTipDialog(Context context, String message, ConfirmListener listener, CancelCallback cancelCallback, boolean showCancel) {
        TipDialog dialog = new TipDialog(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(null, listener);
        if (showCancel) {
            dialog.setNegativeButton(null, cancelCallback);
        }
        dialog.show();
    }

    public void showTipDialog(Context context, String message, ConfirmListener listener, boolean showCancel) {
        // A cancel button shown through this overload has no callback.
        showTipDialog(context, message, listener, null, showCancel);
    }

    /** Colours the status bar with a colour resource. */
    public void setWindowStatusBarColor(Activity activity, int colorId) {
        // Acts on the activity passed in, which need not be this one.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorId));
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
