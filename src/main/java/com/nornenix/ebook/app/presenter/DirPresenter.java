/*
 * Builds the contents screen from stored data in this order: drop the stored rows when refreshing,
 * load the chapter list through PageFactory, then read chapters and bookmarks from LitePal and
 * hand them to the view.
 */
package com.nornenix.ebook.app.presenter;

import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.mvp.view.DirView;
import com.nornenix.ebook.app.ui.book.PageFactory;

import java.util.List;

import org.litepal.LitePal;

/**
 * The table of contents of a book: its chapter list, fetched once and then read from LitePal,
 * and its bookmarks. Runs on the caller's (background) thread.
 */
public class DirPresenter {
    private DirView view;

    public DirPresenter(DirView view) {
        this.view = view;
    }

    /**
     * With refresh the stored chapters are dropped and fetched again. The count given to the view
     * leaves out the volume rows. chapterId is not used here.
     */
    public void loadChapters(String bookId, String chapterId, boolean refresh) {
        if (refresh) {
            // Dropping the stored rows means the following load starts from an empty table for
            // this book.
            LitePal.deleteAll(ChapterBean.class, "novelId = ?", bookId);
        }
        PageFactory.loadChapterList(bookId);
        // Sorted by row id, which grows with each insert, so chapters keep the order they were
        // saved in.
        List<ChapterBean> chapters = LitePal.where("novelId = ?", bookId).order("id").find(ChapterBean.class);
        int count = 0;
        // For example, 2 volume rows and 40 chapters give a count of 40, while all 42 rows are
        // shown.
        for (ChapterBean chapter : chapters) {
            if (!chapter.isGroup()) count++;
        }
        view.showChapters(chapters, count);
        // Bookmarks come newest first.
        view.showBookMarks(LitePal.where("bookId = ?", bookId).order("time desc").find(BookMark.class));
        view.hideLoading();
    }
}
