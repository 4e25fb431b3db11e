// Stand-in for OkGo 3.0.4's com.lzy.okgo.db.DownloadManager: the saved download progress by tag. The real one
// keeps it in SQLite; this one keeps it in a file beside the downloads, so it survives a restart.
package com.lzy.okgo.db;

import android.os.Environment;

import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /** The folder that OkDownload saves files in. */
    public static String getDownloadFolder() {
        return new File(Environment.getExternalStorageDirectory(), "download").getAbsolutePath();
    }

    private File store() {
        return new File(getDownloadFolder(), ".okgo_progress");
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Progress> readAll() {
        File file = store();
        if (file.exists()) {
            // An unreadable store gives an empty map here, so the next replace rewrites the file
            // with that one entry and drops the rest. The library's database keeps its other rows.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (LinkedHashMap<String, Progress>) in.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new LinkedHashMap<>();
    }

    /** The saved progress of the download with this tag, or null. */
    public synchronized Progress get(String tag) {
        return readAll().get(tag);
    }

    public synchronized void replace(Progress progress) {
        LinkedHashMap<String, Progress> all = readAll();
        all.put(progress.tag, progress);
        store().getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store()))) {
            out.writeObject(all);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
