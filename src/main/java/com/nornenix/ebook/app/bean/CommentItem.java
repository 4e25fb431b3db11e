/*
 * Five strings read only through getters, so reflective filling sets them. time is a string, not a
 * number.
 */
package com.nornenix.ebook.app.bean;

/** A reader's comment on a book or a book list. */
public class CommentItem {
    private String id;
    private String userName;
    private String avatar;
    private String content;
    private String time;

    public String getId() { return id; }
    public String getUserName() { return userName; }
    public String getAvatar() { return avatar; }
    public String getContent() { return content; }
    public String getTime() { return time; }
}
