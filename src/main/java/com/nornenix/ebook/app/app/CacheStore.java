/*
 * Keeps server answers as CacheBean rows in the LitePal database, one row per cacheKey, and counts
 * the whole days since a saved time. Saving looks the key up first, so a repeated key updates its
 * row instead of adding another. Both locked methods synchronize on the class, so a lookup and a
 * save never interleave.
 */
package com.nornenix.ebook.app.app;

import com.nornenix.ebook.app.bean.CacheBean;

import org.litepal.LitePal;

/** Server answers kept in LitePal (CacheBean), one row per key. */
public class CacheStore {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * A null key returns null without a query; otherwise the first row whose cacheKey matches, or
     * null when none does.
     */
    public static synchronized CacheBean getCache(String key) {
        if (key == null) {
            return null;
        }
        return LitePal.where("cacheKey = ?", key).findFirst(CacheBean.class);
    }

    /** Keeps data under key with the server's Last-Modified, stamped now; clear "true" lets the user's cache clearing remove it. */
    public static synchronized void saveCache(String key, String data, String lastModified, String clear) {
        CacheBean bean = getCache(key);
        if (bean == null) {
            bean = new CacheBean();
            bean.setCacheKey(key);
        }
        bean.setData(data);
        bean.setLastModified(lastModified);
        bean.setClear(clear);
        bean.setTime(System.currentTimeMillis());
        bean.save();
    }

    /** Records that key happened now, with no data. */
    public static void saveCache(String key) {
        // Overwrites any earlier data, lastModified and clear of the key with null, so only the
        // fresh time stays meaningful.
        saveCache(key, null, null, null);
    }

    /** Whole days since time (ms). */
    public static int getElapsedDays(long time) {
        // Integer division rounds down: 36 hours ago is 129,600,000 / 86,400,000 = 1.5, which
        // gives 1.
        return (int) ((System.currentTimeMillis() - time) / DAY_MS);
    }
}
