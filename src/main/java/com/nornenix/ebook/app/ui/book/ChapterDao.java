/*
 * Holds two maps keyed by chapter id, one for the raw text and one for the list of page strings,
 * both guarded by the object's lock so the background loader and the UI thread can share one
 * instance. Pages depend on the text: putText drops that chapter's pages so a stale layout never
 * outlives a new text, while clearPages drops only the layouts, for when the page size or style
 * changes.
 */
package com.nornenix.ebook.app.ui.book;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The reader's store of the chapters it has fetched in this session: each chapter's text and its
 * pages as last laid out. Kept until the reader closes (clear) or a chapter is reloaded.
 */
public class ChapterDao {
    private final Map<String, String> texts = new HashMap<String, String>();
    private final Map<String, List<String>> pages = new HashMap<String, List<String>>();

    public synchronized void putText(String chapterId, String text) {
        texts.put(chapterId, text);
        // New text invalidates the old layout, so getPages returns null until the chapter is
        // paginated again.
        pages.remove(chapterId);
    }

    public synchronized String getText(String chapterId) {
        return texts.get(chapterId);
    }

    public synchronized void putPages(String chapterId, List<String> list) {
        // The list is stored as passed, without a copy.
        pages.put(chapterId, list);
    }

    public synchronized List<String> getPages(String chapterId) {
        return pages.get(chapterId);
    }

    public synchronized int getPageCount(String chapterId) {
        List<String> list = pages.get(chapterId);
        return list == null ? 0 : list.size();
    }

    /**
     * Reading progress inside a chapter for a 1-based page, as a percentage: page 3 of 12 gives
     * "25.0%". Page 0 counts as the first page.
     */
    public synchronized String getProgress(String chapterId, int page) {
        int count = getPageCount(chapterId);
        if (count == 0) {
            return "0.0%";
        }
        // Clamps into 1..count: page 20 of 12 gives 100.0%, and page -3 or 0 counts as one page
        // read.
        int read = Math.min(Math.max(page, 1), count);
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f%%", read * 100f / count);
    }

    public synchronized void deleteChapter(String chapterId) {
        texts.remove(chapterId);
        pages.remove(chapterId);
    }

    /** Forgets every chapter's pages, keeping the texts. */
    public synchronized void clearPages() {
        pages.clear();
    }

    public synchronized void clear() {
        texts.clear();
        pages.clear();
    }
}
