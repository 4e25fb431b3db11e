/*
 * Binds shelf books to selectable grid items and keeps the picks in a LinkedHashMap keyed by
 * collect id, so iterating it gives the books in the order they were picked. addedBooks comes from
 * the caller and is only read here. A book found in it is drawn checked and half transparent,
 * whatever its pick state. toggleSelection changes one pick and redraws only that row.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shelf books with a check mark, for picking books to add to a book list. Books already in the
 * list show checked and dimmed; the picks are kept by collect id in the order they were made.
 */
public class ShelfBookSelectAdapter extends BaseQuickAdapter<CollectBook, BaseViewHolder> {
    /**
     * Starts empty so convert works before setAddedBooks is called. Its keys must be collect ids,
     * because convert looks items up by getCollectId.
     */
    private Map<String, Book> addedBooks = new HashMap<>();
    private final Map<String, CollectBook> selectedBooks = new LinkedHashMap<>();

    public ShelfBookSelectAdapter(Context context, List<CollectBook> books) {
        super(R.layout.item_shelf_select_book, books);
    }

    @Override
    protected void convert(BaseViewHolder helper, CollectBook item) {
        helper.setText(R.id.item_book_shlef_grid_name, item.getName());
        ImageLoader.load(item.getIcon(), (ImageView) helper.getView(R.id.item_book_shlef_grid_head));
        // A book is shown checked when it is already in the list or picked now, but only the
        // already-added case dims it: alpha 0.5 for added, 1 otherwise.
        boolean added = addedBooks.containsKey(item.getCollectId());
        helper.getView(R.id.item_book_shelf_select_view).setSelected(added || selectedBooks.containsKey(item.getCollectId()));
        helper.itemView.setAlpha(added ? 0.5f : 1f);
    }

    public void setAddedBooks(Map<String, Book> addedBooks) {
        this.addedBooks = addedBooks;
    }

    public void clearSelection() {
        selectedBooks.clear();
    }

    /**
     * Returns the live map rather than a copy, so later toggles show through it.
     */
    public Map<String, CollectBook> getSelectedBooks() {
        return selectedBooks;
    }

    /** Picks or unpicks the book at position and returns how many are picked. */
    public int toggleSelection(int position) {
        CollectBook book = getItem(position);
        // remove returns null when the id was not there, so this one call both unpicks a picked
        // book and shows when the book should be picked instead.
        if (selectedBooks.remove(book.getCollectId()) == null) {
            selectedBooks.put(book.getCollectId(), book);
        }
        // Rebinds only this row, which reruns convert and updates its check mark.
        notifyItemChanged(position);
        return selectedBooks.size();
    }
}
