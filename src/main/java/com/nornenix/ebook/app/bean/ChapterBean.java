/*
 * Each row stores one entry of a book's chapter list. novelId groups the rows of one book, and pid
 * and nid point to the neighbouring chapters by id. A heading row lives in the same table and
 * differs from a chapter only in its url, which isGroup tests.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * One row of a book's chapter list (LitePal, column novelId is the book). oid is the chapter id, pid and nid the
 * previous and next chapter ids; a volume heading row carries the url ROLLNAME_LAYOUT_KEY.
 */
public class ChapterBean extends LitePalSupport implements Serializable {
    public static final String GROUP_URL = "ROLLNAME_LAYOUT_KEY";

    private String novelId;
    private String oid;
    private String pid;
    private String nid;
    private String url;
    private String name;
    private String rollName;
    private boolean hasContent;
    private int position;

    public String getNovelId() { return novelId; }
    public void setNovelId(String novelId) { this.novelId = novelId; }
    public String getOid() { return oid; }
    public void setOid(String oid) { this.oid = oid; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
    public String getNid() { return nid; }
    public void setNid(String nid) { this.nid = nid; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRollName() { return rollName; }
    public void setRollName(String rollName) { this.rollName = rollName; }
    public boolean isHasContent() { return hasContent; }
    public void setHasContent(boolean hasContent) { this.hasContent = hasContent; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }

    /** A volume heading, not a chapter. */
    public boolean isGroup() {
        // The constant comes first, so a null url gives false instead of throwing.
        return GROUP_URL.equals(url);
    }
}
