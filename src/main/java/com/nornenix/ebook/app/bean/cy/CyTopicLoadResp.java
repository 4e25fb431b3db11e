/*
 * Holds the parsed answer for one topic. comments can be null, and CommentPresenter checks for
 * that before use.
 */
package com.nornenix.ebook.app.bean.cy;

import com.nornenix.ebook.app.bean.CommentItem;

import java.util.List;

/** The comment service's answer for one topic: its id and its comments. */
public class CyTopicLoadResp {
    private String topicId;
    private List<CommentItem> comments;

    public String getTopicId() { return topicId; }
    public List<CommentItem> getComments() { return comments; }
}
