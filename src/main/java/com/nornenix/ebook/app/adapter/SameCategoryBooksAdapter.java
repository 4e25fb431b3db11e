/*
 * Binds each same-category book bean to one item view, with the cover loaded through ImageLoader
 * and the name set as text. The single-layout constructor means every item uses the same layout.
 */
package com.nornenix.ebook.app.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;

/**
 * Same-category books on the detail screen: a cover with the name under it, four to a row.
 */
public class SameCategoryBooksAdapter extends BaseQuickAdapter<Book.SameCategoryBooksNameBean, BaseViewHolder> {

    public SameCategoryBooksAdapter() {
        super(R.layout.item_same_category_book_view);
    }

    @Override
    protected void convert(BaseViewHolder helper, Book.SameCategoryBooksNameBean item) {
        // The view is cast because the loader takes an ImageView, so the view with this id in the
        // item layout has to be an ImageView.
        ImageLoader.load(item.getImg(), (ImageView) helper.getView(R.id.item_simple_book_image));
        helper.setText(R.id.item_simple_book_name_txt, item.getName());
    }
}
