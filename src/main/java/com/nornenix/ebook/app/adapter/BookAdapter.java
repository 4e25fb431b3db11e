/*
 * Binds books to a grid with two row types. Type 1 rows load the cover and name. When an ad slot
 * is requested, type 2 is registered with a ready-made AdListNativeItemView built on the same book
 * cell layout. convert skips every other type, so the ad view draws itself. release, resume and
 * pause forward to that ad view and do nothing when there is no slot.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdListNativeItemView;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;

/**
 * The end-of-book grid: type 1 a book (cover and name), type 2 the native ad slot, which shows as a
 * book cell.
 */
public class BookAdapter extends BaseMultiItemQuickAdapter<Book, BaseViewHolder> {
    /**
     * Fixed for the adapter's life, so recycled rows never need their colours switched back.
     */
    private final boolean nightMode;
    private AdListNativeItemView adView;

    public BookAdapter(Context context, boolean nightMode, boolean hasAdSlot) {
        // Starts with no data; books are supplied later through the base adapter.
        super(null);
        this.nightMode = nightMode;
        addItemType(1, R.layout.item_same_category_book_view);
        if (hasAdSlot) {
            // The ad takes its slot config from getCoverLast and uses a freshly inflated book cell
            // as its frame, so it looks like a book.
            adView = new AdListNativeItemView(context, AdConfig.getInstance().getCoverLast(),
                    View.inflate(context, R.layout.item_same_category_book_view, null), nightMode);
            addItemType(2, adView);
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, Book item) {
        if (holder.getItemViewType() != 1) {
            return;
        }
        ImageLoader.load(item.getImg(), (ImageView) holder.getView(R.id.item_simple_book_image), R.drawable.land_default_cover);
        holder.setText(R.id.item_simple_book_name_txt, item.getName());
        // There is no day branch: nightMode never changes, so every row keeps the same colour
        // choice.
        if (nightMode) {
            holder.<TextView>getView(R.id.item_simple_book_name_txt).setTextColor(Color.parseColor("#999999"));
        }
    }

    public void release() {
        if (adView != null) {
            adView.recycleAd();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resumeAd();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pauseAd();
        }
    }
}
