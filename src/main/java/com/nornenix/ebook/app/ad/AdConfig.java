/*
 * Keeps the app's remote configuration in one lazily created instance. loadConfig starts a
 * background task that records the install date, fetches the config JSON through HttpCache and
 * passes it to parseConfig. If ads end up enabled, the task also picks a random open-screen entry
 * for the callback. parseConfig copies host strings into ShareHelper and SpHelper and applies
 * per-channel build, publish and webpath settings. It then sets adEnabled from the ad switch, the
 * publish state, VIP status, webpath and the install-day window. The per-slot objects are read
 * only while adEnabled is true. The canShow methods combine a slot's list, its public closed flag
 * and isAdAllowed. onPostExecute initialises the ad SDKs on the main thread before calling back.
 */
package com.nornenix.ebook.app.ad;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.nornenix.ebook.app.ad.csj.CsjAdManager;
import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.HomeMenu;
import com.nornenix.ebook.app.bean.NavAppBean;
import com.nornenix.ebook.app.bean.NavtoappBook;
import com.nornenix.ebook.app.bean.NavtoappCategory;
import com.nornenix.ebook.app.callback.AdConfigCallback;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.utils.AppInfo;
import com.nornenix.ebook.app.utils.CacheCleaner;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.NetworkUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.b.AdListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public class AdConfig {

    /**
     * Shared instance. It is created on the first getInstance call and reused by every later call.
     */
    private static AdConfig instance;

    /**
     * The "data" object of the last non-null response passed to parseConfig. It becomes null when
     * that response has no "data" key, and hasConfig reports on it.
     */
    private JSONObject data;

    /**
     * Recomputed near the end of every parseConfig with non-null input. setAdEnabled can change it
     * unless unpublished is true. isAdValid, isAdAllowed and initAdSdk all read it.
     */
    private boolean adEnabled = false;
    /**
     * Assigned only from a matching channel app entry that has a "webpath" key, and only while
     * SP_APP_WEBPATH_KEY is not "APP_ONLINE". No later parse clears it, and any non-empty value
     * keeps adEnabled false in parseConfig's published branch.
     */
    private String webPath;

    /**
     * The four screen fields are filled together by initScreenSize. screenHeight equal to 0 marks
     * them as not yet computed.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenWidthDp;
    private int screenHeightDp;

    /**
     * Value of "adswitch": 1 turns ads on and any other value leaves them off. It keeps its old
     * value when a response has no "data" object.
     */
    private int adSwitch = 0;
    /**
     * 1 for "livere", 2 for "disqus" and 3 for anything else, as set in parseAdConfig. The
     * constructor starts it at 3.
     */
    private int commentType;
    private String gdtAppId;
    private String csjAppId;
    private JSONObject comment;
    private String sdkHost;
    private List<HomeMenu> homeMenus;

    private boolean publishFlagSet;

    /**
     * Used as a set of book ids: the values are empty strings and only containsKey is read. The
     * map is created on the first ignoreBook call and lives only in memory.
     */
    private Map<String, String> ignoredBookIds;

    /**
     * Set to true once the installed version code reaches a matching entry's buildid. Nothing here
     * sets it back to false, so it stays true for every later parse in the same process.
     */
    private boolean buildIdOk;
    private boolean toAppFlag;

    /**
     * Only the most recently started task is kept, so cancelLoad can cancel that one alone.
     */
    private ConfigLoadTask loadTask;

    public String bdingHost; // biding host
    public String bdingSbHost; // bingSB

    /**
     * While true, parseConfig clears the cache and keeps adEnabled false, and setAdEnabled ignores
     * its calls. Only applyPublishFlag and the publishFlagSet branch in parseConfig change it.
     */
    public boolean unpublished = false; // publishflag
    /**
     * Nothing in this class writes these public flags. When one of them is true, its canShow
     * method returns false before the slot config is looked at.
     */
    public boolean bannerBottomClosed;
    public boolean bannerDetailClosed;
    public boolean bannerZhanwaiClosed;
    public boolean bannerShelfClosed;
    public boolean homeBannerClosed;
    public boolean shudanBannerClosed;
    public boolean readMenuTopClosed;
    public boolean shelfNativeClosed;
    public boolean coverClosed;
    public boolean bannerBshomeClosed;
    public boolean bannerBshome2Closed;
    public boolean bannerReadOverClosed;
    public boolean bannerShudanClosed;
    public boolean rectBDetailClosed;
    public boolean rectSdDetailClosed;
    public boolean rectBsy1Closed;
    public boolean rectBsy2Closed;
    public boolean rectZnSearchClosed;
    public boolean rectZwSearchClosed;
    public boolean insertStswClosed;
    public boolean swlPopupClosed;
    public boolean jiliVideoClosed;

    /**
     * Private, so getInstance is the only way to obtain the object. Until a comment config is
     * parsed, the comment type defaults to 3.
     */
    private AdConfig() {
        commentType = 3;
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two threads from each creating one.
     */
    public static AdConfig getInstance() {
        if (instance == null) {
            synchronized (AdConfig.class) {
                if (instance == null) {
                    instance = new AdConfig();
                }
            }
        }
        return instance;
    }

    /**
     * The slot objects are assigned only in parseAdConfig, which runs only when adEnabled is true
     * after a parse. A later parse that leaves ads off keeps the old objects. Each slot is read
     * through isClosed, getIntervalMillis and getAdList using its "close", "Interval" and "list"
     * keys.
     */
    private JSONObject open;
    private JSONObject toForeground;
    private JSONObject searchNative;
    private JSONObject categoryList;
    private JSONObject shelfNative;
    private JSONObject cover;
    private JSONObject bannerBottom;
    private JSONObject bannerDetail;
    private JSONObject bannerZhanwai;
    private JSONObject blockNative;
    private JSONObject nativeRect;
    private JSONObject bannerShelf;
    private JSONObject shelfTxtLink;
    private JSONObject floatShelf;
    private JSONObject floatRead;
    private JSONObject readMenuTop;
    private JSONObject topWeek;
    private JSONObject topMonth;
    private JSONObject topTotal;
    private JSONObject topicNew;
    private JSONObject topicHot;
    private JSONObject topicCollect;
    private JSONObject topicRecommend;
    private JSONObject myFootprint;
    private JSONObject bannerBshome;
    private JSONObject bannerBshome2;
    private JSONObject textLink;
    private JSONObject bannerReadOver;
    private JSONObject coverLast;

    private JSONObject insertPageReadOver;

    private JSONObject bannerShudan;
    private JSONObject shudanList;

    private JSONObject rectBDetail;
    private JSONObject rectSdDetail;
    private JSONObject rectBsy1;
    private JSONObject rectBsy2;
    private JSONObject rectZnSearch;
    private JSONObject rectZwSearch;

    private JSONObject bannerLastPage;
    private JSONObject insertStsw;

    private JSONObject swlPopup;

    private JSONObject chaptersMid;

    private JSONObject chaptersMidTxt;

    /**
     * When this slot is present in a parse, AdSwitchManager is reset.
     */
    private JSONObject jiliVideo;

    private JSONObject chaptersVideos;
    /**
     * Either this or insertPageReadOver having a non-empty list is enough for
     * canShowInsertPageReadOver.
     */
    private JSONObject readOverVideos;


    /**
     * Only the value "1" counts as closed. optString turns a numeric 1 into "1" too, while a
     * missing key or a null params gives false.
     */
    public boolean isClosed(JSONObject params) {
        boolean close = false;
        if (params != null) {
            if ("1".equals(params.optString("close"))) {
                close = true;
            }
        }
        return close;
    }

    /**
     * Converts "Interval" from seconds to milliseconds, so 30 becomes 30000. A missing key or a
     * null params gives 0.
     */
    public long getIntervalMillis(JSONObject params) {
        long interval = 0;
        if (params != null) {
            interval = params.optLong("Interval", 0) * 1000;
        }
        return interval;
    }

    /**
     * Returns null when params or its "list" array is missing, and an empty list when the array is
     * empty. Each element becomes an AdItem built from its adpt, adid and adidmiddle strings, and
     * a missing key among these gives "".
     */
    public List<AdItem> getAdList(JSONObject params) {
        List<AdItem> adList = null;
        if (params != null) {
            JSONArray list = params.optJSONArray("list");
            if (list != null) {
                adList = new ArrayList<>();
                int length = list.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = list.optJSONObject(i);
                    adList.add(new AdItem(item.optString("adpt"), item.optString("adid"), item.optString("adidmiddle")));
                }
            }
        }
        return adList;
    }

    /**
     * Runs on AppExecutors.backgroundExecutor. It fetches and parses the config, then picks one open-screen
     * ad for the callback.
     */
    private class ConfigLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stays null, and interval stays 0, when ads are off or the open slot has no entries. The
         * callback then receives these defaults.
         */
        private AdItem adItem;
        private long interval;

        private AdConfigCallback callback;

        public ConfigLoadTask(AdConfigCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs on the background executor. The install date is recorded before anything else, and
         * the database is opened here so that parseConfig's LitePal writes in saveNavtoapp happen
         * off the main thread. An exception escaping from any step makes the result false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject json = null;
            try {
                checkInstallDays();
                LitePal.getDatabase();
                json = HttpCache.getJson(ApiUrls.getConfigUrl(), false, false, false, true);
                parseConfig(json);
                if (adEnabled) {
                    JSONObject o = getInstance().getOpen();
                    if (o != null) {
                        List<AdItem> openAdList = getAdList(o);
                        if (openAdList != null && openAdList.size() > 0) {
                            interval = getInstance().getIntervalMillis(o);
                            // Uniform pick among the entries. With 3 entries, nextInt(3) yields 0,
                            // 1 or 2.
                            int index = new Random().nextInt(openAdList.size());
                            adItem = openAdList.get(index);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // True means a response arrived and no exception escaped. It does not mean ads are
            // enabled, which the callback can learn from adItem.
            return json != null;
        }

        /**
         * Runs on the main thread after doInBackground. initAdSdk is called even when loading
         * failed, and it does nothing unless adEnabled is true. A task cancelled through
         * cancelLoad gets onCancelled instead of this method, so its callback is not called.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            initAdSdk();
            if (callback != null) {
                callback.onAdConfigLoaded(success, adItem, interval);
            }
        }
    }

    /**
     * Each call creates a new task and replaces the stored reference; an earlier task keeps
     * running. The task runs on AppExecutors.backgroundExecutor instead of AsyncTask's default
     * executor.
     */
    public void loadConfig(AdConfigCallback callback) {
        loadTask = new ConfigLoadTask(callback);
        loadTask.executeOnExecutor(AppExecutors.backgroundExecutor, new Void[]{});
    }

    /**
     * The book is skipped by findNavtoappCategory and findNavtoappBook for the rest of the process
     * lifetime. Adding the same id twice has no further effect.
     */
    public void ignoreBook(String bookId) {
        if (ignoredBookIds == null) {
            ignoredBookIds = new HashMap<>();
        }
        ignoredBookIds.put(bookId, "");
    }

    /**
     * A null json changes nothing. Otherwise it runs four stages in order: the host strings, the
     * channel block, the top-level flags, and then the adEnabled decision, which is followed by
     * the slot parsing, the navtoapp rows and the stored host key.
     */
    public void parseConfig(JSONObject json) {
        if (json != null) {
            data = json.optJSONObject("data");

            if (data != null) {
                // The hosts are copied only when auto refresh is on. dynichost through
                // huanyuanhost are passed on even when empty, while cloudhost, bakhost and
                // datahost are written only when non-empty.
                if (ShareHelper.getInstance().isAutoRefresh()) {
                    String productHost = data.optString("cloudhost", "");
                    if (!TextUtils.isEmpty(productHost)) {
                        SpHelper.getInstance().putString("SP_GET_AD_URL_KEY", productHost);
                    }

                    JSONArray checkHost = data.optJSONArray("confhost");
                    if (checkHost != null) {
                        SpHelper.getInstance().putString("SP_CONFHOST_URLS_KEY", checkHost.toString());
                    }

                    String dynichost = data.optString("dynichost");
                    ShareHelper.getInstance().setAppraiseKey(dynichost);

                    String chapHost = data.optString("chaphost");
                    ShareHelper.getInstance().setDiscoverKey(chapHost);

                    String xzHost = data.optString("xzhost");
                    ShareHelper.getInstance().setFeedbackKey(xzHost);

                    String imageHost = data.optString("imagehost");
                    ShareHelper.getInstance().setShareKey(imageHost);

                    String souhost = data.optString("souhost");
                    ShareHelper.getInstance().setBookKey(souhost);

                    String dirhost = data.optString("dirhost");
                    ShareHelper.getInstance().setSearchKey(dirhost);

                    String listhost = data.optString("listhost");
                    ShareHelper.getInstance().setWebKey(listhost);

                    String huanyuanhost = data.optString("huanyuanhost");
                    ShareHelper.getInstance().setEmailKey(huanyuanhost);

                    String bakhost = data.optString("bakhost");
                    if (!TextUtils.isEmpty(bakhost)) {
                        ShareHelper.getInstance().setDecodedKey(bakhost);
                    }
                    // Runs after bakhost, so when both are non-empty datahost is the decoded key
                    // that remains.
                    String datahost = data.optString("datahost");
                    if (!TextUtils.isEmpty(datahost)) {
                        ShareHelper.getInstance().setDecodedKey(datahost);
                    }
                }

                try {
                    // The first channel entry whose "to" equals the app's channel is used, and the
                    // loop then stops even if no app in its list matches. Inside that list, every
                    // entry with a matching package is applied, so a later match overwrites an
                    // earlier one. Each entry has its own try, so one bad entry does not skip the
                    // rest.
                    JSONArray channelList = data.optJSONArray("channel");
                    if (channelList != null && channelList.length() > 0) {
                        int channelCount = channelList.length();
                        for (int i = 0; i < channelCount; i++) {
                            JSONObject channelData = channelList.optJSONObject(i);
                            if (channelData != null) {
                                String channel = AppInfo.getChannel(AppContext.getInstance());
                                if (channelData.optString("to").equals(channel)) {
                                    JSONArray appList = channelData.optJSONArray("applist");
                                    if (appList != null && appList.length() > 0) {
                                        int appListCount = appList.length();
                                        for (int index = 0; index < appListCount; index++) {
                                            try {
                                                JSONObject currentApp = appList.optJSONObject(index);
                                                if (currentApp != null) {
                                                    String mktpgk = currentApp.optString("mktpgk");
                                                    if (AppInfo.getPackageName().equals(mktpgk)) {
                                                        // A missing buildid reads as 0 and passes. For
                                                        // example, version code 120 against buildid 130
                                                        // leaves buildIdOk as it was, which is still true if
                                                        // an earlier parse had set it.
                                                        int buildid = currentApp.optInt("buildid", 0);
                                                        if (AppInfo.getVersionCode(AppContext.getInstance()) >= buildid) {
                                                            buildIdOk = true;
                                                        }

                                                        if (buildIdOk) {
                                                            String inithost = currentApp.optString("inithost");
                                                            if (!TextUtils.isEmpty(inithost)) {
                                                                // A decoded key stored by an earlier parse takes
                                                                // precedence over the server's inithost. The end of
                                                                // parseConfig writes a non-empty value on every parse
                                                                // of a non-null response, so from the second run on
                                                                // inithost is only used as the trigger for this
                                                                // branch.
                                                                String localDataHost = SpHelper.getInstance().getString("SP_APP_PRE_DATA_HOST_KEY", "");
                                                                if (!TextUtils.isEmpty(localDataHost)) {
                                                                    inithost = localDataHost;
                                                                }
                                                                ShareHelper.getInstance().setDecodedKey(inithost);
                                                            }

                                                            // publishflag and webpath are applied only for
                                                            // entries that pass the build check.
                                                            String publishFlag = currentApp.optString("publishflag");
                                                            applyPublishFlag(publishFlag);

                                                            if (!"APP_ONLINE".equals(SpHelper.getInstance().getString("SP_APP_WEBPATH_KEY", ""))) {
                                                                if (currentApp.has("webpath")) {
                                                                    webPath = currentApp.optString("webpath", "http://www.baidu.com");
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A missing "adswitch" reads as 0, which means ads are off.
                adSwitch = data.optInt("adswitch", 0);

                // -1 means the key is absent, and the stored value is left alone. A stored value
                // becomes checkInstallDays' ad-free day count, in place of its default of 12.
                int showaddays = data.optInt("showaddays", -1);
                if (showaddays != -1) {
                    SpHelper.getInstance().putInt("SP_INSTALL_APP_AOVID_AD_DAY_KEY", showaddays);
                }

                // The days are added on every parse where tjverflag is true and tjsucs is
                // positive, so repeated loads add them again.
                boolean tjverflag = data.optBoolean("tjverflag", false);
                if (tjverflag) {
                    int tjsucs = data.optInt("tjsucs", 0);
                    if (tjsucs > 0) {
                        AdFreeManager.getInstance().addDays(tjsucs);
                    }
                }
                String bdznkey = data.optString("bdznkey");
                ShareHelper.getInstance().setBdznKey(bdznkey);
                // 发现
                JSONObject  discover = data.optJSONObject("discover");
                ShareHelper.getInstance().applyConfig(AppInfo.getPackageName(),discover);

                // homeMenus is replaced only when the array is present; otherwise the previous
                // list stays.
                JSONArray menuList = data.optJSONArray("homenavmenu");
                if (menuList != null) {
                    homeMenus = GsonDataHelper.formClassListToHomeMenu(menuList);
                }

                toAppFlag = data.optBoolean("toappflag", false);
            }

            if (publishFlagSet) {
                unpublished = false;
                SpHelper.getInstance().putString("SP_LAST_PUBLISHFLAG_KEY", "yes");
            }

            // Ads stay off while unpublished, whatever an earlier load set.
            if (unpublished) {
                CacheCleaner.clear(AppContext.getInstance());
                adEnabled = false;
            } else {
                // The switch is checked first, and VIP status or a non-empty webPath then
                // overrides it. For example, adSwitch 1 for a VIP user ends with ads off.
                if (adSwitch == 1) {
                    adEnabled = true;
                } else {
                    adEnabled = false;
                }
                if (UserManager.getInstance().isVip()) {
                    adEnabled = false;
                }
                if (!TextUtils.isEmpty(webPath)) {
                    adEnabled = false;
                }
            }

            // Runs again here so that a "showaddays" value stored above takes effect in this same
            // parse. A non-empty decoded key then forces the window on, which keeps ads and
            // AdFreeManager off.
            checkInstallDays();
            if (!TextUtils.isEmpty(ShareHelper.getInstance().getDecodedKey())) {
                installedWithinAdDays = true;
            }

            if (installedWithinAdDays) {
                adEnabled = false;
                AdFreeManager.getInstance().setEnabled(false);
            }

            // 广告打开状态下才获取广告详细内容
            if (data != null && adEnabled) {
                parseAdConfig(data);
            }
            // Runs for every non-null data, whether or not ads are on, so the stored jump-to-app
            // rows are cleared even when none get saved.
            if (data != null) {
                saveNavtoapp(data);
            }

            // When no key has been set, a fixed string is stored instead. This keeps
            // SP_APP_PRE_DATA_HOST_KEY non-empty for the read in the channel block above.
            String decodedKey = ShareHelper.getInstance().getDecodedKey();
            if (TextUtils.isEmpty(decodedKey)) {
                decodedKey = "0azCR7lR92oOFn7f9Y0qkJXzOLT8D4AW";
            }
            SpHelper.getInstance().putString("SP_APP_PRE_DATA_HOST_KEY", decodedKey);
        }
    }

    /**
     * Has three independent try blocks. An exception in the first returns early and skips the
     * timer and the comment parts, while failures in the later two are only printed. For the
     * app-id arrays, the first entry whose "pkg" equals the app's package wins; if none matches,
     * the previous id stays.
     */
    private void parseAdConfig(JSONObject data) {
        try {
            sdkHost = data.optString("swlsdkhost");

            // gdt app id
            JSONArray gdtAppIds = data.optJSONArray("gdtappid");
            if (gdtAppIds != null && gdtAppIds.length() > 0) {
                int count = gdtAppIds.length();
                for (int i = 0; i < count; i++) {
                    JSONObject gdtItem = gdtAppIds.optJSONObject(i);
                    if (gdtItem != null) {
                        String gdtPkg = gdtItem.optString("pkg");
                        if (AppInfo.getPackageName().equals(gdtPkg)) {
                            gdtAppId = gdtItem.optString("id");
                            break;
                        }
                    }

                }
            }

            // csj app id
            JSONArray csjAppIds = data.optJSONArray("csjappid");
            if (csjAppIds != null && csjAppIds.length() > 0) {
                int count = csjAppIds.length();
                for (int i = 0; i < count; i++) {
                    JSONObject csjItem = csjAppIds.optJSONObject(i);
                    if (csjItem != null) {
                        String csjPkg = csjItem.optString("pkg");
                        if (AppInfo.getPackageName().equals(csjPkg)) {
                            csjAppId = csjItem.optString("id");
                            break;
                        }
                    }

                }
            }

            // ssp ids
            String sspHost = data.optString("ssphost2");
            JSONArray sspArray = data.optJSONArray("ssp");
            if (sspArray != null && sspArray.length() > 0) {
                int count = sspArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject sspItem = sspArray.optJSONObject(i);
                    if (sspItem != null) {
                        String sspPkg = sspItem.optString("pkg");
                        if (AppInfo.getPackageName().equals(sspPkg)) {
                            String gdtid = sspItem.optString("gdtid");
                            String sspid = sspItem.optString("sspid");
                            String sspskey = sspItem.optString("sspskey");
                            com.ssp.a_2.a().a(sspHost, sspid, sspskey, gdtid);
                            break;
                        }
                    }
                }
            }

            // Every slot is reassigned from this parse, so a key missing now becomes null even if
            // an earlier parse had set it.
            open = data.optJSONObject("open");
            toForeground = data.optJSONObject("toforeground");
            bannerShelf = data.optJSONObject("bannershelf");
            shelfTxtLink = data.optJSONObject("shelftxtlink");
            searchNative = data.optJSONObject("searchnative");
            categoryList = data.optJSONObject("categorylist");
            floatShelf = data.optJSONObject("floatshelf");
            floatRead = data.optJSONObject("floatread");
            readMenuTop = data.optJSONObject("readmenutop");
            topWeek = data.optJSONObject("topweek");
            topMonth = data.optJSONObject("topmonth");
            topTotal = data.optJSONObject("toptotal");
            topicNew = data.optJSONObject("topicnew");
            topicHot = data.optJSONObject("topichot");
            topicCollect = data.optJSONObject("topiccollect");
            topicRecommend = data.optJSONObject("topicrecommend");
            shelfNative = data.optJSONObject("shelfnative");
            cover = data.optJSONObject("cover");
            bannerBshome = data.optJSONObject("bannerbshome");
            bannerBshome2 = data.optJSONObject("bannerbshome2");
            shudanList = data.optJSONObject("shudanlist");
            bannerBottom = data.optJSONObject("bannerbottom");
            bannerShudan = data.optJSONObject("bannershudan");
            bannerDetail = data.optJSONObject("bannerdetail");
            blockNative = data.optJSONObject("blocknative");
            nativeRect = data.optJSONObject("nativerect");
            bannerReadOver = data.optJSONObject("bannerreadover");
            coverLast = data.optJSONObject("coverlast");
            textLink = data.optJSONObject("textlink");
            insertPageReadOver = data.optJSONObject("insertPagereadover");
            myFootprint = data.optJSONObject("myfootprint");
            bannerZhanwai = data.optJSONObject("bannerzhanwai");

            rectBDetail = data.optJSONObject("rectbdetail");
            rectSdDetail = data.optJSONObject("rectsddetail");
            rectBsy1 = data.optJSONObject("rectbsy1");
            rectBsy2 = data.optJSONObject("rectbsy2");
            rectZnSearch = data.optJSONObject("rectznsearch");
            rectZwSearch = data.optJSONObject("rectzwsearch");
            bannerLastPage = data.optJSONObject("bannerlastpage");
            insertStsw = data.optJSONObject("insertstsw");
            swlPopup = data.optJSONObject("swlpopup");
            chaptersMid = data.optJSONObject("chaptersmid");
            chaptersMidTxt = data.optJSONObject("chaptersmidtxt");
            jiliVideo = data.optJSONObject("jilivideo");
            if (jiliVideo != null) {
                AdSwitchManager.getInstance().reset();
            }
            chaptersVideos = data.optJSONObject("chaptersVideos");
            readOverVideos = data.optJSONObject("readoverVideos");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // swl ad time
        try {
            // "swladtimer" holds hours as a decimal string. For example, "1.5" gives 1.5 ×
            // 3,600,000 = 5,400,000 ms. A value that is not numeric throws and is caught, and a
            // result of 0 or less leaves the SDK timer unchanged.
            String swlAdTimer = data.optString("swladtimer");
            if (!TextUtils.isEmpty(swlAdTimer)) {
                long timerMillis = (long) (Float.parseFloat(swlAdTimer) * 60 * 60 * 1000);// 毫秒
                if (timerMillis > 0) {
                    AdManager.getInstance().setClearAdtimer(timerMillis);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // biding host
            bdingHost = data.optString("bdinghost");

            // biding sb
            bdingSbHost = data.optString("bdingsbhost");

            // comment info
            JSONObject commentConfig = data.optJSONObject("comment");
            // Without a "comment" object, comment and commentType keep their previous values.
            if (commentConfig == null) return;

            // The "selected" name picks both the sub-object and the type. For example, "disqus"
            // sets comment to the "disqus" object and the type to 2. An unknown or empty name
            // gives type 3, and comment may then be null.
            String selectedName = commentConfig.optString("selected");
            comment = commentConfig.optJSONObject(selectedName);

            if ("livere".equals(selectedName)) {
                commentType = 1;
            } else if ("disqus".equals(selectedName)) {
                commentType = 2;
            } else {
                commentType = 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The jump-to-app rows that the config carries replace the stored ones while toappflag is on
     * and ads may show; otherwise none is kept, so no lookup finds one.
     */
    private void saveNavtoapp(JSONObject data) {
        LitePal.deleteAll(NavtoappBook.class);
        LitePal.deleteAll(NavtoappCategory.class);
        // isAdAllowed also needs a network connection at parse time, so a parse made offline
        // leaves both tables empty.
        if (!toAppFlag || !isAdAllowed()) {
            return;
        }
        JSONArray books = data.optJSONArray("navtoappbook");
        // A missing array, or a null result from the helper, skips saveAll, and that table stays
        // empty.
        List<NavtoappBook> bookRows = books == null ? null : GsonDataHelper.formClassNavtoappBooks(books);
        if (bookRows != null) {
            LitePal.saveAll(bookRows);
        }
        JSONArray categories = data.optJSONArray("navtoappcategory");
        List<NavtoappCategory> categoryRows = categories == null ? null : GsonDataHelper.formClassNavtoappCategorys(categories);
        if (categoryRows != null) {
            LitePal.saveAll(categoryRows);
        }
    }

    /**
     * Requires all three: a network connection, no ad-free period from AdFreeManager, and
     * adEnabled. Being offline returns false even when ads are enabled.
     */
    private boolean isAdAllowed() {
        if (NetworkUtils.isNetworkConnected(AppContext.getInstance())) {
            if (AdFreeManager.getInstance().isAdFree()) {
                return false;
            }
            return isAdEnabled();
        }
        return false;
    }

    /**
     * The width is the shorter screen side in either orientation, and the height is that width
     * divided by 6.4, truncated. For example, 1080×2340 gives 1080 and 168 (168.75 truncated),
     * which are then converted to dp.
     */
    private void initScreenSize() {
        // screen width, height
        if (screenHeight == 0) {
            DisplayMetrics metrics = AppContext.getInstance().getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            screenWidth = Math.min(width, height);
            screenHeight = (int) (screenWidth / 6.4);
            screenWidthDp = DisplayUtils.pxToDp(screenWidth);
            screenHeightDp = DisplayUtils.pxToDp(screenHeight);
        }
    }

    /**
     * True while the app is inside its ad-free window after install. parseConfig also sets it when
     * a decoded key is present, and a true value turns ads off there.
     */
    private boolean installedWithinAdDays;
    private void checkInstallDays() {
        // The install time is stored in milliseconds on the first run only, so later runs measure
        // from that first value.
        if (!SpHelper.getInstance().hasKey("SP_INSTALL_APP_DATE_KEY_TWO")) {
            SpHelper.getInstance().putString("SP_INSTALL_APP_DATE_KEY_TWO", String.valueOf(System.currentTimeMillis()));
        }

        // The day count comes from DateUtils.daysBetween between the stored time and now. Math.abs
        // makes a negative count, such as one caused by a clock set back, still count as elapsed
        // days.
        int installDays = DateUtils.daysBetween(Long.parseLong(SpHelper.getInstance().getString("SP_INSTALL_APP_DATE_KEY_TWO", String.valueOf(System.currentTimeMillis()))), System.currentTimeMillis());
        int avoidDays = SpHelper.getInstance().getInt("SP_INSTALL_APP_AOVID_AD_DAY_KEY", 12);
        // With the default of 12, an install 5 days ago gives 5 < 12, which is inside the window;
        // from day 12 on it is outside.
        installedWithinAdDays = Math.abs(installDays) < avoidDays;
    }

    /**
     * An empty id is replaced by a fixed literal before CsjAdManager.init, so init is called even
     * when no "csjappid" entry matched.
     */
    private void initCsj(String csjAppId) {
        if (TextUtils.isEmpty(csjAppId)) {
            csjAppId = "YOUR_CSJ_APP_ID";
        }
        CsjAdManager.init(AppContext.getInstance(), csjAppId);
    }

    /**
     * Ignored while unpublished is true. The next parseConfig recomputes the flag and overwrites
     * whatever was set here.
     */
    public void setAdEnabled(boolean enabled) {
        if (unpublished) return;
        adEnabled = enabled;
    }

    /**
     * Returns null for an ignored book or for one that already has a read date. Otherwise the name
     * is matched with LIKE, and one of the matches, picked at random, is returned, or null.
     */
    public NavtoappCategory findNavtoappCategory(String bookId, String name) {

        if (ignoredBookIds != null && ignoredBookIds.containsKey(bookId)) {
            return null;
        }

        NavAppBean book = LitePal.where("bookId = ?", bookId).findFirst(NavAppBean.class);
        if (book != null && !TextUtils.isEmpty(book.getReadDate())) {
            return null;
        }

        // The name is wrapped in % for a substring match, so "history" matches "world history". A
        // % or _ inside the name also acts as an SQL LIKE wildcard. AdListUtils.pick asks for one
        // item from the matches.
        List<NavtoappCategory> books = LitePal.where("category like ?", '%' + name + '%').find(NavtoappCategory.class);
        if (books != null && books.size() > 0) {
            List<NavtoappCategory> items = AdListUtils.pick(books, 1);
            if (items != null && items.size() > 0) {
                return items.get(0);
            }
        }
        return null;
    }

    /**
     * Works like findNavtoappCategory but matches the NavtoappBook "name" column. It returns null
     * for an ignored book, for a book whose NavAppBean already has a read date, or when nothing
     * matches.
     */
    public NavtoappBook findNavtoappBook(String bookId, String name) {

        if (ignoredBookIds != null && ignoredBookIds.containsKey(bookId)) {
            return null;
        }

        NavAppBean book = LitePal.where("bookId = ?", bookId).findFirst(NavAppBean.class);
        if (book != null && !TextUtils.isEmpty(book.getReadDate())) {
            return null;
        }

        List<NavtoappBook> books = LitePal.where("name like ?", '%' + name + '%').find(NavtoappBook.class);
        if (books != null && books.size() > 0) {
            List<NavtoappBook> items = AdListUtils.pick(books, 1);
            if (items != null && items.size() > 0) {
                return items.get(0);
            }
        }
        return null;
    }

    /**
     * True only when ads are enabled and the slot has a non-empty "list". The slot's "close" key
     * is not looked at here.
     */
    public boolean isAdValid(JSONObject data) {
        if (adEnabled) {
            if (data != null) {
                JSONArray list = data.optJSONArray("list");
                if (list != null && list.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty flag leaves unpublished as it was. When SP_APP_STATUS_IS_NATIVE_KEY holds
     * "APP_ONLINE", a non-empty flag is ignored as well. Otherwise "no" marks the app unpublished
     * and any other value, such as "yes", clears that state.
     */
    private void applyPublishFlag(String publishFlag) {
        if (!TextUtils.isEmpty(publishFlag)) {
            publishFlagSet = false;

            boolean nativeOnline = "APP_ONLINE".equals(SpHelper.getInstance().getString("SP_APP_STATUS_IS_NATIVE_KEY", ""));

            if (!nativeOnline) {
                if ("no".equals(publishFlag)) {
                    unpublished = true;
                } else {
                    unpublished = false;
                }
            }
        }
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    /**
     * Uses bannerShelfClosed as its closed flag, so setting that flag hides both the shelf banner
     * and this text link.
     */
    public boolean canShowShelfTxtLink() {

        if (bannerShelfClosed) {
            return false;
        }

        if (isAdValid(shelfTxtLink)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowBannerShelf() {

        if (bannerShelfClosed) {
            return false;
        }

        if (isAdValid(bannerShelf)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowReadMenuTop() {

        if (readMenuTopClosed) {
            return false;
        }

        if (isAdValid(readMenuTop)) {
            return isAdAllowed();
        }
        return false;
    }

    /**
     * Has no closed flag; it depends only on the slot's list and isAdAllowed.
     */
    public boolean canShowBlockNative() {

        if (isAdValid(blockNative)) {
            return isAdAllowed();
        }
        return false;
    }

    /**
     * With isShelf true the full isAdAllowed check applies. With false only adEnabled is checked,
     * so a user who is offline or in an ad-free period still passes.
     */
    public boolean canShowShelfNative(boolean isShelf) {

        if (shelfNativeClosed) {
            return false;
        }

        if (isAdValid(shelfNative)) {
            if (isShelf) {
                return isAdAllowed();
            } else {
                return isAdEnabled();
            }
        }
        return false;
    }

    /**
     * Same split as canShowShelfNative: with isShelf false, only adEnabled is checked.
     */
    public boolean canShowCover(boolean isShelf) {

        if (coverClosed) {
            return false;
        }

        if (isAdValid(cover)) {
            if (isShelf) {
                return isAdAllowed();
            } else {
                return isAdEnabled();
            }
        }
        return false;
    }

    public boolean canShowBannerZhanwai() {

        if (bannerZhanwaiClosed) {
            return false;
        }

        if (isAdValid(bannerZhanwai)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowBannerBottom() {

        if (bannerBottomClosed) {
            return false;
        }

        if (isAdValid(bannerBottom)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowBannerDetail() {

        if (bannerDetailClosed) {
            return false;
        }

        if (isAdValid(bannerDetail)) {
            return isAdAllowed();
        }
        return false;
    }

    /**
     * This method and the other canShow methods without a closed check depend only on the slot's
     * list and isAdAllowed.
     */
    public boolean canShowNativeRect() {
        if (isAdValid(nativeRect)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowTextLink() {
        if (isAdValid(textLink)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowMyFootprint() {
        if (isAdValid(myFootprint)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowBannerBshome() {

        if (bannerBshomeClosed) {
            return false;
        }

        if (isAdValid(bannerBshome)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowTopWeek() {
        if (isAdValid(topWeek)) {
            return isAdAllowed();
        }
        return false;
    }


    public boolean canShowTopMonth() {
        if (isAdValid(topMonth)) {
            return isAdAllowed();
        }
        return false;
    }


    public boolean canShowTopTotal() {
        if (isAdValid(topTotal)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowTopicNew() {
        if (isAdValid(topicNew)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowTopicHot() {
        if (isAdValid(topicHot)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowTopicCollect() {
        if (isAdValid(topicCollect)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowTopicRecommend() {
        if (isAdValid(topicRecommend)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowSearchNative() {
        if (isAdValid(searchNative)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowCategoryList() {
        if (isAdValid(categoryList)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowToForeground() {
        if (isAdValid(toForeground)) {
            return isAdAllowed();
        }
        return false;
    }

    /**
     * Passes if either the insert-page slot or the read-over video slot has a non-empty list. For
     * example, an empty insert list with one video entry still goes on to isAdAllowed. There is no
     * closed flag.
     */
    public boolean canShowInsertPageReadOver() {
        if (!isAdValid(insertPageReadOver)) {
            if (!isAdValid(readOverVideos)) { // insert + video
                return false;
            }
        }

        return isAdAllowed();
    }

    public boolean canShowBannerReadOver() {
        if (bannerReadOverClosed) {
            return false;
        }

        if (isAdValid(bannerReadOver)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowCoverLast() {
        if (isAdValid(coverLast)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowBannerBshome2() {
        if (bannerBshome2Closed) {
            return false;
        }

        if (isAdValid(bannerBshome2)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowBannerShudan() {
        if (bannerShudanClosed) {
            return false;
        }

        if (isAdValid(bannerShudan)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowShudanList() {
        if (isAdValid(shudanList)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowRectBDetail() {
        if (rectBDetailClosed) {
            return false;
        }

        if (isAdValid(rectBDetail)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowRectSdDetail() {
        if (rectSdDetailClosed) {
            return false;
        }

        if (isAdValid(rectSdDetail)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowRectBsy1() {

        if (rectBsy1Closed) {
            return false;
        }

        if (isAdValid(rectBsy1)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowRectBsy2() {

        if (rectBsy2Closed) {
            return false;
        }

        if (isAdValid(rectBsy2)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowRectZnSearch() {

        if (rectZnSearchClosed) {
            return false;
        }

        if (isAdValid(rectZnSearch)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowRectZwSearch() {

        if (rectZwSearchClosed) {
            return false;
        }

        if (isAdValid(rectZwSearch)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowBannerLastPage() {
        if (isAdValid(bannerLastPage)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowInsertStsw() {

        if (insertStswClosed) {
            return false;
        }

        if (isAdValid(insertStsw)) {
            return isAdAllowed();
        }
        return false;
    }

    public boolean canShowSwlPopup() {

        if (swlPopupClosed) {
            return false;
        }

        if (isAdValid(swlPopup)) {
            return isAdAllowed();
        }
        return false;
    }

    /**
     * sdkHost and csjAppId are only set when the ad config was parsed with ads on. The
     * back-to-foreground ad reads its slot here, once the config is in.
     */
    public void initAdSdk() {
        if (adEnabled) {
            try {
                if (!TextUtils.isEmpty(sdkHost)) {
                    AdManager.getInstance().setAppSid(AppContext.getInstance(), sdkHost);
                }

                // initCsj substitutes its fixed literal when no CSJ id was parsed.
                initCsj(csjAppId);
                AdVideoManager.getInstance().loadAdConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * cancel(true) may interrupt the background thread. A cancelled task runs onCancelled instead
     * of onPostExecute, so its callback is not called.
     */
    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Null until a response containing "homenavmenu" has been parsed.
     */
    public List<HomeMenu> getHomeMenus() {
        return homeMenus;
    }

    public boolean isToAppFlag() {
        return toAppFlag;
    }

    /**
     * False before the first parse and after a response that lacked "data".
     */
    public boolean hasConfig() {
        return data != null;
    }

    public int getCommentType() {
        return commentType;
    }

    public JSONObject getComment() {
        return comment;
    }

    /**
     * An empty id is replaced by a fixed literal, and that literal is written back into the field.
     */
    public String getGdtAppId() {
        if (TextUtils.isEmpty(gdtAppId)) {
            gdtAppId = "YOUR_GDT_APP_ID";
        }
        return gdtAppId;
    }

    public String getWebPath() {
        return webPath;
    }

    /**
     * Null until a parse with ads on has read the "open" slot. ConfigLoadTask uses it to pick the
     * open-screen ad.
     */
    public JSONObject getOpen() {
        return open;
    }

    public JSONObject getToForeground() {
        return toForeground;
    }

    public JSONObject getBannerShelf() {
        return bannerShelf;
    }

    public JSONObject getShelfTxtLink() {
        return shelfTxtLink;
    }

    public JSONObject getCover() {
        return cover;
    }

    public JSONObject getShelfNative() {
        return shelfNative;
    }

    public JSONObject getFloatShelf() {
        return floatShelf;
    }

    public JSONObject getFloatRead() {
        return floatRead;
    }

    public JSONObject getReadMenuTop() {
        return readMenuTop;
    }

    public JSONObject getSearchNative() {
        return searchNative;
    }

    public JSONObject getCategoryList() {
        return categoryList;
    }

    public JSONObject getTopWeek() {
        return topWeek;
    }

    public JSONObject getTopMonth() {
        return topMonth;
    }

    public JSONObject getTopTotal() {
        return topTotal;
    }

    public JSONObject getTopicNew() {
        return topicNew;
    }

    public JSONObject getTopicHot() {
        return topicHot;
    }

    public JSONObject getTopicCollect() {
        return topicCollect;
    }

    public JSONObject getTopicRecommend() {
        return topicRecommend;
    }

    public JSONObject getMyFootprint() {
        return myFootprint;
    }

    public JSONObject getBannerBshome() {
        return bannerBshome;
    }

    public JSONObject getTextLink() {
        return textLink;
    }

    public JSONObject getBannerReadOver() {
        return bannerReadOver;
    }

    public JSONObject getCoverLast() {
        return coverLast;
    }

    public JSONObject getInsertPageReadOver() {
        return insertPageReadOver;
    }

    public JSONObject getBannerShudan() {
        return bannerShudan;
    }

    public JSONObject getShudanList() {
        return shudanList;
    }

    public JSONObject getBannerBottom() {
        return bannerBottom;
    }

    public JSONObject getBannerDetail() {
        return bannerDetail;
    }

    public JSONObject getBannerZhanwai() {
        return bannerZhanwai;
    }

    public JSONObject getBlockNative() {
        return blockNative;
    }

    public JSONObject getNativeRect() {
        return nativeRect;
    }

    /**
     * Each screen getter triggers the one-time lazy computation before returning its value.
     */
    public int getScreenWidth() {
        initScreenSize();
        return screenWidth;
    }

    public int getScreenHeight() {
        initScreenSize();
        return screenHeight;
    }

    public int getScreenWidthDp() {
        initScreenSize();
        return screenWidthDp;
    }

    public int getScreenHeightDp() {
        initScreenSize();
        return screenHeightDp;
    }

    public JSONObject getRectBDetail() {
        return rectBDetail;
    }

    public JSONObject getRectSdDetail() {
        return rectSdDetail;
    }

    public JSONObject getRectBsy1() {
        return rectBsy1;
    }

    public JSONObject getRectZnSearch() {
        return rectZnSearch;
    }

    public JSONObject getRectZwSearch() {
        return rectZwSearch;
    }

    public JSONObject getBannerLastPage() {
        return bannerLastPage;
    }

    public JSONObject getInsertStsw() {
        return insertStsw;
    }

    public JSONObject getSwlPopup() {
        return swlPopup;
    }

    public JSONObject getChaptersMid() {
        return chaptersMid;
    }

    public JSONObject getChaptersMidTxt() {
        return chaptersMidTxt;
    }

    public JSONObject getChaptersVideos() {
        return chaptersVideos;
    }
    /**
     * Feeds canShowInsertPageReadOver as the video alternative to the insert-page slot.
     */
    public JSONObject getReadOverVideos() { return readOverVideos; }
    public JSONObject getJiliVideo() {
        return jiliVideo;
    }

}
