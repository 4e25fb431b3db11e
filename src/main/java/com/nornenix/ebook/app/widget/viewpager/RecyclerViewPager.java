/*
 * Keeps one LinearLayoutManager and one PagerSnapHelper for the view's whole life, and
 * setScrollType switches them between the two modes. currentPosition is the shared state. turnTo
 * and jumpTo set it when code turns a page, and updatePosition sets it from what the layout
 * manager sees after a scroll by hand. Every change goes through setPosition to the page listener.
 * In horizontal mode the position is settled only when scrolling stops, after the snap; in
 * vertical mode it follows the scroll as it happens.
 */
package com.nornenix.ebook.app.widget.viewpager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The reader's page list: pages side by side that snap one at a time (horizontal), or one long
 * strip that scrolls freely (vertical). It reports the page in view as the current position.
 */
public class RecyclerViewPager extends RecyclerView {

    public enum ScrollType {
        horizontal, vertical
    }

    public interface OnPageChangedListener {
        void onPageChanged(int position);
    }

    private final LinearLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private ScrollType scrollType;
    private OnPageChangedListener pageListener;
    private int currentPosition;
    private boolean smoothScroll;
    private boolean autoPage;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        // scrollType is still null here, so this call does not return early and it attaches the
        // snap helper.
        setScrollType(ScrollType.horizontal);
    }

    public void setScrollType(ScrollType type) {
        if (type == scrollType) {
            return;
        }
        scrollType = type;
        if (type == ScrollType.horizontal) {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            snapHelper.attachToRecyclerView(this);
        } else {
            // The snap helper is detached so that the vertical strip can stop anywhere instead of
            // snapping to a page.
            snapHelper.attachToRecyclerView(null);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }
        // Keeps the same page at the start of the view after the switch.
        layoutManager.scrollToPositionWithOffset(currentPosition, 0);
    }

    public ScrollType getViewPagerType() {
        return scrollType;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        pageListener = listener;
    }

    /** Whether turnTo animates the turn. */
    public void setUpSmoothScroll(boolean smooth) {
        smoothScroll = smooth;
    }

    public void setAutoPage(boolean autoPage) {
        this.autoPage = autoPage;
    }

    public boolean isAutoPage() {
        return autoPage;
    }

    /** Turns to a page, animated when smooth scrolling is on. */
    public void turnTo(int position) {
        if (smoothScroll) {
            // The position is set and reported before the animation starts; once scrolling stops,
            // updatePosition checks it against what is actually in view.
            setPosition(position);
            smoothScrollToPosition(position);
        } else {
            jumpTo(position);
        }
    }

    /** Shows a page at once. */
    public void jumpTo(int position) {
        layoutManager.scrollToPositionWithOffset(position, 0);
        setPosition(position);
    }

    private void setPosition(int position) {
        currentPosition = position;
        if (pageListener != null) {
            pageListener.onPageChanged(position);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            updatePosition();
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Horizontal scrolls are left to onScrollStateChanged, so a half-dragged page is not
        // reported before the snap settles.
        if (scrollType == ScrollType.vertical && getScrollState() != SCROLL_STATE_IDLE) {
            updatePosition();
        }
    }

    private void updatePosition() {
        // The first page fully in view wins; when none is, as with a page taller than the screen
        // in the vertical strip, the first partly visible page is taken.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == NO_POSITION) {
            position = layoutManager.findFirstVisibleItemPosition();
        }
        // Only a real change is reported, so repeated idle events do not call the listener again.
        if (position != NO_POSITION && position != currentPosition) {
            setPosition(position);
        }
    }
}
