// Stand-in for the SWL ad SDK's AdManager (com.xyz.mobads.sdk): ads are not rebuilt.
// It holds no ads, so both cached lists are empty (each ask is noted in NoAd.ASKED) and no ad click is routed;
// openBrowser opens the link's page.
package com.xyz.mobads.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xyz.mobads.sdk.bean.BqAdView;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private String host;
    private long clearAdTimer;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void setAppSid(Context context, String host) {
        this.host = host;
    }

    public void setClearAdtimer(long millis) {
        clearAdTimer = millis;
    }

    public List<BqAdView> getCacheAds(String slotId) {
        NoAd.ASKED.add(slotId);
        return new ArrayList<>();
    }

    public List<BqAdView> getAdViewData(String slotId) {
        NoAd.ASKED.add(slotId);
        return new ArrayList<>();
    }

    public boolean checkGoBookDetailOrActivity(Activity activity, BqAdView adView) {
        return false;
    }

    public void openBrowser(Activity activity, BqAdView adView) {
        if (adView != null) {
            openBrowser(activity, adView.getAdurl(), false);
        }
    }

    public void openBrowser(Activity activity, String url, boolean inApp) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
