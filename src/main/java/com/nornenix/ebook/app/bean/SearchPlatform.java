/*
 * Holds the name and keyword URL of one search site, and offers getters only.
 */
package com.nornenix.ebook.app.bean;

/** An outside site where a search can go; url takes the keyword. */
public class SearchPlatform {
    private String name;
    private String url;

    public String getName() { return name; }
    public String getUrl() { return url; }
}
