/*
 * Holds one WifiServer in a static field. start builds it with the app's temp folder and a
 * listener that calls keep, and stop closes it and drops it. running tells whether the server is
 * up, and it is volatile so other threads see its latest value. keep runs on the server's
 * connection thread. It moves the temp file into getBooksDir under a free name, imports it through
 * ChapterLoader, posts the event and returns the kept name for the upload page.
 */
package com.nornenix.ebook.app.wifi;

import android.net.Uri;

import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.reader.ChapterLoader;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * Runs the Wi-Fi transfer server while its screen is open. A .txt that arrives is kept in the books folder of the
 * app's files, put on the shelf as a local book, and told as the event WIFI_TRANSFER_FILE_KEY with its title.
 */
public class WifiTransferManager {
    public static final String EVENT_KEY = "WIFI_TRANSFER_FILE_KEY";
    public static volatile boolean running;
    private static WifiServer server;

    public static synchronized void start() {
        if (running) {
            return;
        }
        server = new WifiServer(ResourceUtils.getTempDir(), new WifiServer.FileListener() {
            @Override
            public String onFileReceived(File tempFile, String fileName) {
                return keep(tempFile, fileName);
            }
        });
        try {
            server.start();
            // running is set only after the socket is bound, so a failed start, such as the port
            // being taken, leaves it false and drops the server.
            running = true;
        } catch (Exception e) {
            e.printStackTrace();
            server = null;
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        running = false;
    }

    /** The folder where sent books are kept. */
    public static File getBooksDir() {
        return new File(AppContext.getContext().getFilesDir(), "books");
    }

    private static String keep(File tempFile, String fileName) {
        File dir = getBooksDir();
        dir.mkdirs();
        // WifiServer passes only names ending in ".txt" in some case, so cutting 4 chars leaves
        // the title: "Novel.TXT" gives "Novel".
        String title = fileName.substring(0, fileName.length() - ".txt".length());
        File target = new File(dir, fileName);
        // A name already in use gets a counter: with book.txt taken, book(1).txt is tried, then
        // book(2).txt.
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, title + "(" + i + ").txt");
        }
        // On failure the temp file is deleted, and null tells the server to report that the file
        // was not saved.
        if (!tempFile.renameTo(target)) {
            tempFile.delete();
            return null;
        }
        ChapterLoader.getInstance().importLocalBook(Uri.fromFile(target));
        EventMessage<String> message = new EventMessage<>();
        message.setKey(EVENT_KEY);
        message.setData(title);
        // EventBus delivers on this connection thread unless a subscriber asks for another thread
        // mode.
        EventBus.getDefault().post(message);
        return target.getName();
    }
}
