/*
 * Listener that an ad slot calls with numeric event codes.
 */
package com.nornenix.ebook.app.callback;

/** Events of an ad slot; 40/41 tell that the ad was closed or removed. */
public interface AdCallback {
    void onAdEvent(int event);
}
