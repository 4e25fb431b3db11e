/*
 * Stand-in for QBadgeView 1.1.x (q.rorbin.badgeview), which no registry here serves:
 * a number or dot badge bound to a target view.
 */
package q.rorbin.badgeview;

import android.view.View;

/**
 * Declares only four of the library's Badge methods.
 */
public interface Badge {

    /** n > 0 shows n (99+ above 99), a negative n shows a dot, 0 hides the badge. */
    Badge setBadgeNumber(int badgeNum);

    int getBadgeNumber();

    /** Offsets from the target's top-right corner, in dp when isDpValue. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge bindTarget(View view);
}
