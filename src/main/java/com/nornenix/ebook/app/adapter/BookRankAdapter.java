/*
 * Shows one row per rank. Each row has the rank title and up to three of its books, each with a
 * cover and a name. convert hands every row to bindRank, which does all of the view work.
 */
package com.nornenix.ebook.app.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.RankListBean;

import java.util.List;

/**
 * @Description: 做品分类排行适配器
 */
public class BookRankAdapter extends BaseQuickAdapter<RankListBean, BaseViewHolder> {
    
    /**
     * Every row uses one fixed layout that contains three book slots.
     */
    public BookRankAdapter() {
        super(R.layout.item_book_city_rank_view);
    }
    
    @Override
    protected void convert(BaseViewHolder helper, RankListBean item) {
        bindRank(helper, item);
    }
    
    /**
     * Up to three books fill fixed slots in list order. A recycled row is cleared first, so a slot
     * that this rank leaves empty (two books, or a null or empty list) shows no book of another
     * rank.
     */
    protected void bindRank(BaseViewHolder holder, RankListBean item) {
        try {
            holder.setText(R.id.item_rank_rank_name_txt, item.getTitle());
            // Parallel arrays: index slot picks the image id and the name id for the same
            // position, from 0 to 2.
            int[] imageIds = {R.id.item_rank_book_one_image, R.id.item_rank_book_two_image, R.id.item_rank_book_three_image};
            int[] nameIds = {R.id.item_rank_book_name_one_txt, R.id.item_rank_book_name_two_txt, R.id.item_rank_book_name_three_txt};
            for (int slot = 0; slot < imageIds.length; slot++) {
                ImageLoader.load(null, (ImageView) holder.getView(imageIds[slot]));
                holder.setText(nameIds[slot], "");
            }
            // Book i goes into slot i. Books beyond the third are ignored.
            List<Book> books = item.getBooks();
            if (books != null && books.size() > 0) {
                if (books.size() > 0) {
                    Book one = item.getBooks().get(0);
                    ImageView bookImage = (ImageView) holder.getView(R.id.item_rank_book_one_image);
                    ImageLoader.load(one.getImg(), bookImage);
                    holder.setText(R.id.item_rank_book_name_one_txt, one.getName());
                }
                if (books.size() > 1) {
                    Book two = item.getBooks().get(1);
                    ImageView bookImage = (ImageView) holder.getView(R.id.item_rank_book_two_image);
                    ImageLoader.load(two.getImg(), bookImage);
                    holder.setText(R.id.item_rank_book_name_two_txt, two.getName());
                }
                if (books.size() > 2) {
                    Book three = item.getBooks().get(2);
                    ImageView bookImage = (ImageView) holder.getView(R.id.item_rank_book_three_image);
                    ImageLoader.load(three.getImg(), bookImage);
                    holder.setText(R.id.item_rank_book_name_three_txt, three.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
