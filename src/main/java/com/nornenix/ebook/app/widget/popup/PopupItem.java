/*
 * Holds the title of one popup entry; toString returns it, and that is the text ArrayAdapter shows
 * in the list.
 */
package com.nornenix.ebook.app.widget.popup;

/** One entry of an ActionPopupWindow. */
public class PopupItem {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
