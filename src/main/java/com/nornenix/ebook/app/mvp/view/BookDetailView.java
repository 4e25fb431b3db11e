/*
 * The callbacks a book or book-list screen implements; presenters report a loaded book, navigation
 * data and comments through them. The default methods let the list screen skip book failures and
 * let the book screen skip clearing comments.
 */
package com.nornenix.ebook.app.mvp.view;

import android.content.Context;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.bean.NavtoappBook;
import com.nornenix.ebook.app.bean.NavtoappCategory;

import java.util.List;

/** The screen of a book or a book list, told by its presenters what they loaded. */
public interface BookDetailView {
    Context getContext();

    void onBookLoaded(Book book);

    /** The book list screen loads no book, so it ignores this. */
    default void onBookLoadFailed() {
    }

    /** One of the two is null. */
    void onNavigationLoaded(NavtoappBook book, NavtoappCategory category);

    void showComments(List<CommentItem> comments);

    /** Only the book list screen keeps comments to clear. */
    default void clearComments() {
    }
}
