/*
 * Shows at most one popup ad per configured interval when the home screen starts. start() runs
 * AdLoadTask on the background executor, which reads the popup config and the last-shown time from
 * SpHelper and then picks a random AdItem. Back on the main thread, onPostExecute shows the item
 * and stores the current time, so a later start() within the interval shows nothing. Only items of
 * type "swl" open a popup, using the activity saved by start().
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.utils.SpHelper;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.AdShowPopupView;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class HomeInterstitialAd {
    private AdShowPopupView popupView;
    private Activity activity;

    /**
     * Saves the activity before launching the task, because showPopup reads this field later on
     * the main thread. Each call launches a new task.
     */
    public void start(Activity activity) {
        this.activity = activity;
        new AdLoadTask().executeOnExecutor(AppExecutors.backgroundExecutor);
    }

    private class AdLoadTask extends AsyncTask<Void, Void, AdItem> {

        // 距上次展示未超过间隔时不再展示，否则随机选一个广告
        @Override
        protected AdItem doInBackground(Void... voids) {
            JSONObject jsonObject = AdConfig.getInstance().getSwlPopup();
            if (jsonObject != null) {
                long intervalMs = AdConfig.getInstance().getIntervalMillis(jsonObject);
                // An interval of 0 turns the throttle off, so a random ad is chosen on every
                // start().
                if (intervalMs != 0) {
                    String timeLast = SpHelper.getInstance().getString("SP_HOME_HAIBAO_AD_INTERBAL_KEY", null);
                    if (!TextUtils.isEmpty(timeLast)) {
                        long last = Long.parseLong(timeLast);
                        long now = System.currentTimeMillis();
                        // Math.abs counts a clock set backwards as a gap too: with last = 10,000
                        // and now = 4,000, delta is 6,000 and is compared with the interval.
                        long delta = Math.abs(now - last);
                        if (delta < intervalMs) {
                            return null;
                        }
                    }
                }
                List<AdItem> adItems = AdConfig.getInstance().getAdList(jsonObject);
                if (adItems != null && adItems.size() > 0) {
                    // nextInt(size) returns 0 to size-1, so with 3 items each index 0, 1 or 2 is
                    // equally likely.
                    int index = new Random().nextInt(adItems.size());
                    return adItems.get(index);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(AdItem adItem) {
            super.onPostExecute(adItem);
            // The time is stored whenever an item was chosen, even one whose type is not "swl" and
            // shows nothing, and that starts a new interval.
            if (adItem != null) {
                showAdItem(adItem);
                String now = String.valueOf(System.currentTimeMillis());
                SpHelper.getInstance().putString("SP_HOME_HAIBAO_AD_INTERBAL_KEY", now);
            }
        }
    }

    private void showAdItem(AdItem adItem) {
        String type = adItem.getType();
        String codeId = adItem.getSlotId();
        if ("swl".equals(type)) {
            showPopup(codeId);
        }
    }

    /**
     * Every callback is empty, so load results, clicks and closes have no effect in this class.
     */
    private OnAdViewListener popupListener = new OnAdViewListener() {
        public void onSuccess(String s) {

        }

        public void onFailure(ErrorInfo errorInfo) {

        }

        public void onAdSwitch(int i) {

        }

        public void onAdShow() {

        }

        public void onAdClose() {

        }

        public void onAdClick() {

        }
    };

    private void showPopup(String codeId) {
        try {
            // Destroys the previous popup before replacing it, so only one AdShowPopupView is held
            // at a time.
            if (popupView != null) {
                popupView.onDestory();
            }
            popupView = new AdShowPopupView();
            popupView.load(activity, codeId, popupListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
