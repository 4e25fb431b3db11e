/*
 * Wraps one BridgeWebView and a horizontal ProgressBar in a FrameLayout and passes the web view's
 * events out through two optional listeners. The WebChromeClient set in the constructor drives the
 * bar from load progress and forwards page titles. A BaseWebViewClient given to setWebViewClient
 * is handed this container. onPageStarted and onPageFinished are package-private, so only code in
 * this package can call them. Every listener call checks for null when the event fires, so
 * listeners may be set at any time or not at all. The history listener hears only moves made
 * through goBack and goForward here, not calls made on getWebView() directly.
 */
package com.nornenix.ebook.app.widget.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.nornenix.ebook.app.listener.WebViewHistoryListener;

/**
 * A BridgeWebView under a thin loading bar. Back and forward tell the history listener the url
 * they go to; page ends and titles go to the title listener.
 */
public class ProgressBarWebView extends FrameLayout {

    private final BridgeWebView webView;
    private final ProgressBar progressBar;
    private WebViewHistoryListener historyListener;
    private WebViewTitleListener titleListener;

    /** A file that a page offers for download: its url and file name. */
    public interface WebViewListener {
        void onDownloadStart(String url, String fileName, String mimeType, long contentLength, String userAgent, String sourceURL);
    }

    public interface WebViewTitleListener {
        void onPageFinished();

        void onReceivedTitle(String title);
    }

    public ProgressBarWebView(Context context) {
        this(context, null);
    }

    public ProgressBarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new BridgeWebView(context);
        // The web view is added first, so the bar, added second, is drawn over its top edge.
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        // The height is 3 dp turned into pixels: at a density of 2.0 that is 6 px, cast down to a
        // whole pixel.
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (3 * getResources().getDisplayMetrics().density), Gravity.TOP));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress arrives as 0 to 100, matching the max set above; at 100 the bar hides
                // even if onPageFinished has not come yet.
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (titleListener != null) {
                    titleListener.onReceivedTitle(title);
                }
            }
        });
    }

    public BridgeWebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setWebViewClient(WebViewClient client) {
        // Only a BaseWebViewClient learns about this container; any other client is set as it is.
        if (client instanceof BaseWebViewClient) {
            ((BaseWebViewClient) client).setContainer(this);
        }
        webView.setWebViewClient(client);
    }

    public void setWebViewBackForwardListener(WebViewHistoryListener listener) {
        historyListener = listener;
    }

    public void setWebViewTitleListener(WebViewTitleListener listener) {
        titleListener = listener;
    }

    public void goBack() {
        if (webView.canGoBack()) {
            // The target url is read before goBack, while the current index still points at the
            // page being left.
            String url = historyUrl(-1);
            webView.goBack();
            if (historyListener != null) {
                historyListener.onBackUrl(url);
            }
        }
    }

    public void goForward() {
        if (webView.canGoForward()) {
            String url = historyUrl(1);
            webView.goForward();
            if (historyListener != null) {
                historyListener.onForwardUrl(url);
            }
        }
    }

    /**
     * Reads the history entry that lies step places from the current one in a copy of the list:
     * with current index 2 and step -1 it returns entry 1's url, and an index outside 0 to size-1
     * gives null.
     */
    private String historyUrl(int step) {
        WebBackForwardList list = webView.copyBackForwardList();
        int index = list.getCurrentIndex() + step;
        return index >= 0 && index < list.getSize() ? list.getItemAtIndex(index).getUrl() : null;
    }

    /**
     * Package-private, so only code in this package, such as a BaseWebViewClient given this
     * container, can call it or onPageFinished.
     */
    void onPageStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    void onPageFinished() {
        progressBar.setVisibility(View.GONE);
        if (titleListener != null) {
            titleListener.onPageFinished();
        }
    }
}
