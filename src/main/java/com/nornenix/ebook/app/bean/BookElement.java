/*
 * Serves both as a list entry from the server and as a stored row. Extending LitePalSupport lets a
 * collected list be saved in its own table, and Serializable lets it be copied between screens.
 * MultiItemEntity gives the adapter its row type. Only commendImage and itemType lack setters, so
 * their values come from reflective filling alone.
 */
package com.nornenix.ebook.app.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * A book list ("element"): from the server, or kept with LitePal when the user collects it (columns ListId, type
 * "my_collect"). itemType picks the row: 1 a list, 2 a recommended list, 3 an ad.
 */
public class BookElement extends LitePalSupport implements Serializable, MultiItemEntity {
    private String listId;
    private String title;
    private String userName;
    private String cover;
    private String commendImage;
    private boolean forMan;
    private String description;
    private int bookCount;
    private String addTime;
    private String updateTime;
    /**
     * Collected lists carry "my_collect" here, which lets queries tell them apart from other kinds
     * of stored list.
     */
    private String type;
    /**
     * Starts at 1, a plain list row; with no setter, 2 or 3 can come only from reflective filling.
     */
    private int itemType = 1;

    public String getListId() { return listId; }
    public void setListId(String listId) { this.listId = listId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public String getCommendImage() { return commendImage; }
    public boolean isForMan() { return forMan; }
    public void setForMan(boolean forMan) { this.forMan = forMan; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getBookCount() { return bookCount; }
    public void setBookCount(int bookCount) { this.bookCount = bookCount; }
    public String getAddTime() { return addTime; }
    public void setAddTime(String addTime) { this.addTime = addTime; }
    public String getUpdateTime() { return updateTime; }
    public void setUpdateTime(String updateTime) { this.updateTime = updateTime; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /**
     * The multi-type list adapter calls this to choose the row layout for the list,
     * recommended-list or ad row.
     */
    @Override
    public int getItemType() { return itemType; }
}
