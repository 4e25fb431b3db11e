/*
 * Each shelf book is one LitePal row that can also be copied between screens as a Serializable.
 * The reading position sits in readChapterId and readPage, and the newest chapter in lastCapterId
 * and lastCapterName. state, max and progress track a download. FootprintBook extends this class
 * to get the same columns in a table of its own, so a field added or renamed here changes both
 * tables.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * A book on the shelf, one LitePal row (columns named as the fields: collectId, lastCapterId, saveTime, isNew...).
 * A local file's icon holds its path; its fileType is "1". state/max/progress follow its download.
 */
public class CollectBook extends LitePalSupport implements Serializable {
    /** fileType of a book imported from a local file */
    public static final String FILE_TYPE_LOCAL = "1";

    private String collectId;
    private String name;
    private String icon;
    private String author;
    private String desc;
    private String bookType;
    /**
     * Only "1" marks a local file when tested through isLocalBook; null or any other value means a
     * server book.
     */
    private String fileType;
    private String firstChapterId;
    private String lastCapterId;
    private String lastCapterName;
    private String lastUpdateTime;
    private String readChapterId;
    private int readPage;
    /**
     * Stored as text, so any ordering by this column sorts by characters, not by numeric value.
     */
    private String saveTime;
    /**
     * With a boolean named isNew, the accessors are isNew() and setNew(), not isIsNew().
     */
    private boolean isNew;
    private int state;
    private int max;
    /**
     * Read against max: progress 30 of max 120 is 25% done.
     */
    private int progress;

    public String getCollectId() { return collectId; }
    public void setCollectId(String collectId) { this.collectId = collectId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getBookType() { return bookType; }
    public void setBookType(String bookType) { this.bookType = bookType; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public String getFirstChapterId() { return firstChapterId; }
    public void setFirstChapterId(String firstChapterId) { this.firstChapterId = firstChapterId; }
    public String getLastCapterId() { return lastCapterId; }
    public void setLastCapterId(String lastCapterId) { this.lastCapterId = lastCapterId; }
    public String getLastCapterName() { return lastCapterName; }
    public void setLastCapterName(String lastCapterName) { this.lastCapterName = lastCapterName; }
    public String getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(String lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
    public String getReadChapterId() { return readChapterId; }
    public void setReadChapterId(String readChapterId) { this.readChapterId = readChapterId; }
    public int getReadPage() { return readPage; }
    public void setReadPage(int readPage) { this.readPage = readPage; }
    public String getSaveTime() { return saveTime; }
    public void setSaveTime(String saveTime) { this.saveTime = saveTime; }
    public boolean isNew() { return isNew; }
    public void setNew(boolean isNew) { this.isNew = isNew; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getMax() { return max; }
    public void setMax(int max) { this.max = max; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }

    /** Whether the given file type is that of a book imported from a local file. */
    public boolean isLocalBook(String fileType) {
        return FILE_TYPE_LOCAL.equals(fileType);
    }
}
