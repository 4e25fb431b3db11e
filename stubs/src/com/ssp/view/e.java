// Stand-in for the SSP ad SDK's reward video loader (com.ssp.view, names as the app's code has them): ads are not
// rebuilt. a(Activity, posId, [now,] listener) loads and answers a(String) (no ad) on the main thread, so a()
// (ready) stays false and a(Activity) (show) has nothing to show; b() releases.
package com.ssp.view;

import android.app.Activity;

import com.ssp.NoAd;

public class e {
    private boolean loaded;

    public void a(Activity activity, String posId, boolean now, final com.ssp.a.c_2 listener) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                listener.a(NoAd.MESSAGE);
            }
        });
    }

    public void a(Activity activity, String posId, com.ssp.a.c_2 listener) {
        a(activity, posId, true, listener);
    }

    public boolean a() {
        return loaded;
    }

    public void a(Activity activity) {
    }

    public void b() {
        loaded = false;
    }
}
