/*
 * Renders the source drawable into a full-size bitmap, scales it down to at most 12 pixels wide
 * and back up with filtering, and sets the result on the target. with and from only store their
 * arguments. into does all the work, once per call.
 */
package com.nornenix.ebook.app.widget.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Blurs the picture of one ImageView into another: with(context).from(source).into(target). The
 * picture is shrunk to a few pixels and stretched back with filtering, which smears it.
 */
public class ImageLoadBuilder {
    private static final int SMALL_SIZE = 12;
    private final Context context;
    private ImageView source;

    private ImageLoadBuilder(Context context) {
        this.context = context;
    }

    public static ImageLoadBuilder with(Context context) {
        return new ImageLoadBuilder(context);
    }

    public ImageLoadBuilder from(ImageView source) {
        this.source = source;
        return this;
    }

    public void into(ImageView target) {
        Drawable drawable = source == null ? null : source.getDrawable();
        if (drawable == null || target == null) {
            return;
        }
        // Drawables without an intrinsic size report -1, so the size falls back to 1.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap full = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(full);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        // The source's own bounds are put back so the view showing it is not disturbed.
        drawable.setBounds(bounds);
        int sw = Math.max(1, Math.min(SMALL_SIZE, w));
        // Example: a 600x900 picture shrinks to 12x18 and is stretched back to 600x900. Meanwhile
        // it holds a full-size bitmap of 600*900*4 bytes.
        int sh = Math.max(1, sw * h / w);
        Bitmap small = Bitmap.createScaledBitmap(full, sw, sh, true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, w, h, true);
        target.setImageDrawable(new BitmapDrawable(context.getResources(), blurred));
    }
}
