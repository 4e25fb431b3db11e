/*
 * Keeps one NotificationCompat.Builder per id so that progress updates reuse the same
 * notification. showNotification must run first for an id, because it stores the manager and the
 * builder. updateProgress and cancel work from that state, and close cancels all of them.
 */
package com.nornenix.ebook.app.net.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

/**
 * The download notifications: one per id, with a progress bar that updateProgress moves.
 */
public class SessionManager {
    private static final String CHANNEL_ID = "download";
    private static final SessionManager INSTANCE = new SessionManager();
    private final SparseArray<NotificationCompat.Builder> builders = new SparseArray<>();
    private NotificationManager manager;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void showNotification(Context context, int id, String title) {
        Context app = context.getApplicationContext();
        // The manager is kept for later calls, so updateProgress relies on an earlier
        // showNotification.
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 on, and creating one again with the same id does no harm.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, true);
        builders.put(id, builder);
        manager.notify(id, builder.build());
    }

    /** Ignored for an id that has no notification showing. */
    public void updateProgress(int id, int total, int current) {
        NotificationCompat.Builder builder = builders.get(id);
        if (builder == null) return;
        // A total of 0 or less keeps the bar indeterminate. Total 200 with current 50, for
        // example, shows a quarter.
        builder.setProgress(total, current, total <= 0);
        manager.notify(id, builder.build());
    }

    public void cancel(int id) {
        builders.remove(id);
        if (manager != null) manager.cancel(id);
    }

    /** Removes every download notification, as the app closes. */
    public void close() {
        while (builders.size() > 0) {
            // Always taking index 0 works because cancel removes that key, so the array shrinks
            // each round.
            cancel(builders.keyAt(0));
        }
    }
}
