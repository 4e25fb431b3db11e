/*
 * An immutable value for one reader page: the constructor sets all five fields and only getters
 * follow, so a changed page needs a new object.
 */
package com.nornenix.ebook.app.bean;

/**
 * One page of a chapter as the reader's pager shows it: the chapter it belongs to, its 1-based
 * page number and page count, and its lines.
 */
public class BookChapter {
    private String chapterId;
    private String chapterName;
    /**
     * For page 3 of a 10-page chapter, readPage is 3 and allPage is 10; readPage runs from 1 up to
     * allPage.
     */
    private int readPage;
    private int allPage;
    /**
     * The lines of the page as one string.
     */
    private String content;

    public BookChapter(String chapterId, String chapterName, int readPage, int allPage, String content) {
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.readPage = readPage;
        this.allPage = allPage;
        this.content = content;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getReadPage() {
        return readPage;
    }

    public int getAllPage() {
        return allPage;
    }

    public String getContent() {
        return content;
    }
}
