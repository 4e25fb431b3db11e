/*
 * Hosts an in-app browser. A search box feeds a WebView that shows a progress bar, and the
 * WebView's callbacks write each visited URL back into the box, update the back, forward and
 * collect icons, and record browsing history. Every link load first goes through a custom client,
 * which lets ResourceUtils.handleUrlScheme claim it or turns text and zip links into a download
 * prompt; confirming that prompt queues a TaskInfo with AppService. Bookmarks and history share
 * the LitePal TxtCollect table and differ only in the type column, and history writes run on a
 * background executor. JavaScript starts disabled and can be toggled after a confirm dialog, while
 * a banner ad loads only when AdConfig allows it and follows the activity lifecycle.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdLoader;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.bean.TxtCollect;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.listener.WebViewHistoryListener;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.KeyboardUtils;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.browse.BaseWebViewClient;
import com.nornenix.ebook.app.widget.browse.BridgeWebView;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;

import java.net.URLDecoder;
import java.util.Map;

import org.litepal.LitePal;

/**
 * Serves as the text watcher and editor-action listener for its own search box, and as the WebView
 * listener whose onDownloadStart is also called directly for intercepted file links.
 */
public class WebSiteActivity extends BaseActivity implements TextWatcher,
        TextView.OnEditorActionListener, ProgressBarWebView.WebViewListener {

    private EditText searchInput;
    private RelativeLayout searchCloseBtn;

    private ProgressBarWebView webView;
    /**
     * Holds the first non-empty page title reported; once it is set, onReceivedTitle no longer
     * saves history and page-finish events take over.
     */
    private String title;
    /**
     * True means scripts are off; initViews applies it before the first load and the toggle dialog
     * flips it after each confirmed change.
     */
    private boolean forbidJs = true;
    /**
     * Last URL passed to shouldOverrideUrlLoading, written before the file-type check so it also
     * covers links that become downloads.
     */
    private String currentUrl;

    private ImageView backView;
    private ImageView forwardView;
    private ImageView collectView;

    private ImageView forbidJsView;

    /**
     * Created lazily by loadAd and nulled in onDestroy; it stays null when no banner was
     * requested, so the lifecycle hooks skip it.
     */
    private AdLoader adLoader;
    private View adContainer;

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(EventMessage msg) {

    }

    @Override
    protected boolean isSwipeBackEnable() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        // Order matters: the views must exist before loadIntentData starts the first load, and
        // loadAd looks up its container in the same inflated layout.
        initViews();
        loadIntentData();
        loadAd();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only text counts as empty, so input like three spaces still hides the clear
        // button.
        if (s.toString().trim().length() == 0) {
            searchCloseBtn.setVisibility(View.INVISIBLE);
        } else {
            searchCloseBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One handler serves every clickable view on this screen and dispatches on the view id.
     */
    private NoDoubleClickListener clickHandler = new NoDoubleClickListener() {

        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.search_close_btn:
                    // Clears the box, puts focus back on it and reopens the keyboard.
                    searchInput.setText("");
                    searchInput.requestFocus();
                    KeyboardUtils.showKeyboard(WebSiteActivity.this);
                    break;
                case R.id.txt_download_back_view:
                    // The field stays set, so onDestroy stops and destroys the WebView.
                    finish();
                    break;
                case R.id.txt_download_list_view:
                    startActivity(new Intent(WebSiteActivity.this, DownloadTxtListActivity.class));
                    break;
                case R.id.website_webview_back_view:
                    webView.goBack();
                    break;
                case R.id.website_webview_forward_view:
                    webView.goForward();
                    break;
                case R.id.website_webview_refresh_view:
                    // Reloads by reading the WebView's current URL, passing it through formatUrl
                    // and loading it again, then shows the unformatted URL in the box.
                    String url = webView.getWebView().getUrl();
                    webView.loadUrl(ResourceUtils.formatUrl(url));
                    setSearchText(url);
                    break;
                case R.id.website_webview_forbid_ad_view:
                    try {
                        String webviewTips = "";
                        // The dialog text is picked from the current forbidJs value, before
                        // anything changes.
                        if (forbidJs) {
                            webviewTips = ResourceUtils.getString(R.string.webview_forbid_js_txt);
                        } else {
                            webviewTips = ResourceUtils.getString(R.string.webview_open_js_txt);
                        }
                        showTipDialog(WebSiteActivity.this, webviewTips, new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The old value of forbidJs is passed on purpose: if scripts were
                                // forbidden they become enabled, and the reverse. Flipping after
                                // the reload keeps forbidJsView's selected state equal to "scripts
                                // off".
                                webView.getWebView().getSettings().setJavaScriptEnabled(forbidJs);
                                webView.getWebView().reload();
                                forbidJs = !forbidJs;
                                forbidJsView.setSelected(forbidJs);
                            }
                        }, null, false);
                    } catch (Exception e) {
                        // Any failure while building the dialog is logged, and the script setting
                        // stays as it was.
                        e.printStackTrace();
                    }
                    break;
                case R.id.website_webview_collect_view:
                    // A selected collect icon means the current URL is bookmarked, so a tap
                    // removes or adds the row and the toast matches the action taken.
                    if (collectView.isSelected()) {
                        removeCollect();
                        ToastUtils.show(R.string.txt_download_remove_collect_txt);
                    } else {
                        addCollect();
                        ToastUtils.show(R.string.txt_download_add_collect_txt);
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Uses the trimmed text; a blank box loads nothing, yet true is still returned, so the
        // editor action counts as handled either way.
        String keyword = searchInput.getText().toString().trim();
        if (!TextUtils.isEmpty(keyword)) {
            webView.loadUrl(ResourceUtils.formatSearchUrl(keyword));
        }
        return true;
    }

    private void initViews() {
        mImmersionBar.titleBar(R.id.activity_website_actionbar).init();
        searchInput = findViewById(R.id.search_input_et);
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(this);

        searchCloseBtn = findViewById(R.id.search_close_btn);
        searchCloseBtn.setOnClickListener(clickHandler);

        webView = findViewById(R.id.activity_website_webview);
        webView.setBackgroundColor(ResourceUtils.getColor(R.color.main_bg_color));
        // Applied once, before any page loads; later changes happen only through the toggle
        // dialog.
        if (forbidJs) {
            webView.getWebView().getSettings().setJavaScriptEnabled(false);
        }
        webView.getWebView().setWebViewListener(this);
        // The client is set before loadIntentData runs, so the first page already goes through
        // these overrides.
        webView.setWebViewClient(new BaseWebViewClient(webView.getWebView()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs claimed here stop at once and leave the box, the bookmark icon and the
                // arrows as they were.
                if (ResourceUtils.handleUrlScheme(view.getContext(), url)) {
                    return true;
                }
                currentUrl = url;
                // Text and archive links are offered as downloads instead of being opened
                if (ResourceUtils.isTxtFile(currentUrl) || ResourceUtils.isZipFile(currentUrl)) {
                    // The name comes from the URL path; the other download arguments are null or
                    // zero because onDownloadStart reads only the URL and the name.
                    onDownloadStart(url, getFileNameFromUrl(url), null, 0, null, null);
                    return true;
                }
                setSearchText(url);
                updateCollectState(url);
                // A navigation started from the current page always leaves a page to return to, so
                // the back icon is forced on without asking the WebView.
                updateNavState(true);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public String getRedirectUrl(String url) {
                return null;
            }

            @NonNull
            @Override
            public Map<String, String> getRequestHeaders(String url) {
                return null;
            }
        });
        webView.setWebViewBackForwardListener(new WebViewHistoryListener() {
            // History moves refresh the box, the bookmark icon and both arrows, taking the arrow
            // states from the WebView's own history.
            @Override
            public void onBackUrl(String url) {
                setSearchText(url);
                updateCollectState(url);
                refreshNavState();
            }

            @Override
            public void onForwardUrl(String url) {
                setSearchText(url);
                updateCollectState(url);
                refreshNavState();
            }
        });
        webView.setWebViewTitleListener(new ProgressBarWebView.WebViewTitleListener() {
            @Override
            public void onPageFinished() {
                // Passing null makes updateHistory fall back to the WebView's current title.
                updateHistory(null);
            }

            @Override
            public void onReceivedTitle(String title) {
                // Only the first non-empty title is stored and saved here; later pages reach
                // history through onPageFinished.
                if (TextUtils.isEmpty(WebSiteActivity.this.title)) {
                    WebSiteActivity.this.title = title;
                    updateHistory(WebSiteActivity.this.title);
                }
            }
        });

        backView = findViewById(R.id.website_webview_back_view);
        backView.setOnClickListener(clickHandler);

        forwardView = findViewById(R.id.website_webview_forward_view);
        forwardView.setOnClickListener(clickHandler);

        collectView = findViewById(R.id.website_webview_collect_view);
        collectView.setOnClickListener(clickHandler);


        findViewById(R.id.txt_download_back_view).setOnClickListener(clickHandler);
        findViewById(R.id.txt_download_list_view).setOnClickListener(clickHandler);
        findViewById(R.id.website_webview_refresh_view).setOnClickListener(clickHandler);

        forbidJsView = findViewById(R.id.website_webview_forbid_ad_view);
        // Starts selected because scripts start off, and it stays in step with forbidJs after each
        // toggle.
        forbidJsView.setSelected(forbidJs);
        forbidJsView.setOnClickListener(clickHandler);
    }

    private void setSearchText(String value) {
        // Null or empty values leave the box unchanged; after setting, the cursor moves to the end
        // of the text.
        if (!TextUtils.isEmpty(value)) {
            searchInput.setText(value);
            searchInput.setSelection(value.length());
        }
    }

    private void refreshNavState() {
        updateNavState(false);
    }

    private void updateNavState(boolean isNewPage) {
        try {
            // Guards against calls that arrive before initViews has assigned the WebView.
            if (webView == null) {
                return;
            }
            // A selected arrow means the move is possible; isNewPage overrides the back check
            // only.
            backView.setSelected(isNewPage ? true : webView.getWebView().canGoBack());
            forwardView.setSelected(webView.getWebView().canGoForward());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCollectState(String url) {
        try {
            // Counts bookmark rows for this URL, and the type string keeps them apart from history
            // rows in the same table. Any database error is logged, and the icon keeps its
            // previous state.
            int count = LitePal.where("url = ? and type = ?", url, "SP_WEBVIEW_WEBSITE_COLLECT_KEY").count(TxtCollect.class);
            collectView.setSelected(count > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addCollect() {
        try {
            // Takes the URL and title the WebView now shows rather than currentUrl. It runs only
            // while the icon is unselected, so a second row for a bookmarked page isn't added from
            // here.
            String url = webView.getWebView().getUrl();
            if (!TextUtils.isEmpty(url)) {
                TxtCollect txtCollect = new TxtCollect();
                txtCollect.setTitle(webView.getWebView().getTitle());
                txtCollect.setUrl(url);
                txtCollect.setType("SP_WEBVIEW_WEBSITE_COLLECT_KEY");
                txtCollect.save();
                collectView.setSelected(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeCollect() {
        try {
            String url = webView.getWebView().getUrl();
            if (!TextUtils.isEmpty(url)) {
                // Deletes every bookmark row for this URL, so any duplicate rows are removed
                // together.
                LitePal.deleteAll(TxtCollect.class, "url = ? and type = ?", url, "SP_WEBVIEW_WEBSITE_COLLECT_KEY");
                collectView.setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadStart(String url, String contentDisposition, String mimeType, long contentLength, String userAgent, String sourceURL) {
        // The link is queued as given; the decoded copy below only picks the extension.
        String downloadUrl = url;
        // The contentDisposition argument carries the file name here, not an HTTP header value.
        // A name that holds a bare '%' after an earlier decode is kept as it is.
        if (!TextUtils.isEmpty(contentDisposition)) {
            try {
                contentDisposition = URLDecoder.decode(contentDisposition, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(url)) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                url = "";
            }
        } else {
            url = "";
        }
        // Example: a decoded URL ending in '.zip' with the name 'a b' gives 'a b.zip'. A non-zip
        // URL, including one emptied by a failed decode, gets '.txt' unless isTxtFile already
        // accepts the name, and an empty name becomes just '.txt'.
        if (ResourceUtils.isZipFile(url)) {
            if (!ResourceUtils.isZipFile(contentDisposition)) {
                contentDisposition += ".zip";
            }
        } else {
            if (!ResourceUtils.isTxtFile(contentDisposition)) {
                contentDisposition += ".txt";
            }
        }
        // Effectively final copy so the anonymous ConfirmListener can capture it.
        String fileName = contentDisposition;
        // The task is added only from onConfirm; no cancel listener is passed.
        showTipDialog(this, ResourceUtils.getFormattedString(R.string.create_txt_download_tips_txt, fileName), new ConfirmListener() {
            @Override
            public void onConfirm() {
                AppService.addTask(new TaskInfo(fileName, downloadUrl));
            }
        }, null, false);
    }

    private String getFileNameFromUrl(String url) {
        String fileName = "";
        if (TextUtils.isEmpty(url)) {
            return fileName;
        }
        try {
            int start = 0;
            int end = 0;
            if (url.contains("/")) {
                start = url.lastIndexOf("/") + 1;
            }
            if (url.contains(".")) {
                end = url.lastIndexOf(".");
            }
            fileName = url.substring(start, end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(fileName)) {
            try {
                // Turns escapes such as '%20' into characters; if decoding fails, the raw segment
                // is kept.
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileName;
    }

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, WebSiteActivity.class);
        // Extras are added only when non-empty, so a missing title or URL reads back as null in
        // loadIntentData.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("WEBVIEW_TITLE_KEY", title);
        }
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("WEBVIEW_URL_KEY", url);
        }
        context.startActivity(intent);
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        intent.getStringExtra("WEBVIEW_TITLE_KEY");
        String url = intent.getStringExtra("WEBVIEW_URL_KEY");
        setSearchText(url);
        // The URL is formatted only for loading; the box shows it as it was received.
        webView.loadUrl(ResourceUtils.formatUrl(url));
        // Reads the URL back from the WebView right after loadUrl and sets the bookmark icon from
        // it.
        updateCollectState(webView.getWebView().getUrl());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            // A failure while restoring saved view state is logged instead of being thrown from
            // the activity.
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateHistory(String title) {
        try {
            // Both null checks let page callbacks arrive after teardown without throwing.
            if (webView == null) {
                return;
            }
            BridgeWebView bridgeWebView = webView.getWebView();
            if (bridgeWebView == null) {
                return;
            }
            if (TextUtils.isEmpty(title)) {
                title = bridgeWebView.getTitle();
            }
            saveHistory(title, bridgeWebView.getUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveHistory(final String title, final String url) {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deleting before inserting keeps one history row per URL and moves a page
                    // that is visited again to the newest position.
                    LitePal.deleteAll(TxtCollect.class, "url = ? and type = ?", url, "SP_WEBVIEW_WEBSITE_HISTORY_KEY");
                    TxtCollect txtCollect = new TxtCollect();
                    // A missing title is stored as an empty string, never null.
                    txtCollect.setTitle(!TextUtils.isEmpty(title) ? title : "");
                    txtCollect.setUrl(url);
                    txtCollect.setType("SP_WEBVIEW_WEBSITE_HISTORY_KEY");
                    txtCollect.save();
                    // Caps history at 30 rows. Each save adds at most one row, so once the count
                    // passes 30 one deletion is enough: at 31, the first row the type query
                    // returns is removed, leaving 30.
                    int historyNum = 30;
                    int count = LitePal.where("type = ?", "SP_WEBVIEW_WEBSITE_HISTORY_KEY").count(TxtCollect.class);
                    if (count <= historyNum) {
                        return;
                    }
                    TxtCollect oldestHistory = LitePal.where("type = ?", "SP_WEBVIEW_WEBSITE_HISTORY_KEY").findFirst(TxtCollect.class);
                    oldestHistory.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadAd() {
        try {
            // Nothing is created when AdConfig disallows the banner, so adLoader stays null and
            // the lifecycle hooks skip it.
            if (!AdConfig.getInstance().canShowBannerZhanwai()) {
                return;
            }
            adContainer = findViewById(R.id.adview_layout);
            if (adLoader == null) {
                adLoader = new AdLoader();
            }
            adContainer.setVisibility(View.VISIBLE);
            adLoader.loadBanner(this, adContainer, AdConfig.getInstance().getBannerZhanwai(), adCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdCallback adCallback = new AdCallback() {
        @Override
        public void onAdEvent(int code) {
            switch (code) {
                // On code 41 the container is hidden, the closed flag is set on the shared
                // AdConfig instance and the loader is destroyed. The field is not nulled here,
                // only in onDestroy.
                case 41:
                    try {
                        adContainer.setVisibility(View.GONE);
                        AdConfig.getInstance().bannerZhanwaiClosed = true;
                        if (adLoader != null) {
                            adLoader.destroy();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (adLoader != null) {
            adLoader.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adLoader != null) {
            adLoader.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adLoader != null) {
            // Destroyed and then nulled, so no hook touches the loader again.
            adLoader.destroy();
            adLoader = null;
        }
        // clearWebView
        if (webView != null) {
            try {
                // The WebView is removed from its parent before it is destroyed; it first stops
                // loading, then has scripts turned off and its history, view and children cleared.
                WebView webView1 = webView.getWebView();
                ViewParent parent = webView1.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView1);
                }
                webView1.stopLoading();
                webView1.getSettings().setJavaScriptEnabled(false);
                webView1.clearHistory();
                webView1.clearView();
                webView1.removeAllViews();
                webView1.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
