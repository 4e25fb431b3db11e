// Stand-in for OkServer 2.0.5's com.lzy.okserver.OkDownload: one DownloadTask per tag, run on a small pool.
package com.lzy.okserver;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OkDownload {
    private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(3);
    private static final Map<String, DownloadTask> TASKS = new ConcurrentHashMap<>();

    public static ExecutorService getThreadPool() {
        return THREAD_POOL;
    }

    /** The task with this tag, or a new one that saves the file under the URL's last path segment. */
    public static DownloadTask request(String tag, Request<File, ? extends Request> request) {
        DownloadTask task = TASKS.get(tag);
        if (task == null) {
            Progress progress = new Progress();
            progress.tag = tag;
            progress.url = request.getUrl();
            String name = progress.url.replaceAll("[?#].*$", "");
            name = name.substring(name.lastIndexOf('/') + 1);
            if (name.isEmpty()) name = Integer.toHexString(tag.hashCode());
            progress.filePath = new File(DownloadManager.getDownloadFolder(), name).getAbsolutePath();
            task = new DownloadTask(progress, request);
            TASKS.put(tag, task);
        }
        return task;
    }

    /** The task of a saved progress, downloading its URL again from where it stopped. */
    public static DownloadTask restore(Progress progress) {
        DownloadTask task = TASKS.get(progress.tag);
        if (task == null) {
            task = new DownloadTask(progress, OkGo.<File>get(progress.url));
            TASKS.put(progress.tag, task);
        }
        return task;
    }
}
