/*
 * A LitePal row for one hot book of the search page, holding the book's name and author. bId is
 * the book's own id, kept apart from the row id that LitePal assigns.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

/** A hot book of the search page (LitePal). */
public class TopBook extends LitePalSupport {
    private String bId;
    private String name;
    private String author;

    public String getbId() { return bId; }
    public void setbId(String bId) { this.bId = bId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
}
