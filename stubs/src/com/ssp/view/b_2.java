// Stand-in for the SSP ad SDK's splash loader (com.ssp.view, names as the app's code has them): ads are not
// rebuilt. Like the SDK it fetches as soon as it is built, and answers a(String) (no ad) on the main thread;
// a() releases.
package com.ssp.view;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ssp.NoAd;

public class b_2 {

    public b_2(Activity activity, ViewGroup container, ImageView holder, TextView skipView, String posId, final com.ssp.a.e listener) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.a(NoAd.MESSAGE);
            }
        });
    }

    public void a() {
    }
}
