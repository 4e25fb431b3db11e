/*
 * Shows books by the same author as simple rows: a cover, the name, the author with a prefix, and
 * the last chapter with a prefix.
 */
package com.nornenix.ebook.app.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;

/**
 * @Description: 相同作者作品适配器
 */
public class SameUserBooksAdapter extends BaseQuickAdapter<Book.SameUserBooksNameBean, BaseViewHolder> {
    
    public SameUserBooksAdapter() {
        super(R.layout.item_simple_book_list_view);
    }
    
    @Override
    protected void convert(BaseViewHolder helper, Book.SameUserBooksNameBean item) {
        bindSameUserBook(helper, item);
    }
    
    protected void bindSameUserBook(BaseViewHolder holder, Book.SameUserBooksNameBean item) {
        // A single try block covers everything, so a failed image load also skips the text. A null
        // author or chapter is printed as "null" by string concatenation.
        try {
            ImageLoader.load(item.getImg(), (ImageView) holder.getView(R.id.item_simple_book_image));
            holder.setText(R.id.item_simple_book_name_txt, item.getName())
                    .setText(R.id.item_simple_book_type_txt, AdapterConstants.AUTHOR_PREFIX + item.getAuthor())
                    .setText(R.id.item_simple_book_simple_info_txt, AdapterConstants.LAST_CHAPTER_PREFIX + item.getLastChapter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
