/*
 * Two strings with getters only and no constructor arguments, so reflective filling sets them.
 */
package com.nornenix.ebook.app.bean;

/** Another site that serves a chapter. */
public class ChapterSource {
    private String name;
    private String url;

    public String getName() { return name; }
    public String getUrl() { return url; }
}
