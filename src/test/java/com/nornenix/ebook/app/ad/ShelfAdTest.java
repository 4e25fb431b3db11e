package com.nornenix.ebook.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShelfAdTest {

    @Test
    public void textAdWithoutIntervalLoadsOnceAndLeavesNothingScheduled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View parent = View.inflate(activity, R.layout.view_shelf_ad_layout, null);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        new ShelfTextAd().start(activity, parent, new JSONObject("{\"Interval\":0,\"list\":[{\"adpt\":\"swl\",\"adid\":\"t1\"}]}"), null);
        ViewGroup container = (ViewGroup) parent.findViewById(R.id.view_shelf_adview_layout);
        long end = System.currentTimeMillis() + 10000;
        while (container.getChildCount() == 0 && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals(1, container.getChildCount());
        for (int i = 0; i < 20 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue("no reload is left queued", looper.isIdle());
    }
}
