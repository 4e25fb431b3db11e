/*
 * Draws the current page of a PageFactory over a background colour and turns pages from single
 * taps and swipes, with no animation. Touches go through the PageTouchListener, which can refuse a
 * whole gesture, allow or block each direction and handle the centre tap. The OnDrawMoveListener
 * is told just before and just after each turn.
 */
package com.nornenix.ebook.app.ui.book.simulation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nornenix.ebook.app.listener.OnDrawMoveListener;
import com.nornenix.ebook.app.ui.book.PageFactory;

/**
 * The simulation page mode: draws the current page over the pager and turns it by touch. A tap on
 * the left third or a swipe to the right goes back, a tap on the right or a swipe to the left
 * goes on, and a tap in the middle calls onCenterClick. The turn is plain, without a curl.
 */
public class PageView extends View {

    public interface PageTouchListener {
        boolean canTurnPrevious();

        boolean canTurnNext();

        void onCenterClick();

        boolean interceptTouch();

        void onTurnCancel();
    }

    private PageFactory pageFactory;
    private PageTouchListener touchListener;
    private OnDrawMoveListener drawMoveListener;
    private int bgColor;
    private float downX;
    /**
     * Horizontal travel beyond this many pixels counts as a swipe; anything less is a tap, judged
     * by where the finger lifts.
     */
    private final int touchSlop;

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageFactory(PageFactory pageFactory) {
        this.pageFactory = pageFactory;
    }

    public void setTouchListener(PageTouchListener listener) {
        touchListener = listener;
    }

    public void setOnDrawMoveListener(OnDrawMoveListener listener) {
        drawMoveListener = listener;
    }

    public void setBgColor(int color) {
        bgColor = color;
        invalidate();
    }

    /**
     * A turn completes at once inside onTouchEvent, so there is never an animation running.
     */
    public boolean isAnimating() {
        return false;
    }

    public void resetSize() {
        requestLayout();
        invalidate();
    }

    public void refreshTheme() {
        invalidate();
    }

    public void onOrientationChanged() {
        resetSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        if (pageFactory != null) {
            PageFactory.drawPage(getContext(), canvas, pageFactory.getCurrentPage(), getWidth(), getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener == null || pageFactory == null) {
            return false;
        }
        // Declining the down event when the listener intercepts means this view gets no further
        // events of that gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchListener.interceptTouch()) {
                return false;
            }
            downX = event.getX();
            return true;
        }
        // Move and other non-up events are consumed but change nothing; the decision is made only
        // on release.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float dx = event.getX() - downX;
        boolean next;
        // Example with width 900 and slop 16: a release at 450 after a 5-pixel drift is a centre
        // tap (strictly between 300 and 600); a release at 700 turns forward; a drag from 500 to
        // 200 gives dx -300, a swipe forward. A tap exactly at 300 falls to the else branch and
        // goes back.
        if (Math.abs(dx) > touchSlop) {
            next = dx < 0;
        } else if (event.getX() > getWidth() / 3f && event.getX() < getWidth() * 2 / 3f) {
            touchListener.onCenterClick();
            return true;
        } else {
            next = event.getX() >= getWidth() * 2 / 3f;
        }
        // A blocked direction reports onTurnCancel and the page stays as it is.
        if (next ? !touchListener.canTurnNext() : !touchListener.canTurnPrevious()) {
            touchListener.onTurnCancel();
            return true;
        }
        if (drawMoveListener != null) {
            drawMoveListener.onDrawMove(true);
        }
        if (next) {
            pageFactory.simulateNextPage();
        } else {
            pageFactory.simulatePreviousPage();
        }
        invalidate();
        if (drawMoveListener != null) {
            drawMoveListener.onDrawMove(false);
        }
        return true;
    }
}
