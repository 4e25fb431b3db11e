/*
 * Two strings with getters only, the image and its link, set by reflective filling.
 */
package com.nornenix.ebook.app.bean;

/** A floating ad of the config: an image that opens a link. */
public class FloatAdBean {
    private String img;
    private String url;

    public String getImg() { return img; }
    public String getUrl() { return url; }
}
