/*
 * DirPresenter calls showChapters, then showBookMarks, then hideLoading. bookCount leaves out
 * volume rows.
 */
package com.nornenix.ebook.app.mvp.view;

import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;

import java.util.List;

/** The table of contents of a book. */
public interface DirView {
    void hideLoading();

    void showBookMarks(List<BookMark> bookMarks);

    void showChapters(List<ChapterBean> chapters, int bookCount);
}
