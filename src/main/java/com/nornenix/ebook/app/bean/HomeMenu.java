/*
 * Two strings with getters only. ver is text, so any check for a change compares it as a string.
 */
package com.nornenix.ebook.app.bean;

/** A home menu entry of the config; ver tells whether it changed since the user saw it. */
public class HomeMenu {
    private String id;
    private String ver;

    public String getId() { return id; }
    public String getVer() { return ver; }
}
