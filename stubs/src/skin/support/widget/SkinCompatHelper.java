/*
 * Stand-in for Android-skin-support 3.x (skin.support.widget), which no registry here serves:
 * only the app's own resources can be skinned; a framework resource id counts as none (0).
 */
package skin.support.widget;

/**
 * Lacks the library's abstract applySkin method.
 */
public abstract class SkinCompatHelper {

    public static final int INVALID_ID = 0;

    public static int checkResourceId(int resId) {
        return (resId >>> 24) == 0x01 ? INVALID_ID : resId;
    }
}
