/*
 * Process-wide static state for screen geometry and the reading mode. The bar and screen heights
 * are plain fields that callers fill in. immersionRead is loaded from SpHelper when the class
 * initialises and is written back through setImmersionRead. applyCutout probes the window insets
 * and then calls setCutoutMode, which records in cutoutEnabled whether the window now uses the
 * cutout. The cutout calls do nothing below Android 9.
 */
package com.nornenix.ebook.app.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.nornenix.ebook.app.utils.SpHelper;

/**
 * Sizes of the screen and its bars (measured by the home screen), the display cutout state and the immersive
 * reading setting, shared by the screens.
 */
public class ScreenMetrics {
    private static final String KEY_IMMERSION_READ = "SP_IMMERSION_READ_KEY";

    public static int statusBarHeight;
    public static int navigationBarHeight;
    public static int screenHeight;
    /** while true the reader ignores size changes of its page view */
    public static boolean ignoreSizeChange;
    /** the screen has a cutout that the window draws around */
    public static boolean hasCutout;
    /**
     * Read during class initialisation; readImmersionRead turns any exception into false so that
     * the class still loads.
     */
    public static boolean immersionRead = readImmersionRead();
    /**
     * Set only by setCutoutMode and read through isCutoutEnabled.
     */
    private static boolean cutoutEnabled;

    private static boolean readImmersionRead() {
        try {
            return SpHelper.getInstance().getBoolean(KEY_IMMERSION_READ, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setImmersionRead(boolean immersion) {
        immersionRead = immersion;
        // Keeps the static field and the stored value in step, so the next process start reads the
        // same setting.
        SpHelper.getInstance().putBoolean(KEY_IMMERSION_READ, immersion);
    }

    /** The full height of the display, bars included. */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            // getRealMetrics counts the status and navigation bars; the fallback below uses the
            // resources' display metrics instead.
            wm.getDefaultDisplay().getRealMetrics(metrics);
            return metrics.heightPixels;
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Display cutouts exist from Android 9 on. */
    public static boolean isCutoutSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** Whether the window is laid out into the cutout area. */
    public static boolean isCutoutEnabled() {
        return cutoutEnabled;
    }

    /** Finds whether the screen has a cutout and, if so, lays the window out into it. */
    public static void applyCutout(Activity activity) {
        if (!isCutoutSupported()) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // getRootWindowInsets is null while the decor view is not attached, so a call made before
        // attachment reports no cutout and switches the cutout mode to default.
        WindowInsets insets = decor.getRootWindowInsets();
        hasCutout = insets != null && insets.getDisplayCutout() != null;
        setCutoutMode(activity, hasCutout, true);
    }

    /**
     * Lays the window out into the cutout (short edges) or keeps it clear of it; fullScreen also hides the status
     * bar while the window uses the cutout.
     */
    public static void setCutoutMode(Activity activity, boolean useCutout, boolean fullScreen) {
        if (!isCutoutSupported()) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = useCutout
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        // The changed attributes take effect only once they are set back on the window.
        activity.getWindow().setAttributes(params);
        if (useCutout && fullScreen) {
            // setSystemUiVisibility replaces every earlier flag on the decor view; turning the
            // cutout off leaves these flags as they are.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        cutoutEnabled = useCutout;
    }
}
