/*
 * CsjAdRectview calls onAdLoaded after the ad has rendered, and onAdFailed with a message
 * otherwise.
 */
package com.nornenix.ebook.app.ad.csj;

/** Result of one CsjAdRectview load. */
public interface CsjRectAdListener {
    void onAdLoaded();

    void onAdFailed(String message);
}
