package com.nornenix.ebook.app.utils;

import com.nornenix.ebook.app.app.AppContext;

import java.io.File;

/** The downloaded chapters of a book: the folder chapters/<bookId> of the app's files (as ChapterContentStore keeps them). */
public class BookCacheUtils {
    private static File bookDir(String bookId) {
        return new File(AppContext.getContext().getFilesDir(), "chapters/" + bookId);
    }

    public static long getCacheSize(String bookId) {
        return FileUtils.sizeOf(bookDir(bookId));
    }

    public static void deleteCache(String bookId) {
        FileUtils.delete(bookDir(bookId));
    }
}
