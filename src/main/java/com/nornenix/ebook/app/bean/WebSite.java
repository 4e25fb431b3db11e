/*
 * Holds one web-books site's name, URL and icon, with getters only.
 */
package com.nornenix.ebook.app.bean;

/** A site of the web-books page. */
public class WebSite {
    private String name;
    private String url;
    private String icon;

    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getIcon() { return icon; }
}
