package com.nornenix.ebook.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.a.a.b_2;
import com.a.a.a.a.c_2;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;

/**
 * @Description: SimpleBook适配器
 */
public class SimpleBookAdapter extends b_2<Book, c_2> {
    
    public SimpleBookAdapter() {
        super(R.layout.item_simple_book_list_view);
    }
    
    @Override
    protected void convert(c_2 helper, Book item) {
        bindBook(helper, item);
    }
    
    /**
     * Cover, text and score each have their own try, so a failure in one still lets the others
     * bind.
     */
    protected void bindBook(c_2 holder, Book item) {
        try {
            ImageLoader.load(item.getImg(), (ImageView) holder.c(R.id.item_simple_book_image));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            holder.a(R.id.item_simple_book_name_txt, item.getName())
                    .a(R.id.item_simple_book_type_txt, item.getCName() + "  |  " + item.getAuthor())
                    .a(R.id.item_simple_book_simple_info_txt, item.getDesc());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            TextView score = (TextView) holder.c(R.id.item_simple_book_score_txt);
            // A score of 0 hides the view. Any other score shows its String.valueOf text followed
            // by SCORE_SUFFIX. Visibility is set both ways because rows are recycled.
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
