/*
 * Each method receives the URL that was reached after the move.
 */
package com.nornenix.ebook.app.listener;

/** Told the url that the web view went back or forward to. */
public interface WebViewHistoryListener {
    void onBackUrl(String url);

    void onForwardUrl(String url);
}
