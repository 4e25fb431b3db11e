/*
 * A ranking's title, type and Book list, filled reflectively. books stays null when no list was
 * given.
 */
package com.nornenix.ebook.app.bean;

import java.util.List;

/** One ranking with its top books. */
public class RankListBean {
    private String title;
    private String type;
    private List<Book> books;

    public String getTitle() { return title; }
    /** The ranking's sort: week, month, commend or total. */
    public String getType() { return type; }
    public List<Book> getBooks() { return books; }
}
