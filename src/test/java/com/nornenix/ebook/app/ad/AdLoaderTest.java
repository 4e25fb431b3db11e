/*
 * Checks that AdLoader.loadBanner tries a slot's list in order, moving to the next SDK type each
 * time the current one logs "no ad" under the ebook tag. After all four entries fail, the banner
 * container stays empty, yet the close button still reports one event to the callback.
 */
package com.nornenix.ebook.app.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.callback.AdCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private final List<Integer> events = new ArrayList<>();

    @Test
    public void eachSdkTypeIsTriedWhenTheOneBeforeHasNoAd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View banner = View.inflate(activity, R.layout.view_shelf_ad_layout, null);
        JSONObject slot = new JSONObject("{\"Interval\":0,\"close\":\"1\",\"list\":[{\"adpt\":\"gdt\",\"adid\":\"1\"},"
                + "{\"adpt\":\"csj\",\"adid\":\"2\"},{\"adpt\":\"ssp\",\"adid\":\"3\"},{\"adpt\":\"swl\",\"adid\":\"4\"}]}");
        // Cleared first, so only this load's log lines are counted.
        ShadowLog.clear();
        AdLoader loader = new AdLoader();
        loader.loadBanner(activity, banner, slot, new AdCallback() {
            @Override
            public void onAdEvent(int event) {
                events.add(event);
            }
        });
        // The tries run as tasks on the main looper, so it is drained before the count.
        shadowOf(Looper.getMainLooper()).idle();

        int noAd = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ebook")) {
            if (item.msg.contains("no ad")) {
                noAd++;
            }
        }
        assertEquals("one try per entry", 4, noAd);
        assertEquals(0, ((ViewGroup) banner.findViewById(R.id.view_shelf_adview_layout)).getChildCount());

        // A click on close sends exactly one event to the callback, with code 41.
        banner.findViewById(R.id.adview_close_bt).performClick();
        assertEquals(1, events.size());
        assertEquals(41, (int) events.get(0));
    }
}
