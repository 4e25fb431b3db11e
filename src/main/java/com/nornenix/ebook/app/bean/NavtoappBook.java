/*
 * Stored with LitePal and filled by Gson. @SerializedName lets the JSON key "to" land in target,
 * so the stored column never takes the keyword's name.
 */
package com.nornenix.ebook.app.bean;

import com.google.gson.annotations.SerializedName;

import org.litepal.crud.LitePalSupport;

/**
 * A jump to another app offered for a book name (config list, kept with LitePal; column name).
 * landingtype tells how "to" is opened.
 */
public class NavtoappBook extends LitePalSupport {
    private String name;
    private String navicon;
    private String landingtype;
    /** "to" is an SQL keyword, so the column has another name */
    @SerializedName("to")
    private String target;

    public String getName() { return name; }
    public String getNavicon() { return navicon; }
    public String getLandingtype() { return landingtype; }
    /**
     * The getter keeps the JSON name, so callers use getTo() while the field and the column are
     * target.
     */
    public String getTo() { return target; }
}
