/*
 * One saved place in a book, kept as a LitePal row. bookId ties it to the book, and chapterId,
 * chapterName and page find the spot. Every field has a setter, so a bookmark is built empty and
 * filled before it is saved.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

/** A bookmark of a book (LitePal): a chapter and a page in it. */
public class BookMark extends LitePalSupport {
    private String bookId;
    private String chapterId;
    private String chapterName;
    private int page;
    /**
     * A string, not a number, so it is shown as it is stored.
     */
    private String progress;
    /**
     * A long, wide enough for a millisecond timestamp.
     */
    private long time;

    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
    public String getChapterId() { return chapterId; }
    public void setChapterId(String chapterId) { this.chapterId = chapterId; }
    public String getChapterName() { return chapterName; }
    public void setChapterName(String chapterName) { this.chapterName = chapterName; }
    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
    public String getProgress() { return progress; }
    public void setProgress(String progress) { this.progress = progress; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
}
