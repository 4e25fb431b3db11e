/*
 * Stores one web page as a LitePal row with its title, URL and a type that tells a collected page
 * from a visited one. It is also an item of a multi-type list, whose view type is fixed.
 */
package com.nornenix.ebook.app.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import org.litepal.crud.LitePalSupport;

/**
 * A web page the user collected or visited (LitePal; type is SP_WEBVIEW_WEBSITE_COLLECT_KEY or
 * SP_WEBVIEW_WEBSITE_HISTORY_KEY). In the history list it is a link row, view type 2.
 */
public class TxtCollect extends LitePalSupport implements MultiItemEntity {
    private String title;
    private String url;
    private String type;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    @Override
    public int getItemType() {
        // Always 2, so every collected or visited page takes the link row layout, whatever its
        // type field holds.
        return 2;
    }
}
