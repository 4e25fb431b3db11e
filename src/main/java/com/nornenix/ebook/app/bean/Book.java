/*
 * Carries one book's details, its vote and two lists of related books. It is Serializable, so a
 * whole book can be copied between screens, and MultiItemEntity, so a multi-type list adapter
 * picks the row layout from getItemType. The nested classes hold the shorter records of related
 * books. Fields that have only getters, such as bookStatus and the related lists, can be set only
 * by reflective filling such as the Gson mapping named in the class comment.
 */
package com.nornenix.ebook.app.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.List;

/**
 * A book as the server sends it (Gson maps the JSON keys to these field names) and as the lists show it.
 * itemType picks the list row: 1 a book, 2 an ad row.
 */
public class Book implements Serializable, MultiItemEntity {
    private String id;
    private String name;
    private String img;
    private String author;
    private String cName;
    private String desc;
    /**
     * A float, so a fractional score such as 8.5 is kept exactly as a decimal and not rounded to
     * an int.
     */
    private float score;
    private String lastChapter;
    private String lastChapterId;
    private String firstChapterId;
    private String bookStatus;
    private String lastTime;
    private String updateTime;
    private String categoryTitle;
    /**
     * The nested types are Serializable too, because serializing a Book fails if any object it
     * holds is not.
     */
    private BookVote bookVote;
    /**
     * Null unless filled from the server's data, so readers of either list must allow for null.
     */
    private List<SameCategoryBooksNameBean> sameCategoryBooks;
    private List<SameUserBooksNameBean> sameUserBooks;
    /**
     * Starts at 1, so every book is a book row unless setItemType marks it otherwise, for example
     * 2 for an ad row placed in a list.
     */
    private int itemType = 1;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImg() { return img; }
    public void setImg(String img) { this.img = img; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getCName() { return cName; }
    public void setCName(String cName) { this.cName = cName; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public float getScore() { return score; }
    public void setScore(float score) { this.score = score; }
    public String getLastChapter() { return lastChapter; }
    public void setLastChapter(String lastChapter) { this.lastChapter = lastChapter; }
    public String getLastChapterId() { return lastChapterId; }
    public void setLastChapterId(String lastChapterId) { this.lastChapterId = lastChapterId; }
    public String getFirstChapterId() { return firstChapterId; }
    public void setFirstChapterId(String firstChapterId) { this.firstChapterId = firstChapterId; }
    public String getBookStatus() { return bookStatus; }
    public String getLastTime() { return lastTime; }
    public String getUpdateTime() { return updateTime; }
    public String getCategoryTitle() { return categoryTitle; }
    public BookVote getBookVote() { return bookVote; }
    public List<SameCategoryBooksNameBean> getSameCategoryBooks() { return sameCategoryBooks; }
    public List<SameUserBooksNameBean> getSameUserBooks() { return sameUserBooks; }

    /**
     * The multi-type list adapter calls this to choose the row layout.
     */
    @Override
    public int getItemType() { return itemType; }
    public void setItemType(int itemType) { this.itemType = itemType; }

    /**
     * Keeps only the vote's score, which is separate from the book's own score field.
     */
    public static class BookVote implements Serializable {
        private float score;

        public float getScore() { return score; }
    }

    public static class SameUserBooksNameBean implements Serializable {
        private String id;
        private String name;
        private String img;
        private String author;
        private String lastChapter;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getImg() { return img; }
        public String getAuthor() { return author; }
        public String getLastChapter() { return lastChapter; }
    }

    /**
     * Unlike the same-user entries, these carry no lastChapter.
     */
    public static class SameCategoryBooksNameBean implements Serializable {
        private String id;
        private String name;
        private String img;
        private String author;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getImg() { return img; }
        public String getAuthor() { return author; }
    }
}
