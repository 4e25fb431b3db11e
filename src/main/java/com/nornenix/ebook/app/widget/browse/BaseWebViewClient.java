/*
 * shouldOverrideUrlLoading decides whether the WebView loads a link itself or the link is loaded
 * again through loadUrl with the screen's redirect and headers. Page starts and finishes are
 * passed on to an optional container. Subclasses supply getRedirectUrl and getRequestHeaders, and
 * setContainer links the progress view.
 */
package com.nornenix.ebook.app.widget.browse;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Loads each http(s) link in the same view, at the screen's redirect url when it gives one and
 * with the screen's request headers when it gives some, and reports page starts and ends to the
 * ProgressBarWebView that holds the view.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    private final BridgeWebView webView;
    private ProgressBarWebView container;

    public BaseWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    /** Headers to send with a page request, or null for none. */
    public abstract Map<String, String> getRequestHeaders(String url);

    /** The url to load instead of the given one, or null to load it as it is. */
    public abstract String getRedirectUrl(String url);

    void setContainer(ProgressBarWebView container) {
        // This is package-private, so only this package can attach the container; until then page
        // events are not reported.
        this.container = container;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false leaves non-http links, such as other schemes, to the WebView's default
        // handling.
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return false;
        }
        String redirect = getRedirectUrl(url);
        String target = TextUtils.isEmpty(redirect) ? url : redirect;
        // Headers are requested for the final target, not for the link as clicked.
        Map<String, String> headers = getRequestHeaders(target);
        if (headers == null && target.equals(url)) {
            return false;
        }
        if (headers != null) {
            view.loadUrl(target, headers);
        } else {
            view.loadUrl(target);
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (container != null) {
            container.onPageStarted();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (container != null) {
            container.onPageFinished();
        }
    }

    public BridgeWebView getWebView() {
        return webView;
    }
}
