/*
 * Hosts an in-app browser with an address box and back, forward and refresh buttons. start passes
 * a URL and a hide flag, and onCreate binds the views and loads that URL through
 * ResourceUtils.formatUrl. Every link first passes through shouldOverrideUrlLoading. It hands URL
 * schemes off, and it turns txt and zip links into a confirm dialog that queues a download task
 * through AppService. For other links it keeps the address box and button states in step. When the
 * hide flag is set, a script that strips page parts runs after each page finishes, and onDestroy
 * tears the WebView down.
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
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.listener.WebViewHistoryListener;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.KeyboardUtils;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.browse.BaseWebViewClient;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;

import java.net.URLDecoder;
import java.util.Map;

/**
 * 内置网页浏览界面，可下载 txt/zip 文件
 */
public class WebPathActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener, ProgressBarWebView.WebViewListener {
    private ImageView forwardButton;
    private ImageView backButton;
    private EditText searchInput;
    private RelativeLayout searchClearLayout;

    private ProgressBarWebView webContainer;
    /**
     * Last URL seen by shouldOverrideUrlLoading, apart from those taken by handleUrlScheme.
     */
    private String currentUrl;
    /**
     * When true, cleanupScript is injected after each page load.
     */
    private boolean hideTitle;

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected boolean isSwipeBackEnable() {
        return false;
    }

    /**
     * Exceptions thrown while the base class restores state are printed and swallowed, so the
     * activity carries on without that state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onEventCallback(EventMessage msg) {

    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * The raw URL goes into the address box, while the WebView loads the formatUrl version of it.
     */
    private void readIntentArgs() {
        Intent intent = getIntent();
        String strTitle = intent.getStringExtra("WEBVIEW_TITLE_KEY");
        String strUrl = intent.getStringExtra("WEBVIEW_URL_KEY");
        hideTitle = intent.getBooleanExtra("WEBVIEW_IS_HIDETITLE_KEY", false);
        setSearchText(strUrl);
        webContainer.loadUrl(ResourceUtils.formatUrl(strUrl));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this page from a context that is not an activity.
     */
    public static void start(Context context, String title, String url, boolean hideTitle) {
        Intent intent = new Intent(context, WebPathActivity.class);
        intent.putExtra("WEBVIEW_TITLE_KEY", title);
        intent.putExtra("WEBVIEW_URL_KEY", url);
        intent.putExtra("WEBVIEW_IS_HIDETITLE_KEY", hideTitle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A null or empty URL leaves the box untouched; otherwise the cursor is placed after the last
     * character.
     */
    private void setSearchText(String url) {
        if (!TextUtils.isEmpty(url)) {
            searchInput.setText(url);
            searchInput.setSelection(url.length());
        }
    }

    /**
     * A selected button is shown as usable. forceBackEnabled covers a link about to be followed:
     * that page is not in history yet, so canGoBack alone can still be false even though a back
     * step will exist. Errors are printed and leave the buttons as they were.
     */
    private void updateNavButtons(boolean forceBackEnabled) {
        try {
            if (null == webContainer) {
                return;
            }
            backButton.setSelected(forceBackEnabled ? true : webContainer.getWebView().canGoBack());
            forwardButton.setSelected(webContainer.getWebView().canGoForward());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the text between the last '/' and the last '.', then URL-decodes it as UTF-8. For a
     * URL ending in /books/My%20Book.txt this gives "My Book". Empty input, or bounds that make
     * substring throw, give an empty name. A decode failure keeps the undecoded text.
     */
    private String extractFileName(String url) {
        String fileNameStr = "";
        if (!TextUtils.isEmpty(url)) {
            String fileName;
            try {
                int startIndex = 0;
                if (url.contains("/")) {
                    startIndex = url.lastIndexOf("/") + 1;
                }
                int endIndex = 0;
                if (url.contains(".")) {
                    endIndex = url.lastIndexOf(".");
                }
                fileName = url.substring(startIndex, endIndex);
            } catch (Exception e) {
                e.printStackTrace();
                fileName = "";
            }
            fileNameStr = fileName;
            if (!TextUtils.isEmpty(fileName)) {
                try {
                    fileNameStr = URLDecoder.decode(fileName, "UTF-8");
                } catch (Exception e) {
                    fileNameStr = fileName;
                    e.printStackTrace();
                }
            }
        }
        return fileNameStr;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout already exists when the
        // base class's onCreate runs.
        setContentView(R.layout.activity_website_layout);
        super.onCreate(savedInstanceState);
        initViews();
        // Views must exist before readIntentArgs, which writes the address box and loads into
        // webContainer.
        readIntentArgs();
    }

    private void initViews() {
        mImmersionBar
                .titleBar(R.id.activity_website_actionbar)
                .init();

        searchInput = (EditText) findViewById(R.id.search_input_et);
        // The activity itself watches the text to toggle the clear button, and it handles the
        // keyboard action to run a search.
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(this);
        searchClearLayout = (RelativeLayout) findViewById(R.id.search_close_btn);
        searchClearLayout.setOnClickListener(clickListener);

        webContainer = (ProgressBarWebView) findViewById(R.id.activity_website_webview);
        webContainer.setBackgroundColor(ResourceUtils.getColor(R.color.main_bg_color));
        // Download events from the WebView arrive in this class's onDownloadStart.
        webContainer.getWebView().setWebViewListener(this);
        webContainer.setWebViewClient(new BaseWebViewClient(webContainer.getWebView()) {

            @Override
            @NonNull
            public Map<String, String> getRequestHeaders(String url) {
                return null;
            }

            // Order matters. URLs that handleUrlScheme takes stop here. Txt and zip links open the
            // download prompt instead of navigating. Anything else updates the box and the
            // buttons.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (ResourceUtils.handleUrlScheme(view.getContext(), url)) {
                    return true;
                }
                // Recorded before the file check, so currentUrl also tracks download links.
                currentUrl = url;
                if (ResourceUtils.isTxtFile(currentUrl) || ResourceUtils.isZipFile(currentUrl)) {
                    String fileName = extractFileName(url);
                    // The extracted name becomes the suggested filename. For example, "My Book"
                    // becomes "My Book.txt" in onDownloadStart.
                    onDownloadStart(url, fileName, null, 0, null, null);
                    // Returning true keeps the WebView on the current page while the dialog shows.
                    return true;
                }
                setSearchText(url);
                updateNavButtons(true);
                // All other URLs fall through to the base client's handling.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public String getRedirectUrl(String url) {
                return null;
            }
        });

        // Back and forward moves put the new URL in the box, and the buttons are then recomputed
        // from real history alone.
        webContainer.setWebViewBackForwardListener(new WebViewHistoryListener() {
            @Override
            public void onBackUrl(String lastUrl) {
                setSearchText(lastUrl);
                refreshNavState();
            }

            @Override
            public void onForwardUrl(String lastForwardUrl) {
                setSearchText(lastForwardUrl);
                refreshNavState();
            }
        });

        webContainer.setWebViewTitleListener(new ProgressBarWebView.WebViewTitleListener() {
            @Override
            public void onPageFinished() {
                // Runs cleanupScript as a javascript: URL, which executes it in the current page.
                // It removes the first .head, .footer and .pl_info elements, the block three
                // levels above the first .weixin1 element, and the parent of each script whose src
                // contains /wap/js/wp.js. The field is initialized at construction, so it is set
                // before any page finishes.
                if (hideTitle) {
                    webContainer.getWebView().loadUrl("javascript:" + cleanupScript + ";");
                }
            }

            @Override
            public void onReceivedTitle(String title) {

            }
        });

        backButton = (ImageView) findViewById(R.id.website_webview_back_view);
        backButton.setOnClickListener(clickListener);
        forwardButton = (ImageView) findViewById(R.id.website_webview_forward_view);
        forwardButton.setOnClickListener(clickListener);
        findViewById(R.id.txt_download_back_view).setOnClickListener(clickListener);
        findViewById(R.id.website_webview_refresh_view).setOnClickListener(clickListener);
    }

    // 页面加载完成后移除页头、页脚及广告等元素
    private final String cleanupScript = "var heads = document.getElementsByClassName(\"head\");\n" +
            "\tif(heads.length > 0){\n" +
            "\t\theads[0].parentNode.removeChild(heads[0]);\n" +
            "\t}\n" +
            "\tvar footers = document.getElementsByClassName(\"footer\");\n" +
            "\tif(footers.length > 0){\n" +
            "\t\tfooters[0].parentNode.removeChild(footers[0]);\n" +
            "\t}\n" +
            "\tvar font = document.getElementsByClassName(\"weixin1\");\n" +
            "\tif(font.length > 0){\n" +
            "\t\tvar div = font[0].parentNode.parentNode.parentNode;\n" +
            "\t\tdiv.parentNode.removeChild(div);\n" +
            "\t}\n" +
            "\tvar scriptEles = document.getElementsByTagName(\"script\");\n" +
            "\tif(scriptEles){\n" +
            "\t\tvar divs = new Array();var start = 0;\n" +
            "\t\tfor(var i = 0; i < scriptEles.length;i++){\n" +
            "\t\t\tvar srcattr = scriptEles[i].getAttribute(\"src\");\n" +
            "\t\t\tif(srcattr){\n" +
            "\t\t\t\tif(srcattr.indexOf(\"/wap/js/wp.js\") != -1){\n" +
            "\t\t\t\t\tvar div = scriptEles[i].parentNode;\n" +
            "\t\t\t\t\tdivs[start] = div;start++;\n" +
            "\t\t\t\t}\n" +
            "\t\t\t}\n" +
            "\t\t}\n" +
            "\t\tfor(var k = 0; k < divs.length;k++){\n" +
            "\t\t\tdivs[k].parentNode.removeChild(divs[k]);\n" +
            "\t\t}\n" +
            "\t}\n" +
            "\tvar plinfos = document.getElementsByClassName(\"pl_info\");\n" +
            "\tif(plinfos.length > 0){\n" +
            "\t\tplinfos[0].parentNode.removeChild(plinfos[0]);\n" +
            "\t}";
    /**
     * One listener serves every button and is dispatched by view id.
     */
    private NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.txt_download_back_view:
                    // webContainer stays set, so onDestroy stops and destroys the WebView.
                    finish();
                    break;
                case R.id.website_webview_back_view:
                    webContainer.goBack();
                    break;
                case R.id.website_webview_forward_view:
                    webContainer.goForward();
                    break;
                case R.id.website_webview_refresh_view:
                    // Reloads what the WebView currently shows rather than the box text, then
                    // resets the box to that URL.
                    String url = webContainer.getWebView().getUrl();
                    webContainer.loadUrl(ResourceUtils.formatUrl(url));
                    setSearchText(url);
                    break;
                case R.id.search_close_btn:
                    // Clearing the text also hides the clear button through afterTextChanged.
                    searchInput.setText("");
                    searchInput.requestFocus();
                    KeyboardUtils.hideKeyboard(WebPathActivity.this);
                    break;
            }
        }
    };

    private void refreshNavState() {
        updateNavButtons(false);
    }


    /**
     * Decodes the name (a name that holds a bare '%' after an earlier decode is kept as it is),
     * then makes sure it has an extension. Zip URLs get ".zip" unless the name
     * is already a zip name. All others get ".txt" unless the name is already a txt name. The task
     * is queued only when the user confirms.
     */
    @Override
    public void onDownloadStart(String url, String suggestedFilename, String mimeType, long contentLength, String userAgent, String sourceURL) {
        String fileName = suggestedFilename;
        if (!TextUtils.isEmpty(suggestedFilename)) {
            try {
                fileName = URLDecoder.decode(suggestedFilename, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A zip URL with the name "pack" ends as "pack.zip". A non-zip URL with the name "My Book"
        // ends as "My Book.txt".
        if (ResourceUtils.isZipFile(url)) {
            if (!ResourceUtils.isZipFile(fileName)) {
                fileName += ".zip";
            }
        } else if (!ResourceUtils.isTxtFile(fileName)) {
            fileName += ".txt";
        }
        // A separate copy is needed because fileName is reassigned above, and the anonymous
        // ConfirmListener can capture only effectively final locals.
        String finalName = fileName;
        // No cancel listener is passed, so declining queues nothing.
        showTipDialog(this, ResourceUtils.getFormattedString(R.string.create_txt_download_tips_txt, new Object[]{fileName}), new ConfirmListener() {
            @Override
            public void onConfirm() {
                AppService.addTask(new TaskInfo(finalName, url));
            }
        }, null, false);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Text that is only whitespace counts as empty, so the clear button stays hidden for a box
        // of spaces.
        if (editable.toString().trim().length() == 0) {
            searchClearLayout.setVisibility(View.INVISIBLE);
        } else {
            searchClearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The trimmed text goes through formatSearchUrl, and empty text loads nothing. Returning
        // true consumes the action whatever the action id or key.
        String keyword = searchInput.getText().toString().trim();
        if (!TextUtils.isEmpty(keyword)) {
            webContainer.loadUrl(ResourceUtils.formatSearchUrl(keyword));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The WebView is removed from its parent before destroy, which is meant for a WebView
        // outside the view hierarchy. Loading stops and JavaScript is turned off before history
        // and child views are cleared. A failure is printed and skips the remaining steps.
        super.onDestroy();
        if (null != webContainer) {
            try {
                WebView webView = webContainer.getWebView();
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.stopLoading();
                webView.getSettings().setJavaScriptEnabled(false);
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
