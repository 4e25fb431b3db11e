/*
 * Keeps the download entries in memory and as a JSON string in SharedPreferences, loaded once when
 * the singleton is built. Screens call startDownload or cacheBook to hand work to AppService, or
 * pause, delete or reset it. pauseDownload and deleteDownload save the JSON and post
 * EVENT_CACHE_CHANGED. bookMap is a synchronized map, and every loop over it holds its lock.
 */
package com.nornenix.ebook.app.reader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.BookCacheUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.NetworkUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The book cache: one entry per book that was queued for download, kept across starts. An
 * entry's state is 0 downloading, 3 waiting, 1 paused, 2 done or -1 failed; max is the number of
 * chapters to fetch and progress how many of them are stored. AppService does the fetching and
 * each change is posted as "cache_download_start" with the book id.
 */
public class AppStateManager {
    public static final String EVENT_CACHE_CHANGED = "cache_download_start";

    private static AppStateManager instance;

    /** The live entries by collectId, in the order they were first queued. */
    public final Map<String, CollectBook> bookMap = Collections.synchronizedMap(new LinkedHashMap<String, CollectBook>());
    private final SharedPreferences prefs;
    /**
     * Set by cacheBook and cleared by reset and release, apart from the entries' states.
     */
    private boolean running;

    /**
     * started is false only when there was no network, so nothing was queued.
     */
    public interface DownloadCallback {
        void onDownloadResult(boolean started);
    }

    private AppStateManager() {
        // The "books" key of this private prefs file holds the JSON array.
        prefs = AppContext.getContext().getSharedPreferences("app_state", Context.MODE_PRIVATE);
        loadState();
    }

    public static synchronized AppStateManager getInstance() {
        if (instance == null) {
            instance = new AppStateManager();
        }
        return instance;
    }

    /** A book that was downloading when the app stopped comes back paused. */
    private void loadState() {
        try {
            // A missing key reads as an empty array, so the first start has no entries.
            JSONArray array = new JSONArray(prefs.getString("books", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                CollectBook book = new CollectBook();
                book.setCollectId(item.getString("id"));
                book.setName(item.optString("name"));
                // A missing state defaults to paused. A saved 0 or 3 loads as 1, while 2 and -1
                // keep their values.
                int state = item.optInt("state", 1);
                book.setState(state == 0 || state == 3 ? 1 : state);
                book.setMax(item.optInt("max"));
                book.setProgress(item.optInt("progress"));
                bookMap.put(book.getCollectId(), book);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveState() {
        JSONArray array = new JSONArray();
        try {
            synchronized (bookMap) {
                for (CollectBook book : bookMap.values()) {
                    JSONObject item = new JSONObject();
                    item.put("id", book.getCollectId());
                    item.put("name", book.getName());
                    item.put("state", book.getState());
                    item.put("max", book.getMax());
                    item.put("progress", book.getProgress());
                    array.put(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Written even after an exception, with the items built so far. apply stores the value
        // asynchronously.
        prefs.edit().putString("books", array.toString()).apply();
    }

    /** Copies of the entries, so that a screen may change its rows without touching the live state. */
    public List<CollectBook> getBooks() {
        // The copies carry only the id, name, state, max and progress.
        List<CollectBook> books = new ArrayList<CollectBook>();
        synchronized (bookMap) {
            for (CollectBook entry : bookMap.values()) {
                CollectBook book = new CollectBook();
                book.setCollectId(entry.getCollectId());
                book.setName(entry.getName());
                book.setState(entry.getState());
                book.setMax(entry.getMax());
                book.setProgress(entry.getProgress());
                books.add(book);
            }
        }
        return books;
    }

    /** The entry of a book, made when it is first queued. */
    public CollectBook getEntry(String id, String name) {
        // The check and the insert run under one lock, so two threads never make two entries for
        // one id.
        synchronized (bookMap) {
            CollectBook book = bookMap.get(id);
            if (book == null) {
                book = new CollectBook();
                book.setCollectId(id);
                book.setName(name);
                // A new entry starts paused (1).
                book.setState(1);
                bookMap.put(id, book);
            }
            return book;
        }
    }

    public boolean isDownloading() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /** Queues the whole book; showTips tells the user that it was added. */
    public void startDownload(Activity activity, String id, String name, boolean showTips, DownloadCallback callback) {
        cacheBook(activity, id, name, null, showTips, callback);
    }

    /** Queues the book from chapterId on (from its first chapter when chapterId is empty). */
    public void cacheBook(Activity activity, String id, String name, String chapterId, boolean showTips, DownloadCallback callback) {
        // Offline requests end here with a tip and callback(false), and nothing is queued.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            ToastUtils.show(R.string.cache_tips_no_network_txt);
            if (callback != null) {
                callback.onDownloadResult(false);
            }
            return;
        }
        AppService.addDownloadTask(showTips, id, name, chapterId);
        // running is set as soon as the task is queued.
        running = true;
        if (callback != null) {
            callback.onDownloadResult(true);
        }
    }

    public void pauseDownload(String id) {
        AppService.cancelDownloadTask(id);
        CollectBook book = bookMap.get(id);
        // For an unknown id the task is only cancelled, with no save and no event.
        if (book != null) {
            book.setState(1);
            saveState();
            notifyChanged(id);
        }
    }

    /** Stops the book's download and deletes its stored chapters; the entry stays, paused at 0. */
    public void deleteDownload(Context context, String id, String name) {
        AppService.cancelDownloadTask(id);
        BookCacheUtils.deleteCache(id);
        // getEntry recreates the entry if it is missing, so a delete always leaves an entry,
        // paused at 0.
        CollectBook book = getEntry(id, name);
        book.setProgress(0);
        book.setState(1);
        ContentValues values = new ContentValues();
        values.put("progress", 0);
        values.put("state", 1);
        // The shelf row, if there is one, gets the same progress and state so that both stores
        // agree.
        LitePal.updateAll(CollectBook.class, values, "collectId = ?", id);
        saveState();
        notifyChanged(id);
    }

    /** Forgets every entry, after the caches were cleared. */
    public void reset() {
        AppService.cancelAllDownloadTasks();
        // The stored JSON is not rewritten here, and no event is posted; the next saveState
        // replaces the JSON.
        bookMap.clear();
        running = false;
    }

    /** On leaving the app: downloads stop and the entries are kept, paused. */
    public void release() {
        AppService.cancelAllDownloadTasks();
        synchronized (bookMap) {
            for (CollectBook book : bookMap.values()) {
                // Downloading (0) and waiting (3) become paused, while done, failed and paused
                // keep their states, the same mapping loadState applies.
                if (book.getState() == 0 || book.getState() == 3) {
                    book.setState(1);
                }
            }
        }
        running = false;
        saveState();
    }

    public void notifyChanged(String id) {
        EventMessage<String> message = new EventMessage<String>();
        message.setKey(EVENT_CACHE_CHANGED);
        message.setData(id);
        // Subscribers receive the book id under the key EVENT_CACHE_CHANGED.
        EventBus.getDefault().post(message);
    }
}
