/*
 * Provides polling and list helpers for UI tests that wait on background work. until alternates
 * idling the main looper, checking a condition and sleeping 20 ms, and fails after 15 seconds. The
 * other helpers count a RecyclerView's data rows, lay the list out and tap a row, and pop intents
 * the application has started.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Test support: waits on the book server stand-in while the main looper runs. */
public final class UiWait {
    private UiWait() {
    }

    /**
     * The deadline is fixed once, 15000 ms after the call. The condition is still checked on the
     * pass after the deadline, and fail is only called once that check is false.
     */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs callbacks that background threads posted to the main thread, so
            // the condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The sleep gives background threads time to make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Waits for the error report: a chooser around a mail (ACTION_SENDTO) whose subject holds the given text. */
    public static void untilErrorMail(final String subject) throws Exception {
        until("the error mail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll pops one started intent. Intents that do not match are dropped for
                // good.
                Intent chooser = nextStarted();
                Intent mail = chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                return mail != null && Intent.ACTION_SENDTO.equals(mail.getAction())
                        && mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(subject);
            }
        });
    }

    /** The rows of data, without header and load-more rows. */
    public static int count(RecyclerView list) {
        if (list.getAdapter() instanceof BaseQuickAdapter) {
            return ((BaseQuickAdapter) list.getAdapter()).getData().size();
        }
        // An adapter that has not been set counts as zero rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Lays the whole list out, as if it were scrolled through to its end. */
    public static void layout(RecyclerView list) {
        // The width is exactly 1080. The height may grow to 20000, so every row is laid out, up to
        // that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    /** Lays the list out and taps the row at the position. */
    public static void click(RecyclerView list, int position) {
        layout(list);
        // findViewHolderForAdapterPosition returns null for a position that was not laid out. The
        // click would then throw a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted to the main looper before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted() {
        // Pops from the application's record of started activities, so each call returns a
        // different intent, or null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
