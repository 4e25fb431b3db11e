/*
 * Stores one hot search word as a LitePal row. The empty constructor is there for LitePal to build
 * rows it reads, and the other one sets the word.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

/** A hot search word (LitePal). */
public class SearchStr extends LitePalSupport {
    private String name;

    public SearchStr() {
    }

    public SearchStr(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
