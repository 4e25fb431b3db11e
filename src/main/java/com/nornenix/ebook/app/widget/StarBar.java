/*
 * Keeps one mark in half steps from 0 to 5 and redraws from it. The mark is set either by
 * setStarMark or by a touch when the bar is open. onDraw splits the width into five equal cells,
 * each with a grey dot and a full or half coloured dot over it.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five stars drawn as dots, filled up to the mark (0 to 5, halves shown as half dots). With open
 * stars a touch sets the mark to the star under the finger.
 */
public class StarBar extends View {
    private static final int STAR_COUNT = 5;
    private final Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float starMark;
    private boolean openStar;

    public StarBar(Context context) {
        this(context, null);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fullPaint.setColor(0xFFFFB300);
        emptyPaint.setColor(0xFFD0D0D0);
    }

    /** Whether a touch may change the mark. */
    public void setOpenStar(boolean openStar) {
        this.openStar = openStar;
    }

    public void setStarMark(float mark) {
        // Rounds to the nearest half and clamps: 3.7 gives 3.5, 6 gives 5, and -1 gives 0.
        starMark = Math.max(0, Math.min(STAR_COUNT, Math.round(mark * 2) / 2.0F));
        invalidate();
    }

    public float getStarMark() {
        return starMark;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero width would divide by zero below, so such touches go to the default handling.
        if (!openStar || getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        // Example: width 500 and x 230 give 230*5/500 = 2.3, which is cut to 2, so star 3. A
        // finger past either end is caught by the clamp in setStarMark, and a touch sets whole
        // stars only.
        int star = (int) (event.getX() * STAR_COUNT / getWidth()) + 1;
        setStarMark(star);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) STAR_COUNT;
        float radius = Math.min(cell, getHeight()) / 2.5F;
        float cy = getHeight() / 2F;
        for (int i = 0; i < STAR_COUNT; i++) {
            float cx = cell * i + cell / 2;
            canvas.drawCircle(cx, cy, radius, emptyPaint);
            if (starMark >= i + 1) {
                canvas.drawCircle(cx, cy, radius, fullPaint);
            } else if (starMark > i) {
                // For a half mark, the arc runs from the bottom at 90 degrees clockwise through
                // the left side to the top. useCenter closes it into the left half disc.
                canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 90, 180, true, fullPaint);
            }
        }
    }
}
