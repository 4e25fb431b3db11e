/*
 * Checks the shelf's three ad views. ShelfTextAd loads once, with no reload left queued when the
 * interval is 0. ShelfAdPopup shows its close button once an ssp or csj ad arrives, which the test
 * triggers by calling the popup's SDK listener fields through reflection. ShelfAdView reads the
 * single image URL of a gdt ad.
 */
package com.nornenix.ebook.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.UiWait;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.ssp.listener.SspAdListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShelfAdTest {

    @Test
    public void textAdWithoutIntervalLoadsOnceAndLeavesNothingScheduled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View parent = View.inflate(activity, R.layout.view_shelf_ad_layout, null);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Interval 0 and a single swl entry, with null passed as the last argument.
        new ShelfTextAd().start(activity, parent, new JSONObject("{\"Interval\":0,\"list\":[{\"adpt\":\"swl\",\"adid\":\"t1\"}]}"), null);
        ViewGroup container = (ViewGroup) parent.findViewById(R.id.view_shelf_adview_layout);
        // Steps the main looper one task at a time, sleeping while it is idle so background work
        // can post back, until the ad view is added or 10 s pass.
        long end = System.currentTimeMillis() + 10000;
        while (container.getChildCount() == 0 && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals(1, container.getChildCount());
        // With Interval 0 nothing reposts, so the queue must empty within these 20 steps.
        for (int i = 0; i < 20 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue("no reload is left queued", looper.isIdle());
    }

    @Test
    public void thePopupShowsItsCloseButtonOnceAnSspOrCsjAdIsShown() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String type : new String[]{"ssp", "csj"}) {
            final ShelfAdPopup popup = new ShelfAdPopup(activity, new JSONObject("{\"close\":\"1\",\"list\":[{\"adpt\":\"" + type + "\",\"adid\":\"p1\"}]}"));
            // The popup's listeners are called only after it reports dataLoaded.
            UiWait.until("the popup's config", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return AdScreensTest.field(popup, "dataLoaded").getBoolean(popup);
                }
            });
            // The SDK's answer when an ad arrives.
            if ("ssp".equals(type)) {
                ((SspAdListener) AdScreensTest.field(popup, "sspListener").get(popup)).onAdLoaded();
            } else {
                ((TTAdNative.NativeExpressAdListener) AdScreensTest.field(popup, "ttExpressListener").get(popup))
                        .onNativeExpressAdLoad(Collections.<TTNativeExpressAd>singletonList(new TTNativeExpressAd() {
                            // The popup sets this listener before calling render, which answers at
                            // once with a 320 by 50 view.
                            private ExpressAdInteractionListener listener;

                            public void render() {
                                listener.onRenderSuccess(new View(activity), 320, 50);
                            }

                            public void destroy() {
                            }

                            public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
                                this.listener = listener;
                            }
                        }));
            }
            // For both types, the close button turns VISIBLE once the ad is reported loaded or
            // rendered.
            assertEquals(type, View.VISIBLE, popup.getContentView().findViewById(R.id.adview_close_bt).getVisibility());
        }
    }

    @Test
    public void aShelfGdtAdOfOneLargeImageShowsThatImage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShelfAdView shelf = new ShelfAdView();
        // start gives the shelf a container, and gdtAdListener is read from the shelf after this
        // call.
        shelf.start(activity, new LinearLayout(activity));
        // Records each getImgUrl call, so the assertion shows that it was read exactly once.
        final StringBuilder urls = new StringBuilder();
        NativeADDataRef ad = new NativeADDataRef() {
            public void onExposured(View view) {
            }

            public void onClicked(View view) {
            }

            // Pattern type 4 with an empty image list.
            public int getAdPatternType() {
                return 4;
            }

            public List<String> getImgList() {
                return Collections.emptyList();
            }

            public String getIconUrl() {
                return "icon";
            }

            public String getImgUrl() {
                urls.append("image");
                return "image";
            }

            public String getTitle() {
                return "Gdt ad";
            }

            public String getDesc() {
                return "";
            }
        };
        ((NativeAD.NativeAdListener) AdScreensTest.field(shelf, "gdtAdListener").get(shelf)).onADLoaded(Collections.singletonList(ad));
        // The shelf read the ad's single image URL once.
        assertEquals("image", urls.toString());
    }
}
