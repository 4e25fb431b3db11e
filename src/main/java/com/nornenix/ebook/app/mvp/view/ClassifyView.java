/*
 * Receives the category list, a load failure, or a page of books with whether more pages follow.
 */
package com.nornenix.ebook.app.mvp.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;

import java.util.List;

public interface ClassifyView {
    void onClassifyLoaded(List<Classify> classifies);

    void onLoadFailed();

    void onBooksLoaded(List<Book> books, boolean hasMore);
}
