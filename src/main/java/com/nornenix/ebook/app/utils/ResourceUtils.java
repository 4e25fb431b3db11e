/*
 * Shared static helpers for the screens. They cover resource lookup through the AppContext
 * Context, the skin list, RecyclerView setup, a bookshelf-changed flag, saving a local book,
 * file-type and url checks, opening other screens and apps, the invite code, the Wi-Fi upload temp
 * folder, and fetching config from a standby host. The only state is the bookshelfChanged flag,
 * which one screen sets and the shelf reads later. loadStandbyData makes a blocking network call,
 * so it has to run off the main thread.
 */
package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.jni.crypt.project.CryptDesManager;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.SkinModel;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.WebPathActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Resources, links and small shared jobs of the screens. */
public class ResourceUtils {
    /**
     * volatile, so a value set on one thread is seen by a read on another without locking.
     */
    private static volatile boolean bookshelfChanged;

    private static Context context() {
        return AppContext.getContext();
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    public static String getFormattedString(int resId, Object... args) {
        return context().getString(resId, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(context(), resId);
    }

    /** The id of a drawable by name, 0 when there is none. */
    public static int getDrawableId(String name) {
        // getIdentifier looks the name up at run time and returns 0 for an unknown name, so
        // callers should check the id before using it.
        return context().getResources().getIdentifier(name, "drawable", context().getPackageName());
    }

    /** The skins of the skin screen; position 1 is the app's own look, which has no tag. */
    public static List<SkinModel> getSkinModels() {
        // A new list is built on each call, so callers may change it; each skin's label comes from
        // the strings of the current locale.
        List<SkinModel> skins = new ArrayList<>();
        skins.add(new SkinModel("#F5F1E8", getString(R.string.skin_paper_txt), "paper"));
        skins.add(new SkinModel("#2E7D5B", getString(R.string.skin_default_txt), ""));
        skins.add(new SkinModel("#1565C0", getString(R.string.skin_blue_txt), "blue"));
        skins.add(new SkinModel("#C2185B", getString(R.string.skin_pink_txt), "pink"));
        skins.add(new SkinModel("#455A64", getString(R.string.skin_gray_txt), "gray"));
        return skins;
    }

    /** A list with a line between its rows. */
    public static void setupRecyclerView(Activity activity, RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
    }

    /** A list that turns one page at a time. */
    public static void initPager(RecyclerView pager) {
        // Both steps are skipped when already done, so calling this again neither replaces the
        // list's layout nor attaches a second snap helper. attachToRecyclerView would throw if a
        // fling listener were already set.
        if (pager.getLayoutManager() == null) {
            pager.setLayoutManager(new LinearLayoutManager(pager.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
        if (pager.getOnFlingListener() == null) {
            new PagerSnapHelper().attachToRecyclerView(pager);
        }
    }

    /** Marks the shelf as changed, so that it reloads its books. */
    public static void setBookshelfChanged(boolean changed) {
        bookshelfChanged = changed;
    }

    public static boolean isBookshelfChanged() {
        return bookshelfChanged;
    }

    /** A book from a local file, put on the shelf: its icon holds the file's path. */
    public static CollectBook createCollectBook(String id, String name, String path, int fileType) {
        CollectBook book = new CollectBook();
        book.setCollectId(id);
        book.setName(name);
        book.setIcon(path);
        // The file type and save time are kept as text: type 3 becomes "3", and the save time is
        // the current time in milliseconds.
        book.setFileType(String.valueOf(fileType));
        book.setSaveTime(String.valueOf(System.currentTimeMillis()));
        book.setNew(true);
        book.save();
        return book;
    }

    /**
     * Cuts off the query, then the fragment, and lowercases the rest, so the checks below see how
     * the path ends: "Book.TXT?x=1#top" gives "book.txt". A null name gives "", which matches no
     * type.
     */
    private static String extension(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // Locale.US keeps lowercasing the same whatever the device locale; under Turkish rules "I"
        // would not become "i".
        return path.toLowerCase(Locale.US);
    }

    /** Whether a url or file name names a TXT file. */
    public static boolean isTxtFile(String name) {
        return extension(name).endsWith(".txt");
    }

    /** Whether a url or file name names a ZIP file. */
    public static boolean isZipFile(String name) {
        return extension(name).endsWith(".zip");
    }

    /** A url as typed: an address without a scheme gets http://, and text that is no address is searched for. */
    public static String formatUrl(String url) {
        // Empty or null input opens the search page with an empty keyword.
        if (TextUtils.isEmpty(url)) {
            return ApiUrls.getWebSearchUrl("");
        }
        String text = url.trim();
        // Anything that starts with a scheme and :// (in any letter case) is returned trimmed and
        // otherwise unchanged.
        if (text.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            return text;
        }
        if (!text.contains(" ") && text.matches("^[^/]+\\.[A-Za-z]{2,}(:\\d+)?(/.*)?$")) {
            return "http://" + text;
        }
        return formatSearchUrl(text);
    }

    /** The search page of the TXT site for a keyword. */
    public static String formatSearchUrl(String keyword) {
        return ApiUrls.getWebSearchUrl(keyword);
    }

    /** Hands a link of another app's scheme (not http/https) to that app; false for web links. */
    public static boolean handleUrlScheme(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        // Web and in-page schemes return false, so the caller's browser keeps them; only other
        // schemes are handed to the system.
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("about:")
                || lower.startsWith("javascript:") || lower.startsWith("file://") || lower.startsWith("data:")) {
            return false;
        }
        try {
            // The original url is parsed, not the lowercased copy, since the parts after the
            // scheme may be case sensitive.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // no app takes the scheme: the link is dropped rather than shown as an error page
            e.printStackTrace();
        }
        return true;
    }

    /** Opens a deep link (landingtype deeplink) in the app that handles it. */
    public static void openDeepLink(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Unlike the other openers, this adds no NEW_TASK flag, which an Activity Context
            // doesn't need; a link that no app handles is logged and ignored.
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openSearch(Context context) {
        BookSearchActivity.start(context, null, null);
    }

    /** The comment page of a book (or of a book list, id "**" + listId). */
    public static void openComments(Context context, String id, String title) {
        WebPathActivity.start(context, title, ApiUrls.getCommentPageUrl(id), false);
    }

    /** The invite code this install came with (SP_LIEBIAN_INVOCODE_KEY), "" when none. */
    public static String getInviteCode(Context context) {
        return SpHelper.getInstance().getString("SP_LIEBIAN_INVOCODE_KEY", "");
    }

    /** The folder where Wi-Fi uploads are written while they arrive. */
    public static File getTempDir() {
        // Sits under the app's cache folder; the folder is not created here.
        return new File(context().getCacheDir(), "transfer_tmp");
    }

    /** Deletes what unfinished Wi-Fi uploads left. */
    public static void clearTempFiles() {
        FileUtils.delete(getTempDir());
    }

    /**
     * The config from the standby host (the decoded bakhost/datahost of the config), for when the main host gives
     * nothing. Null when there is no standby host or it answers no JSON. Runs the request on the calling thread.
     */
    public static String loadStandbyData() {
        String host = CryptDesManager.decode(ShareHelper.getInstance().getDecodedKey());
        if (TextUtils.isEmpty(host) || !host.matches("(?i)^https?://.*")) {
            return null;
        }
        try {
            // A new client is built on each call, with 10-second connect and read time-outs, so a
            // dead host fails within bounded time.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS).build();
            Response response = client.newCall(new Request.Builder().url(host).build()).execute();
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                String body = response.body().string().trim();
                // Only a body that starts with { or [ after trimming is returned; anything else,
                // such as an HTML error page, gives null.
                return body.startsWith("{") || body.startsWith("[") ? body : null;
            } finally {
                // Closing in finally runs on every path, including the early null return, so the
                // connection is always released.
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
