/*
 * Shows shelf books as a name and a cover. The default layout is the shelf grid; the second
 * constructor takes another layout that has the same view ids.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;

/**
 * @Description: 书架网格做品适配器
 */
public class ShelfGridAdapter extends BaseQuickAdapter<Book, BaseViewHolder> {

    public ShelfGridAdapter(Context context) {
        super(R.layout.include_book_shelf_grid);
    }

    /** The list looks bind the same name and cover ids in their own row layout. */
    public ShelfGridAdapter(Context context, int layoutResId) {
        super(layoutResId);
    }
    
    @Override
    protected void convert(BaseViewHolder helper, Book item) {
        bindBook(helper, item);
    }

    /**
     * The name is set before the cover so that it still shows if loading the image throws. The
     * exception is caught and the row is left partly bound.
     */
    protected void bindBook(BaseViewHolder holder, Book item) {
        try {
            holder.setText(R.id.item_book_shlef_grid_name, item.getName());
            ImageView bookImage = (ImageView) holder.getView(R.id.item_book_shlef_grid_head);
            ImageLoader.load(item.getImg(), bookImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
