/*
 * A LitePal row pairing a book id with a chapter id. Having only getters, it gets its values when
 * rows are read back from the database.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

/** A chapter whose download failed (LitePal), tried again later. */
public class CacheFailedBean extends LitePalSupport {
    private String bookId;
    private String chapterId;

    public String getBookId() { return bookId; }
    public String getChapterId() { return chapterId; }
}
