/*
 * Binds a book to the simple list row: a cover, the name, a category and author line, the
 * description, and a score. Each of the three parts has its own try block, so a failure in one
 * still lets the others bind.
 */
package com.nornenix.ebook.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;

/**
 * @Description: SimpleBook适配器
 */
public class SimpleBookAdapter extends BaseQuickAdapter<Book, BaseViewHolder> {
    
    public SimpleBookAdapter() {
        super(R.layout.item_simple_book_list_view);
    }
    
    @Override
    protected void convert(BaseViewHolder helper, Book item) {
        bindBook(helper, item);
    }
    
    protected void bindBook(BaseViewHolder holder, Book item) {
        try {
            ImageLoader.load(item.getImg(), (ImageView) holder.getView(R.id.item_simple_book_image));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The middle line joins category and author with "  |  ", for example "Fantasy  |
            // Author".
            holder.setText(R.id.item_simple_book_name_txt, item.getName())
                    .setText(R.id.item_simple_book_type_txt, item.getCName() + "  |  " + item.getAuthor())
                    .setText(R.id.item_simple_book_simple_info_txt, item.getDesc());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            TextView score = (TextView) holder.getView(R.id.item_simple_book_score_txt);
            // A zero score hides the view, so a recycled row drops the old score. Otherwise the
            // score is shown with the score suffix.
            if (item.getScore() != 0) {
                score.setText(String.valueOf(item.getScore()) + AdapterConstants.SCORE_SUFFIX);
                score.setVisibility(View.VISIBLE);
            } else {
                score.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
