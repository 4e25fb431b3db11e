/*
 * Shows one web page in a WebView, reading its address from ShareHelper at each load. refresh
 * loads the page and sets BookShelfManager's shared discover-loaded flag. onResume reloads only
 * while that flag is clear, so clearing the flag from outside makes the next resume load the page
 * again. The WebView lives between onCreateView and onDestroyView, and refresh does nothing
 * outside that span.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.ui.book.BookShelfManager;

/**
 * The discover tab: a web page of the address that the discover config gives
 * (ShareHelper.getDefaultUrl). A newer config marks the page unloaded, and it loads again when
 * shown.
 */
public class DiscoverFragment extends Fragment {
    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        webView = (WebView) view.findViewById(R.id.discover_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps the links the page follows inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!BookShelfManager.getInstance().isDiscoverLoaded()) {
            refresh();
        }
    }

    public void refresh() {
        String url = ShareHelper.getInstance().getDefaultUrl();
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
            // The flag is set only after a load starts, so an empty address leaves it clear and
            // the next resume tries again.
            BookShelfManager.getInstance().setDiscoverLoaded(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
