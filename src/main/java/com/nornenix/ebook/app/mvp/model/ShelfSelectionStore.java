/*
 * Reads and writes the shelf's CollectBook rows through LitePal. addBook and addToShelf share one
 * upsert path: find the row by collectId, create it if it is missing, copy the book's details and
 * reading position, stamp saveTime, then save. Every write, removeBook included, raises the
 * bookshelf-changed flag so that screens know to reload.
 */
package com.nornenix.ebook.app.mvp.model;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import org.litepal.LitePal;

import java.util.List;

/**
 * The shelf: one LitePal CollectBook row per book, keyed by collectId. Rows are listed newest
 * read first by saveTime, which adding and opening a book set to the current time.
 */
public class ShelfSelectionStore {
    /** The most books the shelf holds. */
    public static final int MAX_BOOKS = 500;

    public List<CollectBook> getCollectBooks() {
        // saveTime is a millisecond count kept as a String, so the sort compares text. This
        // matches numeric order while all stamps have the same number of digits.
        return LitePal.where().order("saveTime desc").find(CollectBook.class);
    }

    /** The shelf row of the book, or null when it is not on the shelf. */
    public CollectBook getCollectBook(String bookId) {
        // A null or empty id returns null without a query.
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }
        return LitePal.where("collectId = ?", bookId).findFirst(CollectBook.class);
    }

    /** True, with a tip, when no more books fit; the flag tells whether the caller is leaving the reader. */
    public boolean isShelfFull(Context context, boolean leaving) {
        // With 499 rows one more book still fits. At 500 the tip shows and true is returned.
        if (LitePal.count(CollectBook.class) >= MAX_BOOKS) {
            ToastUtils.show(ResourceUtils.getString(R.string.shelf_full_tips_txt));
            return true;
        }
        return false;
    }

    public void addBook(Context context, Book book, boolean showTip) {
        // Starts the reading position at the first chapter and page 0, with no progress text.
        addToShelf(context, book, book.getFirstChapterId(), null, 0, showTip);
    }

    /**
     * Adds the book, or updates its row, with the reading position. progress is the reader's
     * percentage text and is not stored on the row.
     */
    public void addToShelf(Context context, Book book, String chapterId, String progress, int readPage, boolean showTip) {
        // An existing row is reused, so one book never gets two rows. A new row gets its collectId
        // before it is saved.
        CollectBook row = getCollectBook(book.getId());
        if (row == null) {
            row = new CollectBook();
            row.setCollectId(book.getId());
        }
        row.setName(book.getName());
        row.setIcon(book.getImg());
        row.setAuthor(book.getAuthor());
        row.setDesc(book.getDesc());
        row.setBookType(book.getCName());
        row.setFirstChapterId(book.getFirstChapterId());
        row.setLastCapterId(book.getLastChapterId());
        row.setLastCapterName(book.getLastChapter());
        row.setLastUpdateTime(book.getUpdateTime());
        row.setReadChapterId(chapterId);
        row.setReadPage(readPage);
        // Stamping the current time moves the book to the top of getCollectBooks.
        row.setSaveTime(String.valueOf(System.currentTimeMillis()));
        // save inserts a new row or updates the found one.
        row.save();
        ResourceUtils.setBookshelfChanged(true);
        if (showTip) {
            ToastUtils.show(ResourceUtils.getString(R.string.shelf_added_tips_txt));
        }
    }

    public void removeBook(Context context, String bookId) {
        // Deletes every row with that collectId. An id that is not on the shelf deletes nothing,
        // but the changed flag is still raised.
        LitePal.deleteAll(CollectBook.class, "collectId = ?", bookId);
        ResourceUtils.setBookshelfChanged(true);
    }
}
