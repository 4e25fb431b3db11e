/*
 * Sets the page settings once in the constructor and turns offered downloads into calls on a
 * ProgressBarWebView.WebViewListener.
 */
package com.nornenix.ebook.app.widget.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The browser's WebView: DOM storage on, pages fitted to the width, and a file the page offers
 * for download handed to the screen as the url and a file name.
 */
public class BridgeWebView extends WebView {

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    public void setWebViewListener(final ProgressBarWebView.WebViewListener listener) {
        // This replaces any earlier download listener. With a null listener, download starts are
        // received and ignored.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (listener != null) {
                    // URLUtil.guessFileName builds the name from the url, the Content-Disposition
                    // header and the MIME type. The url fills both the first and the last
                    // arguments.
                    listener.onDownloadStart(url, URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype, contentLength, userAgent, url);
                }
            }
        });
    }
}
