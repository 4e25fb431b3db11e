package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.a.a.a.a.b_2;
import com.a.a.a.a.c_2;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;

/**
 * @Description: 书架网格做品适配器
 */
public class ShelfGridAdapter extends b_2<Book, c_2> {

    public ShelfGridAdapter(Context context) {
        super(R.layout.include_book_shelf_grid);
    }
    
    @Override
    protected void convert(c_2 helper, Book item) {
        bindBook(helper, item);
    }

    /**
     * Name and cover share one try. If setting the name throws, the cover is not loaded on this
     * bind.
     */
    protected void bindBook(c_2 holder, Book item) {
        try {
            holder.a(R.id.item_book_shlef_grid_name, item.getName());
            ImageView bookImage = (ImageView) holder.c(R.id.item_book_shlef_grid_head);
            ImageLoader.load(item.getImg(), bookImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
