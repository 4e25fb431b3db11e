/*
 * Keeps app-wide sharing and remote-configuration state in one lazily created instance. The
 * share-config JSON is cached in a field. The app-share, book-share, email and share-domain entry
 * points either use that cache or first load it through ConfigLoadTask, which shows a blocking
 * loading dialog and calls back on the UI thread. Several encoded keys are stored as
 * CryptDesManager.decode output, and one override key takes precedence in every key getter.
 * Separate background work rebuilds the hot-book and search-word tables in LitePal, and builds the
 * list of installed app stores for the rate-the-app flow.
 */
package com.nornenix.ebook.app.reader;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.AppraisePlatform;
import com.nornenix.ebook.app.bean.SearchStr;
import com.nornenix.ebook.app.bean.TopBook;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.ui.activity.WebPathActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.AppInfo;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.NetworkUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.AppraiseDialog;
import com.nornenix.ebook.app.widget.TipDialog;
import com.jni.crypt.project.CryptDesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public class ShareHelper {

    /**
     * Set only through getInstance; the private constructor keeps other code from creating further
     * instances.
     */
    private static ShareHelper instance = null;
    /**
     * bdznKey is filled by the first non-empty setBdznKey call or from config "bdznkey". ttsUrl
     * and svaSize are read from config "bdaivoice" and "svasize" on first use, then cached.
     */
    private String bdznKey, ttsUrl, svaSize;
    /**
     * Written by applyConfig. A matching "conf" entry there can replace defaultUrl with its own
     * url.
     */
    public String defaultUrl, shareTitle, shareIcon;
    /**
     * Set by applyConfig: true when "default" is non-empty, then overridden by a matching "conf"
     * entry's showflag or empty url.
     */
    public boolean enabled;

    /**
     * When non-empty, every get*Key getter returns this value instead of its own key.
     */
    private String decodedKey;
    /**
     * Each holds the result of CryptDesManager.decode applied to the value given to its setter, or
     * to a built-in encoded default when that value is empty.
     */
    private String shareKey, emailKey, appraiseKey, discoverKey, feedbackKey, bookKey, searchKey, webKey;
    /**
     * refreshing stops refreshTopBooks runs from overlapping. selfPage mirrors whether applyConfig
     * saw "selfpage" equal to "yes".
     */
    private boolean refreshing, selfPage;


    /**
     * Shared by ConfigLoadTask and AppraiseTask. Each onPreExecute replaces it with a new dialog,
     * and each completion dismisses whatever dialog the field holds at that moment.
     */
    private Dialog loadingDialog;
    /**
     * The "data" object of the share-config response. It stays null until fetchConfig gets one,
     * and openShareDomain sets it back to null when "sharedomain" is empty so the next call
     * fetches again.
     */
    private JSONObject config;
    /**
     * Starts true. It is only stored and read back here; nothing in this class acts on it.
     */
    private boolean autoRefresh = true;

    private ShareHelper() {
    }

    /**
     * Uses THREAD_POOL_EXECUTOR, so a config load does not wait behind AsyncTasks queued on the
     * default serial executor.
     */
    private void loadConfigAsync(Context context, JsonCallback jsonCallback) {
        new ConfigLoadTask(context, jsonCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Text choice: with type 2 and both names non-empty, "$BookName$" in bookTitle is replaced by
     * the name, otherwise indexTitle is used. For example, bookTitle "Read $BookName$ now" with
     * bookName "Dune" gives "Read Dune now". The positive button then copies that text and opens
     * the share chooser.
     */
    private void showShareDialog(Context context, String bookName, int type, String indexTitle, String bookTitle, String qrCodeUrl) {
        TipDialog tipDialog = new TipDialog(context);
        tipDialog.setTitle(ResourceUtils.getString(R.string.tips_tip_title_txt));
        String text = indexTitle;
        if (type == 2) {
            if (!TextUtils.isEmpty(bookTitle) && !TextUtils.isEmpty(bookName))
                text = bookTitle.replace("$BookName$", bookName);
        }
        tipDialog.setMessage(ResourceUtils.getString(R.string.share_copy_success_txt) + text);
        // text is reassigned above, so the anonymous listener needs this effectively final copy to
        // capture it.
        final String finalText = text;
        tipDialog.setPositiveButton(ResourceUtils.getString(R.string.share_copy_link_txt), new ConfirmListener() {
            @Override
            public void onConfirm() {
                copyAndShare(context, finalText);
            }
        });
        tipDialog.setNegativeButton(null, null);
        tipDialog.setQrCodeUrl(qrCodeUrl);
        // Back press and outside touches cannot close the dialog, so the user must leave through a
        // dialog button.
        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();
    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static ShareHelper getInstance() {
        if (instance == null) {
            synchronized (ShareHelper.class) {
                if (instance == null) {
                    instance = new ShareHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 分享
     * 1,若config为空，则显示等待窗口，进行数据请求;
     * 2,若config不为空,则直接进行分享
     */
    public void shareApp(final Context context) {
        // optString returns "" for a missing "indexTitle", so the chooser may get empty text.
        if (config != null) {
            final String indexTitle = config.optString("indexTitle");
            shareText(context, indexTitle);
        } else {
            // ConfigLoadTask passes null as the JSONObject argument, so onSuccess reads the
            // freshly set config field instead of its parameter.
            loadConfigAsync(context, new JsonCallback() {
                @Override
                public void onFailure(String msg) {
                    // When the config cannot be loaded, the channel name from AppInfo is shared as
                    // the text.
                    shareText(context, AppInfo.getChannel(context));
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    final String indexTitle = config.optString("indexTitle");
                    shareText(context, indexTitle);
                }
            });
        }

    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser whose title comes from main_to_share_txt.
     */
    public void shareText(Context context, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sendIntent, ResourceUtils.getString(R.string.main_to_share_txt)));
    }

    /**
     * 复制与分享
     *
     * @param context
     * @param text
     */
    public void copyAndShare(Context context, String text) {
        // Order matters: clipboard first, then the toast, then the chooser. Any exception is
        // printed and swallowed, so the steps after the failing one are skipped without notice to
        // the user.
        try {
            ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setText(text);
            Toast.makeText(context, ResourceUtils.getString(R.string.share_send_friend_txt), Toast.LENGTH_LONG).show();
            shareText(context, text);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 分享书籍
     *
     * @param context
     * @param bookName
     * @param type     为2时使用带书名的分享文案
     */
    public void shareBook(final Context context, final String bookName, final int type) {
        // Reads the same "indexTitle" as shareApp, plus "bookTitle" and the "qrcodedroid" value,
        // which becomes the dialog's QR code URL.
        if (config != null) {
            final String indexTitle = config.optString("indexTitle");
            final String bookTitle = config.optString("bookTitle");
            final String qrcodedroid = config.optString("qrcodedroid");
            showShareDialog(context, bookName, type, indexTitle, bookTitle, qrcodedroid);
        } else {
            loadConfigAsync(context, new JsonCallback() {
                @Override
                public void onFailure(String msg) {
                    // Unlike the success path, a failed load skips the dialog and shares the
                    // channel name directly.
                    shareText(context, AppInfo.getChannel(context));
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    final String indexTitle = config.optString("indexTitle");
                    final String bookTitle = config.optString("bookTitle");
                    final String qrcodedroid = config.optString("qrcodedroid");
                    showShareDialog(context, bookName, type, indexTitle, bookTitle, qrcodedroid);
                }
            });
        }
    }

    /**
     * The recipient comes from config "email". A failed load passes "", which makes sendEmail use
     * its built-in address.
     */
    public void shareByEmail(Context context, String subject, String body) {
        if (config != null) {
            String email = config.optString("email");
            sendEmail(context, subject, body, email);
        } else {
            loadConfigAsync(context, new JsonCallback() {
                @Override
                public void onFailure(String msg) {
                    sendEmail(context, subject, body, "");
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    String email = config.optString("email");
                    sendEmail(context, subject, body, email);
                }
            });
        }

    }

    /**
     * Appends a bracketed diagnostic tag to the subject. For example, "Bug" becomes
     * "Bug[market/package/versionName/versionCode/company/channel/channelId]", with each part
     * filled from AppInfo.
     */
    public void sendEmail(Context context, String subject, String body, String email) {
        String address = email;
        // An empty or null email falls back to the built-in address.
        if (TextUtils.isEmpty(address))
            address = "feedback@reader.example";
        subject += "[" + AppInfo.getMarketName(context) + "/"
                + AppInfo.getPackageName() + "/"
                + AppInfo.getVersionName(context) + "/"
                + AppInfo.getVersionCode(context) + "/"
                + AppInfo.getCompanyCode() + "/"
                + AppInfo.getChannel(context) + "/"
                + AppInfo.getChannelId(context) + "]";

        try {
            // ACTION_SENDTO with a mailto: URI limits the targets to mail apps. The chooser title
            // asks the user to pick an email app. Any exception while building or starting the
            // intent shows the share_start_email_txt toast centred on screen.
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:" + address));
            data.putExtra(Intent.EXTRA_SUBJECT, subject);
            data.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(Intent.createChooser(data, "请选择邮件类应用"));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showCustom(R.layout.view_center_toast_bg, R.id.view_toast_info_txt, R.string.share_start_email_txt, Gravity.CENTER, 0, 0);
        }
    }


    public void setBdznKey(String bdznKey) {
        // The first non-empty value wins and later calls are ignored. A null or empty argument
        // leaves the field empty, so a later call can still set it.
        if (TextUtils.isEmpty(this.bdznKey))
            this.bdznKey = bdznKey;
    }

    /**
     * A null jsonObject changes nothing. When "default" is empty, enabled keeps whatever value it
     * had before, unless a matching "conf" entry sets it.
     */
    public void applyConfig(String apid, JSONObject jsonObject) {
        if (jsonObject != null) {
            defaultUrl = jsonObject.optString("default");
            shareTitle = jsonObject.optString("title");
            shareIcon = jsonObject.optString("icon");
            if (!TextUtils.isEmpty(defaultUrl))
                enabled = true;

            // The response defaults to 1 and the stored value to 0. So even a first config without
            // "pubver" triggers the refresh below (1 > 0), while repeating the same pubver does
            // not.
            int pubver = jsonObject.optInt("pubver", 1);
            int oldPubver = SpHelper.getInstance().getInt("DISCOVER_PUBVER_KEY", 0);
            if (pubver > oldPubver) {
                //更新发现页面
                BookShelfManager.getInstance().setDiscoverLoaded(false);
                // Storing the new pubver means the same config does not reset the discover page
                // again on the next launch.
                SpHelper.getInstance().putInt("DISCOVER_PUBVER_KEY", pubver);
                // The new page shows the discover tab's dot again, until the tab is opened.
                BookShelfManager.getInstance().setDiscoverVisited(false);
                EventMessage message = new EventMessage();
                message.setKey("SET_SHOW_DISCOVER_RED_TAG");
                message.setData(false);
                EventBus.getDefault().post(message);
            }

            // Only the exact string "yes" sets selfPage; a missing key or any other value clears
            // it.
            String selfpage = jsonObject.optString("selfpage");
            if ("yes".equals(selfpage)) {
                selfPage = true;
            } else {
                selfPage = false;
            }

            // The first "conf" entry whose "apid" equals the argument decides, and the loop stops
            // there. An empty url disables the feature and leaves defaultUrl alone. Otherwise
            // enabled is true only for showflag "1", and the url becomes defaultUrl. For example,
            // {apid:"a1", url:"u", showflag:"0"} with apid "a1" gives enabled false and defaultUrl
            // "u".
            JSONArray jsonArray = jsonObject.optJSONArray("conf");
            if (jsonArray != null) {
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    String tapid = obj.optString("apid");
                    if (apid.equals(tapid)) {
                        String turl = obj.optString("url");
                        if (TextUtils.isEmpty(turl)) {
                            enabled = false;
                            break;
                        }
                        String showflag = obj.optString("showflag");
                        enabled = "1".equals(showflag);
                        defaultUrl = turl;
                        break;
                    }
                }
            }

        }
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * When config is not loaded yet, fetchConfig runs on the calling thread. If the config has no
     * "bdznkey", the field stays "" and the next call tries again.
     */
    public String getBdznKey() {
        if (TextUtils.isEmpty(bdznKey)) {
            if (config == null) fetchConfig();
            if (config != null) bdznKey = config.optString("bdznkey");
        }
        return bdznKey;
    }

    public void requestAppraise(Context context) {
        // Plain execute() runs this task on AsyncTask's default serial executor, unlike
        // ConfigLoadTask.
        new AppraiseTask(context).execute();
    }

    public void openMarket(Context context, String packageName, String appPackageName) {
        // appPackageName is the app whose store page opens. A non-empty packageName pins the
        // intent to that store app. NEW_TASK lets a non-Activity context start it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 设置密钥
     *
     * @param decodedKey
     */
    public void setDecodedKey(String decodedKey) {
        // Stores the decode result, not the argument. Once this is non-empty it overrides every
        // key getter.
        this.decodedKey = CryptDesManager.decode(decodedKey);
    }

    /**
     * 是否有分享配置
     *
     * @return
     */
    public boolean hasConfig() {
        // True once fetchConfig has stored a "data" object, and false again after openShareDomain
        // clears it.
        boolean hasConfig = false;
        if (config != null)
            hasConfig = true;
        return hasConfig;
    }

    /**
     * 打开分享域名
     *
     * @param context
     */
    public void openShareDomain(final Context context, String tag) {

        // Opens WebPathActivity with ApiUrls.buildShareUrl(sharedomain, tag). An empty
        // "sharedomain" shows the failure toast and drops the cached config, so the next call
        // reloads it.
        if (config != null) {
            String sharedUrl = config.optString("sharedomain");
            if (!TextUtils.isEmpty(sharedUrl))
                WebPathActivity.start(context, null, ApiUrls.buildShareUrl(sharedUrl, tag), true);
            else {
                ToastUtils.show(R.string.load_data_failed_txt);
                config = null;
            }
        } else {
            loadConfigAsync(context, new JsonCallback() {
                @Override
                public void onFailure(String msg) {
                    ToastUtils.show(R.string.load_data_failed_txt);
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    String sharedUrl = config.optString("sharedomain");
                    if (!TextUtils.isEmpty(sharedUrl))
                        WebPathActivity.start(context, null, ApiUrls.buildShareUrl(sharedUrl, tag), true);
                    else {
                        ToastUtils.show(R.string.load_data_failed_txt);
                        config = null;
                    }
                }
            });
        }

    }

    /**
     * The same pattern is used by every key setter below: an empty argument falls back to a
     * built-in encoded default, and the field ends up holding the decoded form either way.
     */
    public void setShareKey(String encodedKey) {
        if (!TextUtils.isEmpty(encodedKey))
            this.shareKey = encodedKey;
        else
            shareKey = "0azCR7lR92qEJxsbvXYZAsGAWA88YW4/OVtrwNYtDEA=";
        this.shareKey = CryptDesManager.decode(shareKey);
    }

    /**
     * Fetches the config on the calling thread when needed and loads svaSize alongside. If the
     * config lacks "bdaivoice", the built-in URL is used and cached.
     */
    public String getTtsUrl() {
        if (TextUtils.isEmpty(ttsUrl)) {
            if (config == null) fetchConfig();
            if (config != null) {
                readTtsUrl(config);
                readSvaSize(config);
            }
            if (TextUtils.isEmpty(ttsUrl))
                ttsUrl = "https://voice.example/plugins/Android/Baidu-TTS-Android-2.3.4.20180419_5a5fec8.zip";
        }
        return ttsUrl;
    }

    private void readTtsUrl(JSONObject obj) {
        // optString gives "" for a missing key, which getTtsUrl then replaces with its default.
        ttsUrl = obj.optString("bdaivoice");
    }

    public void setEmailKey(String encodedKey) {
        if (!TextUtils.isEmpty(encodedKey))
            this.emailKey = encodedKey;
        else
            this.emailKey = "0azCR7lR92rC10fgdt88VbnKKgblwyhW";
        this.emailKey = CryptDesManager.decode(emailKey);
    }

    /**
     * Unlike getTtsUrl, this never fetches; it returns null until a config has been loaded.
     */
    public String getSvaSize() {
        if (TextUtils.isEmpty(svaSize) && config != null) {
            readTtsUrl(config);
            readSvaSize(config);
        }
        return svaSize;
    }

    private void readSvaSize(JSONObject obj) {
        svaSize = obj.optString("svasize");
    }

    public void setAppraiseKey(String encodedKey) {
        if (!TextUtils.isEmpty(encodedKey))
            this.appraiseKey = encodedKey;
        else
            this.appraiseKey = "0azCR7lR92qZj4kGjsFPI+1k0+8eiY8G6LkI27hTYrE=";
        this.appraiseKey = CryptDesManager.decode(appraiseKey);
    }

    /**
     * A null response keeps the previous config. A response without a "data" object sets config to
     * null.
     */
    public void fetchConfig() {
        JSONObject obj = HttpCache.getJson(ApiUrls.getShareConfigUrl(), true);
        if (obj != null) {
            config = obj.optJSONObject("data");
        }
    }

    public void setDiscoverKey(String encodedKey) {
        if (!TextUtils.isEmpty(encodedKey))
            this.discoverKey = encodedKey;
        else
            this.discoverKey = "0azCR7lR92pwgM/8ljK2fA1XehLVWWmk7VPQa8pOZ3Q=";
        this.discoverKey = CryptDesManager.decode(discoverKey);
    }

    public void setFeedbackKey(String encodedKey) {
        if (!TextUtils.isEmpty(encodedKey))
            this.feedbackKey = encodedKey;
        else
            this.feedbackKey = "0azCR7lR92rm4yS1A+6oo6PVy3mvjkuEjYnkCWsr4XY=";
        this.feedbackKey = CryptDesManager.decode(feedbackKey);
    }

    public boolean isSelfPage() {
        return selfPage;
    }

    public void setBookKey(String encodedKey) {
        if (!TextUtils.isEmpty(encodedKey))
            this.bookKey = encodedKey;
        else
            this.bookKey = "0azCR7lR92plGWOsVyLc6U5+qm/JmnGAscORQ3Te0fiJg51eASQB+a7tXLOtsoXQL9uX6kxS2p3CZrgScC3fYBd0Gmchxr5mNZ7q4NO1Rzw=";
        this.bookKey = CryptDesManager.decode(bookKey);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public void setSearchKey(String encodedKey) {
        if (!TextUtils.isEmpty(encodedKey))
            this.searchKey = encodedKey;
        else
            this.searchKey = "0azCR7lR92rZfy2Wa+N9i90f+5YM1z24OU5g47ZZizM=";
        this.searchKey = CryptDesManager.decode(searchKey);
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setWebKey(String encodedKey) {
        if (!TextUtils.isEmpty(encodedKey))
            this.webKey = encodedKey;
        else
            this.webKey = "0azCR7lR92oOFn7f9Y0qkJXzOLT8D4AW";
        this.webKey = CryptDesManager.decode(webKey);
    }

    public String getDecodedKey() {
        return decodedKey;
    }

    /**
     * The pattern repeats in each key getter below: a non-empty decodedKey is returned first,
     * otherwise an empty key is filled lazily through its setter's built-in default. For example,
     * after setDecodedKey with a non-empty result, all eight getters return that same value.
     */
    public String getShareKey() {
        if (!TextUtils.isEmpty(getDecodedKey()))
            return getDecodedKey();
        if (TextUtils.isEmpty(shareKey))
            setShareKey("0azCR7lR92qEJxsbvXYZAsGAWA88YW4/OVtrwNYtDEA=");
        return shareKey;
    }

    public String getEmailKey() {
        if (!TextUtils.isEmpty(getDecodedKey()))
            return getDecodedKey();
        if (TextUtils.isEmpty(emailKey))
            setEmailKey("0azCR7lR92rC10fgdt88VbnKKgblwyhW");
        return emailKey;
    }

    public String getAppraiseKey() {
        if (!TextUtils.isEmpty(getDecodedKey()))
            return getDecodedKey();
        if (TextUtils.isEmpty(appraiseKey))
            setAppraiseKey("0azCR7lR92qZj4kGjsFPI+1k0+8eiY8G6LkI27hTYrE=");
        return appraiseKey;
    }

    public String getDiscoverKey() {
        if (!TextUtils.isEmpty(getDecodedKey()))
            return getDecodedKey();
        if (TextUtils.isEmpty(discoverKey))
            setDiscoverKey("0azCR7lR92pwgM/8ljK2fA1XehLVWWmk7VPQa8pOZ3Q=");
        return discoverKey;
    }

    public String getFeedbackKey() {
        if (!TextUtils.isEmpty(getDecodedKey()))
            return getDecodedKey();
        if (TextUtils.isEmpty(feedbackKey))
            setFeedbackKey("0azCR7lR92rm4yS1A+6oo6PVy3mvjkuEjYnkCWsr4XY=");
        return feedbackKey;
    }

    public String getBookKey() {
        if (!TextUtils.isEmpty(getDecodedKey()))
            return getDecodedKey();
        if (TextUtils.isEmpty(bookKey))
            setBookKey("0azCR7lR92plGWOsVyLc6U5+qm/JmnGAscORQ3Te0fiJg51eASQB+a7tXLOtsoXQL9uX6kxS2p3CZrgScC3fYBd0Gmchxr5mNZ7q4NO1Rzw=");
        return bookKey;
    }

    public String getSearchKey() {
        if (!TextUtils.isEmpty(getDecodedKey()))
            return getDecodedKey();
        if (TextUtils.isEmpty(searchKey))
            setSearchKey("0azCR7lR92rZfy2Wa+N9i90f+5YM1z24OU5g47ZZizM=");
        return searchKey;
    }

    public String getWebKey() {
        if (!TextUtils.isEmpty(getDecodedKey()))
            return getDecodedKey();
        if (TextUtils.isEmpty(webKey))
            setWebKey("0azCR7lR92oOFn7f9Y0qkJXzOLT8D4AW");
        return webKey;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * 获取数据并且删除数据
     */
    public void refreshTopBooks() {
        // The refreshing check and set happen inside the runnable on backgroundExecutor. Only a
        // null response or an exception clears the flag; after a successful run it stays true, so
        // later calls in the same process return at once.
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (refreshing) {
                    return;
                }
                refreshing = true;
                try {
                    JSONObject json = HttpCache.getJson(ApiUrls.getHotBooksUrl(), true, true);
                    if (json != null) {
                        // A response without a "data" array throws on length() and lands in the
                        // catch, which clears refreshing.
                        JSONArray data = json.optJSONArray("data");
                        int length = data.length();
                        List<TopBook> books = new ArrayList<>();
                        List<SearchStr> list = new ArrayList<>();
                        for (int i = 0; i < length; i++) {
                            JSONObject obj = data.optJSONObject(i);
                            TopBook book = new TopBook();
                            // The response uses capitalised keys "Id", "Name" and "Author".
                            book.setbId(obj.optString("Id"));
                            book.setName(obj.optString("Name"));
                            book.setAuthor(obj.optString("Author"));
                            books.add(book);
                            // Each hot book's name also becomes a search hot word, so both tables
                            // get the same count and order.
                            list.add(new SearchStr(book.getName()));
                        }
                        //删除书籍
                        LitePal.deleteAll(TopBook.class);
                        //保存书籍
                        LitePal.saveAll(books);

                        //删除搜索热词
                        LitePal.deleteAll(SearchStr.class);
                        //保存热词
                        LitePal.saveAll(list);

                        //通知刷新内容
                        EventMessage message = new EventMessage();
                        // Posted only after both tables are replaced, so listeners reloading on
                        // REFRESH_SEARCH_HOT_KEY see the new rows.
                        message.setKey("REFRESH_SEARCH_HOT_KEY");
                        EventBus.getDefault().post(message);
                    } else {
                        refreshing = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshing = false;
                }
            }
        });

    }

    /**
     * Lifecycle: onPreExecute shows the shared loading dialog on the UI thread, doInBackground
     * runs fetchConfig, and onPostExecute dismisses the dialog and calls back with a null
     * argument.
     */
    private class ConfigLoadTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonCallback callback;

        public ConfigLoadTask(Context context, JsonCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        protected Boolean loadConfigInBackground(Void... unused) {
            boolean success;
            try {
                fetchConfig();
                // A response that lacks a "data" object counts as failure, because fetchConfig
                // then leaves config null.
                success = config != null;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        protected void notifyConfigResult(Boolean success) {
            super.onPostExecute(success);
            // Dismisses whatever dialog the shared field holds, which may be one opened by a task
            // started later.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            // The else binds to the inner if, so success calls onSuccess and failure calls
            // onFailure; a null callback does nothing.
            if (callback != null)
                if (!success)
                    callback.onFailure(null);
                else
                    callback.onSuccess(null);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The transparent window background leaves only the loading layout visible. The dialog
            // cannot be dismissed by the user, so it stays until the task finishes.
            loadingDialog = new Dialog(context, R.style.progress_dialog);
            loadingDialog.setContentView(R.layout.dialog_loading_layout);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void[] voids) {
            return loadConfigInBackground(voids);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            notifyConfigResult(aBoolean);
        }
    }

    /**
     * Builds the list of installed stores where the user can rate this app, then either opens one
     * store directly, shows a picker, opens a fallback web page, or shows a toast.
     */
    private class AppraiseTask extends AsyncTask<Void, Void, List<AppraisePlatform>> {

        private Context context;
        private String packageName, defaultWeb;

        public AppraiseTask(Context context) {
            this.context = context;
            this.packageName = AppInfo.getPackageName();
        }

        protected List<AppraisePlatform> loadPlatforms(Void... unused) {
            List<AppraisePlatform> list = null;
            JSONObject object = HttpCache.getJson(ApiUrls.getAppraiseUrl(), true);
            // Any status other than 1, or no response, returns null. defaultWeb is then still
            // unset, so showPlatforms ends with the toast.
            if (object != null && object.optInt("status", -1) == 1) {
                try {
                    // Markets are keyed by "id"; with duplicate ids, the later entry replaces the
                    // earlier one.
                    Map<String, AppraisePlatform> mktMap = new HashMap<>();
                    JSONArray mktList = object.optJSONArray("mktlist");
                    int length = mktList.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = mktList.optJSONObject(i);
                        if (obj != null) {
                            String id = obj.optString("id");
                            AppraisePlatform platform = new AppraisePlatform();
                            platform.setDefaultX(obj.optString("default"));
                            platform.setId(id);
                            platform.setMktname(obj.optString("mktname"));
                            platform.setMktpgk(obj.optString("mktpgk"));
                            mktMap.put(id, platform);
                        }
                    }
                    JSONArray appList = object.optJSONArray("applist");
                    for (int i = 0; i < appList.length(); i++) {
                        JSONObject obj = appList.optJSONObject(i);
                        String apkg = obj.optString("apkg");
                        // A matching entry without "tomkt" does not stop the loop. A later
                        // matching entry can overwrite defaultWeb, and the first one with "tomkt"
                        // ends the scan.
                        if (packageName.equals(apkg)) {
                            // Only this app's entry gives the fallback web page.
                            defaultWeb = obj.optString("defweb");
                            JSONArray array = obj.optJSONArray("tomkt");
                            if (array != null) {
                                list = new ArrayList<>();
                                for (int z = 0; z < array.length(); z++) {
                                    // Keeps the "tomkt" ids in their listed order, but only those
                                    // whose store package is installed.
                                    String mktId = array.optString(z);
                                    if (mktMap.containsKey(mktId)) {
                                        AppraisePlatform platform = mktMap.get(mktId);
                                        if (AppInfo.isAppInstalled(platform.getMktpgk()))
                                            list.add(platform);
                                    }
                                }
                                // When no listed store is installed, every installed store from
                                // mktMap is used, in HashMap order, each keeping its own "default"
                                // value. Otherwise each kept store gets this app's package as
                                // defaultX. For example, tomkt ["a","b"] with only b installed
                                // gives [b], with defaultX set to packageName.
                                if (list.size() == 0) {
                                    for (Map.Entry<String, AppraisePlatform> entry : mktMap.entrySet()) {
                                        AppraisePlatform value = entry.getValue();
                                        if (AppInfo.isAppInstalled(value.getMktpgk()))
                                            list.add(value);
                                    }
                                } else {
                                    for (AppraisePlatform platform : list)
                                        platform.setDefaultX(packageName);
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    list = null;
                }
            }
            return list;
        }

        protected void showPlatforms(List<AppraisePlatform> list) {
            super.onPostExecute(list);
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            if (list != null && list.size() > 0) {
                // One store opens directly, using its package as the store app and defaultX as the
                // details id. Two or more go to AppraiseDialog. With none, defaultWeb is opened in
                // the browser if set.
                if (list.size() == 1) {
                    AppraisePlatform item = list.get(0);
                    openMarket(context, item.getMktpgk(), item.getDefaultX());
                } else {
                    new AppraiseDialog(context, list).show();
                }
            } else if (!TextUtils.isEmpty(defaultWeb)) {
                NetworkUtils.openBrowser(context, defaultWeb);
            } else {
                ToastUtils.show(R.string.main_good_star_defult_tips_tx);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same dialog setup as ConfigLoadTask; the new dialog replaces the shared field.
            loadingDialog = new Dialog(context, R.style.progress_dialog);
            loadingDialog.setContentView(R.layout.dialog_loading_layout);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.show();
        }

        @Override
        protected List<AppraisePlatform> doInBackground(Void... voids) {
            return loadPlatforms(voids);
        }

        @Override
        protected void onPostExecute(List<AppraisePlatform> list) {
            showPlatforms(list);
        }
    }

}
