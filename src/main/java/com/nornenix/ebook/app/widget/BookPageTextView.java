/*
 * A text view that rebuilds its own text on every invalidate, from the stored page numbers, the
 * current time and BatteryReceiver's level. So a plain invalidate also refreshes the clock and
 * battery; setPage stores the numbers and then invalidates.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.nornenix.ebook.app.receiver.BatteryReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The long-page mode's bottom strip: page number, clock and battery level.
 */
public class BookPageTextView extends AppCompatTextView {
    private int readPage;
    private int allPage;
    private boolean ready;

    public BookPageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ready is false while the superclass constructor runs, which may call invalidate before
        // this object is set up; from here on, invalidate writes the text.
        ready = true;
    }

    public void setPage(int readPage, int allPage) {
        this.readPage = readPage;
        this.allPage = allPage;
        invalidate();
    }

    /** For example "3/12  21:05  80%". */
    public static String pageText(int readPage, int allPage) {
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        return readPage + "/" + allPage + "  " + time + "  " + BatteryReceiver.getLevel() + "%";
    }

    /** Redraws with the current page, clock and battery level. */
    @Override
    public void invalidate() {
        if (ready) {
            String text = pageText(readPage, allPage);
            // setText calls invalidate itself, so setting only text that changed keeps that nested
            // call from setting the text again and again.
            if (!text.contentEquals(getText())) {
                setText(text);
            }
        }
        super.invalidate();
    }
}
