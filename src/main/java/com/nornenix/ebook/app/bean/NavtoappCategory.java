/*
 * The category-keyed twin of NavtoappBook, stored with LitePal and filled by Gson. @SerializedName
 * maps the JSON key "to" onto target, keeping the keyword out of the stored column.
 */
package com.nornenix.ebook.app.bean;

import com.google.gson.annotations.SerializedName;

import org.litepal.crud.LitePalSupport;

/**
 * A jump to another app offered for a book category (config list, kept with LitePal; column category).
 * landingtype tells how "to" is opened.
 */
public class NavtoappCategory extends LitePalSupport {
    private String category;
    private String navicon;
    private String landingtype;
    /** "to" is an SQL keyword, so the column has another name */
    @SerializedName("to")
    private String target;

    public String getCategory() { return category; }
    public String getNavicon() { return navicon; }
    public String getLandingtype() { return landingtype; }
    /**
     * Returns target under the JSON name, matching the book-keyed version.
     */
    public String getTo() { return target; }
}
