/*
 * Receives the outcome of the ad config load, with the countdown in milliseconds.
 */
package com.nornenix.ebook.app.callback;

import com.nornenix.ebook.app.ad.model.AdItem;

/** Answer of AdConfig.loadConfig: whether the config arrived, the open-screen ad picked from it, and its countdown. */
public interface AdConfigCallback {
    void onAdConfigLoaded(boolean success, AdItem adItem, long intervalMillis);
}
