/*
 * Told which chapter, with its progress text, or which bookmark position was picked.
 */
package com.nornenix.ebook.app.listener;

import com.nornenix.ebook.app.bean.ChapterBean;

public interface ChapterSelectListener {
    void onChapterSelected(ChapterBean bean, String progress);

    void onBookmarkSelected(String chapterId, int position);
}
