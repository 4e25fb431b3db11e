package com.nornenix.ebook.app.adapter;

import android.widget.ImageView;

import com.a.a.a.a.b_2;
import com.a.a.a.a.c_2;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;

/**
 * @Description: 相同作者作品适配器
 */
public class SameUserBooksAdapter extends b_2<Book.SameUserBooksNameBean, c_2> {
    
    public SameUserBooksAdapter() {
        super(R.layout.item_simple_book_list_view);
    }
    
    @Override
    protected void convert(c_2 helper, Book.SameUserBooksNameBean item) {
        bindSameUserBook(helper, item);
    }
    
    /**
     * A failure anywhere in this block stops the rest of it and is only printed. Fields after the
     * failing call are not written on this bind.
     */
    protected void bindSameUserBook(c_2 holder, Book.SameUserBooksNameBean item) {
        try {
            ImageLoader.load(item.getImg(), (ImageView) holder.c(R.id.item_simple_book_image));
            holder.a(R.id.item_simple_book_name_txt, item.getName())
                    .a(R.id.item_simple_book_type_txt, AdapterConstants.AUTHOR_PREFIX + item.getAuthor())
                    .a(R.id.item_simple_book_simple_info_txt, AdapterConstants.LAST_CHAPTER_PREFIX + item.getLastChapter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
