/*
 * A config notice held as plain strings with getters only. istop is a text flag compared against
 * "yes", not a boolean.
 */
package com.nornenix.ebook.app.bean;

/** A notice of the config shown on the home screen; istop "yes" shows it every time. */
public class ConfigMessage {
    private String id;
    private String istop;
    private String title;
    private String content;
    private String url;

    public String getId() { return id; }
    public String getIstop() { return istop; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getUrl() { return url; }
}
