/*
 * Reveals a bitmap by timed animation in one of two modes picked from the shelf settings. In mode
 * 0 a bottom-aligned strip showing the image's lower part shrinks from its current height to zero.
 * In any other mode a second child widens to the full screen width. ValueAnimator update callbacks
 * write each step into the child layout params, and a separate CountDownTimer of the same length
 * reports completion to the listener. Touch drags move the position by hand. A release past the
 * touch slop commits the position and restarts the scroll, while a shorter touch is reported as a
 * tap.
 */
package com.nornenix.ebook.app.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.book.BookShelfManager;

public class ScrollPaintView extends RelativeLayout
{
    /**
     * Child views and their layout params are looked up in onFinishInflate, so they must exist
     * before any scroll, reset or touch call.
     */
    private ImageView contentImage;
    private View rollAroundView;
    private RelativeLayout contentLayout;
    private RelativeLayout.LayoutParams contentImageParams;
    private RelativeLayout.LayoutParams rollAroundParams;
    private RelativeLayout.LayoutParams contentLayoutParams;

    private int touchSlop;
    /**
     * 0 selects vertical mode and any other value selects horizontal mode; it is re-read from
     * BookShelfManager on each startScroll.
     */
    private int scrollMode;
    /**
     * Starts as the screen height, is replaced by the bitmap height in setImage, and bounds the
     * vertical range used by setScroll.
     */
    private int viewHeight;
    private int screenWidth;
    /**
     * Milliseconds for a full run; setScrollSpeed overwrites this default.
     */
    private int scrollDuration = 30 * 1000;

    private ObjectAnimator animator;
    private CountDownTimer timer;
    private ScrollPaintListener listener;

    /**
     * Height the next vertical run starts from; 0 means start from the full viewHeight.
     */
    private int targetHeight;
    /**
     * Last visible height, kept by the animator and by drag releases so a stopped run can resume
     * there.
     */
    private int savedHeight;
    private int currentWidth;

    /**
     * Result of the current drag; 0 means no drag in that mode, and it is committed only on
     * ACTION_UP.
     */
    private int tempHeight;
    private int tempWidth;

    private int lastMoveY;
    private int downY;
    private int moveY;

    /**
     * Set by setScroll when a drag passes either end and cleared on ACTION_UP; while either is
     * set, vertical moves are ignored.
     */
    private boolean reachedBottom;
    private boolean reachedTop;

    /**
     * Converts vertical finger travel into horizontal width change.
     */
    private float aspectRatio;

    public ScrollPaintView(Context context)
    {
        this(context, null);
    }

    public ScrollPaintView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScrollPaintView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Distance that separates a tap from a drag on ACTION_UP.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        DisplayMetrics metrics = getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        viewHeight = metrics.heightPixels;
        // For example, 1080 / 1920 gives 0.5625.
        aspectRatio = screenWidth * 1.0f / viewHeight * 1.0f;
        setScrollSpeed(BookShelfManager.getInstance().getScrollSpeed());
    }

    /**
     * Resumes from currentWidth, scaling the time to the remaining width with whole milliseconds
     * per pixel. For example, with 30000 ms and width 1080, 30000 / 1080 = 27 ms per pixel, so
     * from width 540 the run takes 540 * 27 = 14580 ms.
     */
    private void startHorizontalScroll()
    {
        final long duration;
        if (currentWidth == 0)
        {
            duration = scrollDuration;
        }
        else
        {
            long timePerPixel = scrollDuration / screenWidth;
            duration = (screenWidth - currentWidth) * timePerPixel;
        }
        // Each animated value is applied through setWidth and stored in currentWidth, so
        // stopScroll leaves the position where the next run resumes.
        animator = ObjectAnimator.ofInt(this, "width", new int[]{currentWidth, screenWidth});
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int width = (int) animation.getAnimatedValue();
                setWidth(width);
                currentWidth = width;
            }
        });
        // Runs beside the animator for the same duration and only reports completion; stopScroll
        // cancels both.
        timer = new CountDownTimer(duration, duration)
        {

            @Override
            public void onTick(long millisUntilFinished)
            {

            }

            @Override
            public void onFinish()
            {
                if (listener != null)
                {
                    listener.onScrollComplete();
                }
            }
        };
        timer.start();
    }

    /**
     * Casts the context to AppCompatActivity, so the view must be hosted in one. From API 17 real
     * metrics are used, which include screen areas taken by system decorations.
     */
    private DisplayMetrics getDisplayMetrics()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            ((AppCompatActivity) (getContext())).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }
        else
        {
            ((AppCompatActivity) (getContext())).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return metrics;
    }

    private void startVerticalScroll()
    {
        // A zero targetHeight means a first run or a run after resetScroll, so the full height is
        // used; otherwise the run resumes from savedHeight.
        if (targetHeight == 0)
        {
            targetHeight = viewHeight;
        }
        else
        {
            targetHeight = savedHeight;
        }
        final long duration;
        if (targetHeight == 0)
        {
            duration = scrollDuration;
        }
        else
        {
            // The per-pixel rule for height, kept as a fraction so that an image taller than the
            // duration in ms still takes its time. For example, 30000 / 1920 = 15.625 ms per pixel,
            // and from height 960 the duration is 15000 ms.
            double timePerPixel = scrollDuration * 1.0 / viewHeight;
            duration = (long) (targetHeight * timePerPixel);
        }
        // Counts the visible height down to zero. The update listener applies each value through
        // setScroll and records it in savedHeight.
        animator = ObjectAnimator.ofInt(this, "height", new int[]{targetHeight, 0});
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int height = (int) animation.getAnimatedValue();
                setScroll(height);
                savedHeight = height;
            }
        });
        timer = new CountDownTimer(duration, duration)
        {

            @Override
            public void onTick(long millisUntilFinished)
            {

            }

            @Override
            public void onFinish()
            {
                if (listener != null)
                {
                    listener.onScrollComplete();
                }
            }
        };
        timer.start();
    }

    // Clamps the visible height to [0, viewHeight] and shifts the image so its bottom part stays shown
    private void setScroll(int height)
    {
        // Only drags can pass these bounds. The animator stays within them.
        if (height > viewHeight)
        {
            reachedBottom = true;
            height = viewHeight;
        }
        else if (height < 0)
        {
            reachedTop = true;
            height = 0;
        }
        contentLayoutParams.height = height;
        contentLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        contentLayout.setLayoutParams(contentLayoutParams);
        contentImageParams.height = viewHeight;
        // For example, with viewHeight 1920 and height 480 the top margin is -1440, so only the
        // image's bottom 480 pixels fall inside the bottom-aligned strip.
        contentImageParams.topMargin = height - viewHeight;
        contentImage.setLayoutParams(contentImageParams);
    }

    /**
     * Applies the width unclamped, so drag values outside 0 to screenWidth reach the layout. They
     * are clamped only when committed on ACTION_UP.
     */
    private void setWidth(int width)
    {
        rollAroundParams.width = width;
        rollAroundView.setLayoutParams(rollAroundParams);
    }

    /**
     * Recomputes screen size and ratio, which replaces any bitmap height set by setImage. It also
     * reapplies the speed setting but does not restart a running scroll.
     */
    public void onOrientationChanged()
    {
        DisplayMetrics metrics = getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        viewHeight = metrics.heightPixels;
        aspectRatio = screenWidth * 1.0f / viewHeight * 1.0f;
        setScrollSpeed(BookShelfManager.getInstance().getScrollSpeed());
    }

    public boolean isScrolling()
    {
        if (animator != null && animator.isRunning())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void startScroll()
    {
        // The mode is read again here, so a settings change takes effect on the next start or drag
        // release.
        scrollMode = BookShelfManager.getInstance().getScrollMode();
        if (scrollMode == 0)
        {
            contentLayout.setVisibility(VISIBLE);
            rollAroundView.setVisibility(GONE);
            startVerticalScroll();
        }
        else
        {
            contentLayout.setVisibility(GONE);
            rollAroundView.setVisibility(VISIBLE);
            startHorizontalScroll();
        }
    }

    /**
     * Positions stay in savedHeight and currentWidth, so a later startScroll continues from where
     * this stopped.
     */
    public void stopScroll()
    {
        if (timer != null)
        {
            timer.cancel();
        }
        if (animator != null)
        {
            animator.cancel();
        }
    }

    /**
     * Clearing targetHeight makes the next vertical run start from the full height. The whole
     * image is shown and the horizontal strip is collapsed to zero width. Running animations are
     * not stopped here.
     */
    public void resetScroll()
    {
        targetHeight = 0;
        savedHeight = 0;
        setScroll(viewHeight);
        currentWidth = 0;
        rollAroundParams.width = 0;
        rollAroundView.setLayoutParams(rollAroundParams);
    }

    /**
     * Does not call super. It requires the inflated layout to contain the three ids, each with
     * RelativeLayout params.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onFinishInflate()
    {
        rollAroundView = findViewById(R.id.roll_around_view);
        rollAroundParams = (LayoutParams) rollAroundView.getLayoutParams();
        contentLayout = (RelativeLayout) findViewById(R.id.roll_content_layout);
        contentLayoutParams = (LayoutParams) contentLayout.getLayoutParams();
        contentImage = (ImageView) findViewById(R.id.roll_content_view);
        contentImageParams = (LayoutParams) contentImage.getLayoutParams();
        contentImage.setLayoutParams(contentImageParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Raw screen Y drives both modes; in horizontal mode vertical finger travel changes the
        // width.
        int scrollY = (int) event.getRawY();
        boolean handled;
        switch (event.getAction())
        {
            // Claims the gesture from parent views, halts any running scroll and resets the drag
            // state to this touch.
            case MotionEvent.ACTION_DOWN:
                requestDisallowInterceptTouchEvent(true);
                tempHeight = 0;
                tempWidth = 0;
                lastMoveY = 0;
                downY = scrollY;
                moveY = scrollY;
                stopScroll();
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollMode == 0)
                {
                    // Vertical mode ignores further moves once an edge has been hit
                    if (!reachedBottom && !reachedTop)
                    {
                        moveY = scrollY;
                        if (lastMoveY != 0)
                        {
                            moveY = lastMoveY;
                        }
                        if (moveY > downY)
                        {
                            if (reachedTop)
                            {
                                lastMoveY = moveY;
                            }
                            // Dragging down shrinks the strip. For example, with savedHeight 960,
                            // downY 500 and moveY 700, the height becomes 760. The floor of 1
                            // keeps tempHeight nonzero so ACTION_UP still commits it.
                            tempHeight = savedHeight - Math.abs(moveY - downY);
                            tempHeight = tempHeight <= 1 ? 1 : tempHeight;
                            setScroll(tempHeight);
                        }
                        else
                        {
                            if (reachedBottom)
                            {
                                lastMoveY = moveY;
                            }
                            // Dragging up grows the strip; setScroll clamps at viewHeight and sets
                            // reachedBottom, which freezes later moves in this gesture.
                            tempHeight = savedHeight + Math.abs(moveY - downY);
                            setScroll(tempHeight);
                        }
                    }
                }
                else
                {
                    moveY = scrollY;
                    if (moveY > downY)
                    {
                        // Movement is measured from the down point, not from the previous move.
                        // For example, with ratio 0.5625 a 200-pixel drag adds 112 to the width.
                        tempWidth = currentWidth + (int) ((moveY - downY) * aspectRatio);
                        setWidth(tempWidth);
                    }
                    else
                    {
                        tempWidth = currentWidth - (int) ((downY - moveY) * aspectRatio);
                        setWidth(tempWidth);
                    }
                }
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                requestDisallowInterceptTouchEvent(false);
                // Only vertical finger distance is compared with the slop, in both modes.
                if (Math.abs(moveY - downY) > touchSlop)
                {
                    // A zero tempHeight or tempWidth means that mode was not dragged and leaves
                    // its stored position unchanged.
                    if (tempHeight != 0)
                    {
                        savedHeight = tempHeight;
                        if (savedHeight > viewHeight)
                        {
                            savedHeight = viewHeight;
                        }
                        else if (savedHeight < 0)
                        {
                            savedHeight = 0;
                        }
                    }
                    if (tempWidth != 0)
                    {
                        if (tempWidth < 0)
                        {
                            tempWidth = 0;
                        }
                        else if (tempWidth > screenWidth)
                        {
                            tempWidth = screenWidth;
                        }
                        currentWidth = tempWidth;
                    }
                    if (this.listener != null)
                    {
                        listener.onStateChanged(false);
                    }
                    // Restarts from the committed position, using whichever mode the settings now
                    // hold.
                    startScroll();
                }
                else
                {
                    if (this.listener != null)
                    {
                        listener.onStateChanged(true);
                    }
                }
                // Edge flags live for one gesture only.
                reachedBottom = false;
                reachedTop = false;
                handled = true;
                break;
            default:
                // Other actions, including ACTION_CANCEL, go to RelativeLayout and leave the drag
                // state and the intercept request as they were.
                handled = super.onTouchEvent(event);
                break;
        }

        return handled;
    }

    /**
     * A null bitmap is ignored and leaves the previous height and image.
     */
    public void setImage(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            // The scroll range and per-pixel timing follow the bitmap height from here on.
            // onOrientationChanged() puts the screen height back.
            viewHeight = bitmap.getHeight();
            if (contentImage != null)
            {
                contentImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * A null argument is ignored, so the previous listener stays registered.
     */
    public void setScrollPaintCompleteListener(ScrollPaintListener listener)
    {
        if (listener != null)
        {
            this.listener = listener;
        }
    }

    /**
     * Levels 1 to 12 map to 60 s down to 5 s in 5-second steps, so higher levels scroll faster.
     * Any other value keeps the current duration.
     */
    public void setScrollSpeed(int speed)
    {
        switch (speed)
        {
            case 1:
                scrollDuration = 60 * 1000;
                break;
            case 2:
                scrollDuration = 55 * 1000;
                break;
            case 3:
                scrollDuration = 50 * 1000;
                break;
            case 4:
                scrollDuration = 45 * 1000;
                break;
            case 5:
                scrollDuration = 40 * 1000;
                break;
            case 6:
                scrollDuration = 35 * 1000;
                break;
            case 7:
                scrollDuration = 30 * 1000;
                break;
            case 8:
                scrollDuration = 25 * 1000;
                break;
            case 9:
                scrollDuration = 20 * 1000;
                break;
            case 10:
                scrollDuration = 15 * 1000;
                break;
            case 11:
                scrollDuration = 10 * 1000;
                break;
            case 12:
                scrollDuration = 5 * 1000;
                break;
        }
    }

    /**
     * Callbacks for the owner: completion when a run's timer finishes, and a state change on each
     * touch release.
     */
    public interface ScrollPaintListener
    {
        void onScrollComplete();

        // tapped is true when the touch ended within the touch slop
        void onStateChanged(boolean tapped);
    }

}
