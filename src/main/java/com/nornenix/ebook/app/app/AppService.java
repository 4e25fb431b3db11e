/*
 * Runs two independent download queues from static state. Callers use the static methods, and the
 * service instance only keeps the process running, with START_STICKY and no binding. For book
 * caching, addDownloadTask registers a BookTask in downloadTasks and hands it to a single-thread
 * executor. Each task loads the chapter list, fetches the missing chapter texts, and records
 * state, max and progress both through AppStateManager and in the CollectBook table. For TXT
 * files, each TaskInfo is stored in LitePal keyed by url, its OkHttp Call is kept in txtCalls
 * while it runs, and up to two files download at once into files/txt.
 */
package com.nornenix.ebook.app.app;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.net.HttpManager;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.reader.AppStateManager;
import com.nornenix.ebook.app.ui.book.ChapterContentStore;
import com.nornenix.ebook.app.ui.book.PageFactory;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.LitePal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's download service. Book caching: the queued books are fetched one at a time, chapter
 * by chapter, from the book server into ChapterContentStore, with each step reported through
 * AppStateManager. TXT downloads: each TaskInfo's file is fetched over HTTP into the app's txt
 * folder and marked finished ("1"); every change is posted as DOWNLOAD_CHANGED.
 */
public class AppService extends Service {

    /** The queued and running book downloads by book id; a book leaves once its last report is out. */
    public static final Map<String, BookTask> downloadTasks = Collections.synchronizedMap(new LinkedHashMap<String, BookTask>());
    /**
     * Running TXT calls by url. An entry exists only from startTask until its download ends or is
     * stopped, so isTaskRunning is a simple lookup here.
     */
    private static final Map<String, Call> txtCalls = new ConcurrentHashMap<String, Call>();
    /**
     * A single thread, so book tasks and saveChapterContents jobs run in submission order and
     * never at the same time.
     */
    private static final ExecutorService bookExecutor = Executors.newSingleThreadExecutor();
    /**
     * Two threads, so a third download waits in the executor queue. It is already in txtCalls by
     * then, so it counts as running.
     */
    private static final ExecutorService txtExecutor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void start(Context context) {
        context.startService(new Intent(context, AppService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The queues live
        // in static fields, and nothing here rebuilds them.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ---- book caching ----

    public static void addDownloadTask(boolean showTips, String id, String name) {
        addDownloadTask(showTips, id, name, null);
    }

    /** Queues a book from chapterId on (all of it when chapterId is empty); a queued book is left as it is. */
    public static void addDownloadTask(boolean showTips, String id, String name, String chapterId) {
        BookTask task;
        // The containsKey check and the put are one synchronized step, so two callers with the
        // same id cannot both queue a task. The rest runs outside the lock.
        synchronized (downloadTasks) {
            if (downloadTasks.containsKey(id)) {
                return;
            }
            task = new BookTask(id, chapterId);
            downloadTasks.put(id, task);
        }
        CollectBook entry = AppStateManager.getInstance().getEntry(id, name);
        // State 3 is written while the task waits in the queue, and run sets 0 once it starts.
        entry.setState(3);
        AppStateManager.getInstance().saveState();
        AppStateManager.getInstance().notifyChanged(id);
        if (showTips) {
            ToastUtils.show(R.string.cache_add_task_txt);
        }
        // A submitted task cannot be taken back out of the executor. Cancelling works through the
        // flag that run checks.
        bookExecutor.execute(task);
    }

    public static void cancelDownloadTask(String id) {
        // Removal alone does not keep the executor from running the task, so the flag is set too,
        // and run and finish return early when they see it. A cancelled book keeps whatever state
        // was last written.
        BookTask task = downloadTasks.remove(id);
        if (task != null) {
            task.cancelled = true;
        }
    }

    public static void cancelAllDownloadTasks() {
        synchronized (downloadTasks) {
            for (BookTask task : downloadTasks.values()) {
                task.cancelled = true;
            }
            downloadTasks.clear();
        }
    }

    /** Stores the texts of imported chapters, by position, off the caller's thread. */
    public static void saveChapterContents(final String bookId, List<ChapterBean> chapters, List<String> contents) {
        // Copies are taken on the caller's thread, so later changes to the passed lists do not
        // reach the background job.
        final List<ChapterBean> chapterList = new ArrayList<ChapterBean>(chapters);
        final List<String> contentList = new ArrayList<String>(contents);
        bookExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Pairs chapters and texts by index and stops at the shorter list. For example, 5
                // chapters and 3 texts store only the first 3.
                int size = Math.min(chapterList.size(), contentList.size());
                for (int i = 0; i < size; i++) {
                    ChapterContentStore.saveContent(bookId, chapterList.get(i).getOid(), contentList.get(i));
                }
            }
        });
    }

    /**
     * The Runnable that caches one book. Once it is submitted, its cancelled flag is the only way
     * to stop it.
     */
    public static class BookTask implements Runnable {
        final String bookId;
        final String fromChapterId;
        /**
         * Volatile because it is written on the caller's thread and read on the executor thread
         * between chapters.
         */
        volatile boolean cancelled;

        BookTask(String bookId, String fromChapterId) {
            this.bookId = bookId;
            this.fromChapterId = fromChapterId;
        }

        @Override
        public void run() {
            AppStateManager manager = AppStateManager.getInstance();
            CollectBook entry = manager.getEntry(bookId, "");
            if (cancelled) {
                return;
            }
            entry.setState(0);
            manager.notifyChanged(bookId);
            // If the chapter list cannot be loaded, the task ends with state -1 before any chapter
            // is read.
            if (!PageFactory.loadChapterList(bookId)) {
                finish(entry, -1);
                return;
            }
            // Rows whose url is the group marker are left out, so only real chapters are counted
            // and fetched, in reading order by position.
            List<ChapterBean> chapters = LitePal.where("novelId = ? and url != ?", bookId, ChapterBean.GROUP_URL)
                    .order("position").find(ChapterBean.class);
            // Starts at the given chapter when it is found in the list. An id that is not in the
            // list falls back to 0, which means the whole book.
            int start = 0;
            if (!TextUtils.isEmpty(fromChapterId)) {
                for (int i = 0; i < chapters.size(); i++) {
                    if (fromChapterId.equals(chapters.get(i).getOid())) {
                        start = i;
                        break;
                    }
                }
            }
            // Progress counts from the start chapter. For example, 100 chapters starting at index
            // 40 gives max 60.
            entry.setMax(chapters.size() - start);
            entry.setProgress(0);
            for (int i = start; i < chapters.size(); i++) {
                // A cancel during the loop returns without calling finish, so no final state is
                // written.
                if (cancelled) {
                    return;
                }
                String oid = chapters.get(i).getOid();
                // A chapter already stored counts without a request. Otherwise it counts only when
                // both the fetch and the save succeed, and a failed chapter is skipped rather than
                // retried.
                if (ChapterContentStore.hasChapterFile(bookId, oid) || fetchChapter(bookId, oid)) {
                    entry.setProgress(entry.getProgress() + 1);
                }
                // Reported after every chapter, whether it succeeded or failed.
                manager.notifyChanged(bookId);
            }
            // State 2 is set only when every chapter in range counted. One failure gives -1, but
            // the chapters already stored are kept. An empty range has max and progress both 0, so
            // it ends as 2.
            finish(entry, entry.getProgress() == entry.getMax() ? 2 : -1);
        }

        private void finish(CollectBook entry, int state) {
            // A cancelled task writes nothing, leaving the state and the database row as they
            // were.
            if (cancelled) {
                return;
            }
            entry.setState(state);
            ContentValues values = new ContentValues();
            values.put("state", state);
            values.put("max", entry.getMax());
            values.put("progress", entry.getProgress());
            // The CollectBook row is updated by collect id in addition to saveState, so max and
            // progress are also kept in the table.
            LitePal.updateAll(CollectBook.class, values, "collectId = ?", bookId);
            AppStateManager.getInstance().saveState();
            AppStateManager.getInstance().notifyChanged(bookId);
            // Leaves the queue after its last report has been handled on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (downloadTasks) {
                        // Identity check: if the book was cancelled and queued again in the
                        // meantime, the newer task under the same id is not removed.
                        if (downloadTasks.get(bookId) == BookTask.this) {
                            downloadTasks.remove(bookId);
                        }
                    }
                }
            });
        }
    }

    private static boolean fetchChapter(String bookId, String oid) {
        try {
            JSONObject result = HttpCache.getJson(ApiUrls.getChapterUrl(bookId, oid));
            // A missing data object, empty content or any exception counts as a failure, so one
            // bad chapter never stops the loop.
            JSONObject data = result != null ? result.optJSONObject("data") : null;
            String content = data != null ? data.optString("content") : "";
            return !TextUtils.isEmpty(content) && ChapterContentStore.saveContent(bookId, oid, content);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---- TXT downloads ----

    /** Saves and starts a task; false for an empty url or one that is already a task. */
    public static boolean addTask(TaskInfo task) {
        if (task == null || TextUtils.isEmpty(task.getUrl())) {
            return false;
        }
        // The url is the task's key, so any existing row with the same url, finished or not,
        // blocks a second task.
        if (LitePal.where("url = ?", task.getUrl()).count(TaskInfo.class) > 0) {
            ToastUtils.show(R.string.txt_download_task_exist_txt);
            return false;
        }
        // Saved before the start, so the row exists when the download thread updates it by url.
        task.save();
        postDownloadChanged();
        startTask(task);
        return true;
    }

    public static File getTaskFile(TaskInfo task) {
        // The file is named only by the task's name, so two tasks with the same name share one
        // file.
        File dir = new File(AppContext.getContext().getFilesDir(), "txt");
        return new File(dir, task.getName());
    }

    public static boolean isTaskRunning(TaskInfo task) {
        return txtCalls.containsKey(task.getUrl());
    }

    public static void startTask(final TaskInfo task) {
        final String url = task.getUrl();
        // A finished task, or one already in txtCalls, is not started again, so repeated calls
        // such as those from startAllTasks do nothing for it.
        if (task.isFinishTask(task.getFinish()) || txtCalls.containsKey(url)) {
            return;
        }
        final Call call;
        try {
            // OkHttp's Request.Builder.url throws IllegalArgumentException on a malformed url. The
            // task then stays unstarted and no event is posted.
            call = HttpManager.getInstance().getClient().newCall(new Request.Builder().url(url).build());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        // Put into txtCalls before submission, so isTaskRunning is true at once and stopTask can
        // cancel a call that is still waiting for a thread.
        txtCalls.put(url, call);
        txtExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getTaskFile(task);
                    download(call, file);
                    // Reached only when download completes. On an IOException, including one from
                    // a cancelled call, finish stays unchanged and the task can be started again.
                    task.setFinish("1");
                    ContentValues values = new ContentValues();
                    values.put("finish", "1");
                    LitePal.updateAll(TaskInfo.class, values, "url = ?", url);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Always removed and reported, so a failed or cancelled download leaves no
                    // running entry behind.
                    txtCalls.remove(url);
                    postDownloadChanged();
                }
            }
        });
        // This post reports the newly queued state, and the one in finally reports the end.
        postDownloadChanged();
    }

    /** Writes the body to a part file that becomes the file once complete. */
    private static void download(Call call, File file) throws IOException {
        Response response = call.execute();
        try {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            file.getParentFile().mkdirs();
            // Bytes are written to a .part file first, so a cancelled or failed download never
            // leaves a half-written file under the final name.
            File part = new File(file.getPath() + ".part");
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            // The old copy is removed so the rename has nothing in its way. A failed rename is
            // raised as an IOException, which leaves the task unfinished.
            if (file.exists()) {
                file.delete();
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            // Closing the response releases the connection whether the copy succeeded or threw.
            response.close();
        }
    }

    public static void stopTask(TaskInfo task) {
        // Cancelling the call makes its blocked execute or stream read throw IOException, so the
        // worker thread ends through its catch and finally.
        Call call = txtCalls.remove(task.getUrl());
        if (call != null) {
            call.cancel();
        }
        postDownloadChanged();
    }

    public static void removeTask(TaskInfo task) {
        stopTask(task);
        // Stopped first, so the call is cancelled before its row and file are deleted.
        LitePal.deleteAll(TaskInfo.class, "url = ?", task.getUrl());
        getTaskFile(task).delete();
        postDownloadChanged();
    }

    public static void startAllTasks() {
        // Only unfinished rows are picked, and startTask also skips those that are already
        // running.
        for (TaskInfo task : LitePal.where("finish != ?", "1").find(TaskInfo.class)) {
            startTask(task);
        }
    }

    public static void stopAllTasks() {
        // Iterates over a copy of the keys because entries are removed here, and download threads
        // may remove them at the same time.
        for (String url : new ArrayList<String>(txtCalls.keySet())) {
            Call call = txtCalls.remove(url);
            if (call != null) {
                call.cancel();
            }
        }
        postDownloadChanged();
    }

    public static void removeAllTasks() {
        stopAllTasks();
        // Files are deleted while the rows still exist, because the file names come from the rows.
        for (TaskInfo task : LitePal.findAll(TaskInfo.class)) {
            getTaskFile(task).delete();
        }
        LitePal.deleteAll(TaskInfo.class);
        postDownloadChanged();
    }

    private static void postDownloadChanged() {
        // The event carries only the key and no task, so a single event type covers every kind of
        // change.
        EventMessage<String> message = new EventMessage<String>();
        message.setKey(EventNames.DOWNLOAD_CHANGED);
        EventBus.getDefault().post(message);
    }
}
