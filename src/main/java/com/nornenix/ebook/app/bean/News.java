/*
 * A server message kept as a LitePal row. The five-argument constructor fills the server's fields,
 * and deleteFlag and read are set later through their setters. The empty constructor is declared
 * because Java drops the implicit one once another constructor exists, and reflective builders
 * need it.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

/**
 * A message from the server (LitePal; column nid is the server's id). delete is "false" while it is shown.
 */
public class News extends LitePalSupport {
    private String nid;
    private String title;
    private String description;
    private String pubtime;
    private String type;
    /** "delete" is an SQL keyword, so the column has another name */
    private String deleteFlag;
    /**
     * false by default, so a new message counts as unread until setRead(true).
     */
    private boolean read;

    public News() {
    }

    public News(String nid, String title, String description, String pubtime, String type) {
        this.nid = nid;
        this.title = title;
        this.description = description;
        this.pubtime = pubtime;
        this.type = type;
    }

    public String getNid() { return nid; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPubtime() { return pubtime; }
    public String getType() { return type; }
    /**
     * The accessors keep the name delete while the field and column are deleteFlag.
     */
    public String getDelete() { return deleteFlag; }
    public void setDelete(String delete) { this.deleteFlag = delete; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
}
