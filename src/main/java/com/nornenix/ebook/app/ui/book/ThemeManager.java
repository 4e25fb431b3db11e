/*
 * Holds one shared text style for reader pages and builds the TextPaint they draw with. Colour is
 * set directly or by night mode, while size, line spacing and font path come from
 * BookShelfManager: size is read on every getPaint call, spacing and font only on first use and
 * again when refreshSpacing or setFontPath is called. getPaint returns the same TextPaint every
 * time, restyled in place, so all callers share one mutable object.
 */
package com.nornenix.ebook.app.ui.book;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.nornenix.ebook.app.utils.DisplayUtils;

import java.io.File;

/**
 * The page text style: colour (night or the background's preset), font, size and line spacing.
 * Size and spacing come from the reader settings in BookShelfManager.
 */
public class ThemeManager {

    public enum Mode {
        night, normal
    }

    private static ThemeManager instance;
    private Mode mode = Mode.normal;
    private int textColor = 0xFF414141;
    /**
     * -1 means not read yet, so getLineSpacing loads it on first call; any value of zero or more
     * is kept until refreshSpacing runs again.
     */
    private int lineSpacing = -1;
    private Typeface typeface;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Created lazily under the class lock; the other methods take no lock.
     */
    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        // Only night mode changes the colour here; normal mode keeps whatever colour is current,
        // so setTextColor has to supply it.
        if (mode == Mode.night) {
            textColor = Color.parseColor("#888888");
        }
    }

    public Mode getMode() {
        return mode;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** Re-reads the line spacing setting. */
    public void refreshSpacing() {
        lineSpacing = DisplayUtils.dp2px(BookShelfManager.getInstance().getLineSpacing());
    }

    public int getLineSpacing() {
        if (lineSpacing < 0) {
            refreshSpacing();
        }
        return lineSpacing;
    }

    /** Uses the font file at path, or the default font when there is none. */
    public void setFontPath(String path) {
        Typeface font = Typeface.DEFAULT;
        // An empty path, a path that is not a regular file, or a font that throws while loading
        // all leave Typeface.DEFAULT.
        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
            try {
                font = Typeface.createFromFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        typeface = font;
    }

    /** The paint for page text, at the current size, font and colour. */
    public TextPaint getPaint() {
        // The font is loaded once, on the first call; a later change of font path takes effect
        // only through setFontPath.
        if (typeface == null) {
            setFontPath(BookShelfManager.getInstance().getFontPath());
        }
        paint.setTextSize(DisplayUtils.dp2px(BookShelfManager.getInstance().getTextSize()));
        paint.setTypeface(typeface);
        paint.setColor(textColor);
        return paint;
    }
}
