/*
 * Holds one shared pool, created when the class is first loaded, that callers reach through the
 * static backgroundExecutor field.
 */
package com.nornenix.ebook.app.app;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's one pool of background threads, for disk, network and parsing work off the main thread. */
public class AppExecutors {
    private static final int THREADS = 4;

    public static final Executor backgroundExecutor = createPool();

    private static ExecutorService createPool() {
        // Core and maximum size are both 4 and the queue is unbounded, so at most four tasks run
        // at once and further ones wait in order instead of being rejected.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "app-background-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive. Because core threads may time out,
                // idle threads end after 30 seconds, so an idle pool holds no threads.
                thread.setDaemon(true);
                return thread;
            }
        });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
