/*
 * Constant English texts with the spacing built in, so the suffix and prefixes join directly to
 * their values.
 */
package com.nornenix.ebook.app.adapter;

/** Texts put around values in the book list rows. */
public class AdapterConstants {
    public static final String SCORE_SUFFIX = " pts";
    public static final String DEFAULT_ELEMENT_TITLE = "Book list";
    public static final String AUTHOR_PREFIX = "Author: ";
    public static final String LAST_CHAPTER_PREFIX = "Latest: ";
}
