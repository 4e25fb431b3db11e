/*
 * Stand-in for cptr (com.chanven.lib.cptr, pull to refresh), which no registry here serves:
 * a frame around one content view. Pulling the content down past a threshold, when the handler allows it,
 * starts a refresh; autoRefresh starts one at once; refreshComplete puts the content back.
 */
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PtrFrameLayout extends FrameLayout {

    private PtrHandler ptrHandler;
    private boolean refreshing;
    private boolean disableWhenHorizontalMove;
    private boolean dragging;
    private float downX;
    private float downY;
    private final int touchSlop;
    protected View mHeaderView;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPtrHandler(PtrHandler handler) {
        ptrHandler = handler;
    }

    public void disableWhenHorizontalMove(boolean disable) {
        disableWhenHorizontalMove = disable;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void autoRefresh() {
        if (refreshing) {
            return;
        }
        setContentOffset(getRefreshOffset());
        startRefresh();
    }

    public void refreshComplete() {
        refreshing = false;
        setContentOffset(0);
        onRefreshStateChanged(false);
    }

    private void startRefresh() {
        refreshing = true;
        onRefreshStateChanged(true);
        if (ptrHandler != null) {
            ptrHandler.onRefreshBegin(this);
        }
    }

    /** Hook for the classic frame's header text. */
    protected void onRefreshStateChanged(boolean refreshing) {
    }

    protected View getContentView() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != mHeaderView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A fixed 60 dp here, where the library works out the refresh point from the header's height
     * and a ratio.
     */
    private float getRefreshOffset() {
        return 60 * getResources().getDisplayMetrics().density;
    }

    private void setContentOffset(float offset) {
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (mHeaderView != null) {
            mHeaderView.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (refreshing || dy < touchSlop) {
                    break;
                }
                if (disableWhenHorizontalMove && Math.abs(dx) > Math.abs(dy)) {
                    break;
                }
                if (ptrHandler != null && ptrHandler.checkCanDoRefresh(this, getContentView(), mHeaderView)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        // The finger's travel is halved and the content jumps straight there, and on release or
        // completion it snaps back. The library moves it through its own resistance setting and
        // scrolls it back in an animation. For example, a 150 dp drag sets a 75 dp offset, which
        // passes the 60 dp threshold and refreshes on release.
        float pulled = Math.max(0, (ev.getY() - downY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setContentOffset(pulled);
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (pulled >= getRefreshOffset()) {
                    setContentOffset(getRefreshOffset());
                    startRefresh();
                } else {
                    setContentOffset(0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setContentOffset(0);
                break;
            default:
                break;
        }
        return true;
    }
}
