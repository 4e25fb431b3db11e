// Stand-in for OkServer 2.0.5's com.lzy.okserver.download.DownloadTask: downloads one file with OkHttp,
// resuming from the saved size with a Range header, and reports to its listeners on the main thread.
package com.lzy.okserver.download;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class DownloadTask implements Runnable {
    public final Progress progress;
    private final Request<File, ? extends Request> request;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    private volatile Call call;

    public DownloadTask(Progress progress, Request<File, ? extends Request> request) {
        this.progress = progress;
        this.request = request;
    }

    public DownloadTask register(DownloadListener listener) {
        if (listener != null) listeners.put(listener.tag, listener);
        return this;
    }

    public DownloadTask save() {
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    /** Starts or resumes; a finished task whose file still exists only reports onFinish again. */
    public void start() {
        // There is no check that save() ran first, unlike OkServer, whose start throws
        // IllegalStateException when the task was not saved.
        if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) return;
        // Here a finished task counts as done whenever its file exists; OkServer also requires the
        // file length to equal totalSize and reports onError otherwise.
        if (progress.status == Progress.FINISH && new File(progress.filePath).exists()) {
            post(EVENT_FINISH);
            return;
        }
        progress.status = Progress.WAITING;
        OkDownload.getThreadPool().execute(this);
    }

    /** Stops the download, deletes the file and downloads it again from the start. */
    public void restart() {
        pause();
        new File(progress.filePath).delete();
        progress.currentSize = 0;
        progress.totalSize = -1;
        progress.status = Progress.NONE;
        save();
        start();
    }

    public void pause() {
        Call running = call;
        if (running != null) running.cancel();
        if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
            progress.status = Progress.PAUSE;
            save();
        }
    }

    @Override
    public void run() {
        File file = new File(progress.filePath);
        long start = file.exists() && file.length() == progress.currentSize ? progress.currentSize : 0;
        progress.status = Progress.LOADING;
        // onStart is posted only once the pool runs the task, whereas OkServer posts it from
        // start() before queuing.
        post(EVENT_START);
        okhttp3.Request raw = request.generateRequest();
        if (start > 0) raw = raw.newBuilder().header("Range", "bytes=" + start + "-").build();
        Call current = OkGo.getInstance().getOkHttpClient().newCall(raw);
        call = current;
        try (Response response = current.execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            if (response.code() != 206) start = 0;
            long length = response.body().contentLength();
            progress.currentSize = start;
            progress.totalSize = length < 0 ? -1 : start + length;
            file.getParentFile().mkdirs();
            long lastPost = 0;
            try (RandomAccessFile out = new RandomAccessFile(file, "rw"); InputStream in = response.body().byteStream()) {
                out.setLength(start);
                out.seek(start);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress.currentSize += read;
                    if (System.currentTimeMillis() - lastPost > 200) {
                        lastPost = System.currentTimeMillis();
                        post(EVENT_PROGRESS);
                    }
                }
            }
            if (progress.totalSize < 0) progress.totalSize = progress.currentSize;
            progress.status = Progress.FINISH;
            save();
            post(EVENT_PROGRESS);
            post(EVENT_FINISH);
        } catch (IOException e) {
            if (current.isCanceled()) return;
            progress.status = Progress.ERROR;
            progress.exception = e;
            save();
            post(EVENT_ERROR);
        }
    }

    /**
     * No event reaches onRemove, since this stub has no remove call.
     */
    private static final int EVENT_START = 0, EVENT_PROGRESS = 1, EVENT_ERROR = 2, EVENT_FINISH = 3;

    private void post(final int event) {
        final List<DownloadListener> targets = new ArrayList<>(listeners.values());
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : targets) {
                    if (event == EVENT_START) listener.onStart(progress);
                    else if (event == EVENT_PROGRESS) listener.onProgress(progress);
                    else if (event == EVENT_ERROR) listener.onError(progress);
                    else listener.onFinish(new File(progress.filePath), progress);
                }
            }
        });
    }
}
