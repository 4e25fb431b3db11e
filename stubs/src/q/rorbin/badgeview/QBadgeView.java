/*
 * Stand-in for QBadgeView 1.1.x (q.rorbin.badgeview), which no registry here serves:
 * binding puts the target into a frame at its place in its parent, with this view drawn over it; the badge is a
 * red circle with the number in white, or a red dot, at the target's top-right corner.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QBadgeView extends View implements Badge {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int badgeNumber;
    private float offsetX;
    private float offsetY;
    private View target;

    public QBadgeView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        backgroundPaint.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
        offsetX = offsetY = 1 * density;
    }

    @Override
    public Badge bindTarget(View view) {
        target = view;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null && !(parent instanceof BadgeContainer)) {
            int index = parent.indexOfChild(view);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            parent.removeView(view);
            BadgeContainer container = new BadgeContainer(getContext());
            parent.addView(container, index, params);
            container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (parent instanceof BadgeContainer && getParent() == null) {
            parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    @Override
    public Badge setBadgeNumber(int badgeNum) {
        badgeNumber = badgeNum;
        setVisibility(badgeNum == 0 ? GONE : VISIBLE);
        invalidate();
        return this;
    }

    @Override
    public int getBadgeNumber() {
        return badgeNumber;
    }

    /** The text drawn in the badge: the number, "99+", or "" for a dot. */
    public String getBadgeText() {
        if (badgeNumber < 0) {
            return "";
        }
        return badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? offsetX * density : offsetX;
        this.offsetY = isDpValue ? offsetY * density : offsetY;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (badgeNumber == 0 || target == null) {
            return;
        }
        // The badge is a fixed-size circle whatever its text, so "99+" can spill past it, unlike
        // QBadgeView, which widens the badge into a rounded rectangle to fit its text.
        float radius = badgeNumber < 0 ? 4 * density : 8 * density;
        float cx = getWidth() - offsetX - radius;
        float cy = offsetY + radius;
        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        if (badgeNumber > 0) {
            canvas.drawText(getBadgeText(), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    /** The frame that holds a target and its badge. */
    static class BadgeContainer extends FrameLayout {
        BadgeContainer(Context context) {
            super(context);
        }
    }
}
