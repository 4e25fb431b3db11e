/*
 * The row type CacheStore reads and writes. There is one row per cacheKey, and every save replaces
 * data and lastModified and stamps time again.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

/**
 * A cached server answer (LitePal): data under its key with the server's Last-Modified and the save time.
 * Rows whose clear column is "true" go when the user clears the cache.
 */
public class CacheBean extends LitePalSupport {
    private String cacheKey;
    private String data;
    private String lastModified;
    /**
     * Milliseconds from System.currentTimeMillis at the last save; CacheStore.getElapsedDays turns
     * this into whole days.
     */
    private long time;
    /**
     * A string, not a boolean; the one-argument CacheStore.saveCache leaves it null, so those rows
     * never match "true".
     */
    private String clear;

    public String getCacheKey() { return cacheKey; }
    public void setCacheKey(String cacheKey) { this.cacheKey = cacheKey; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getClear() { return clear; }
    public void setClear(String clear) { this.clear = clear; }
}
