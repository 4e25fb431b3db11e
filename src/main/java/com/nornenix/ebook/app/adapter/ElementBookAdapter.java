/*
 * Shows book albums in three row types: a full element row (1), a recommendation row (2) and, when
 * ad JSON is given, a native ad row (3). The ad view is built from the simple book layout with its
 * score hidden. The other lifecycle methods forward to that ad view. convert sends each row to
 * bindElement, which fills types 1 and 2 and leaves ad rows to the ad view itself.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdListNativeItemView;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.utils.ResourceUtils;

import org.json.JSONObject;

/**
 * @Description: Book专辑适配器
 */
public class ElementBookAdapter extends BaseMultiItemQuickAdapter<BookElement, BaseViewHolder> {
    
    /**
     * Created only when the constructor gets ad JSON; each lifecycle method skips it while null.
     */
    private AdListNativeItemView adView;
    
    public ElementBookAdapter(Context context, JSONObject json) {
        super(null);
        addItemType(1, R.layout.item_element_book_list_view);
        addItemType(2, R.layout.item_recomment_book_list_view);
        if (json != null) {
            adView = new AdListNativeItemView(context, json, View.inflate(context, R.layout.item_simple_book_list_view, null));
            // Hides the score on the ad row, since album rows have no score.
            adView.setShowScore(false);
            addItemType(3, adView);
        }
    }
    
    public void recycleAds() {
        if (adView != null) {
            adView.recycleAd();
        }
    }
    
    /**
     * Type 3, and any other type, has no case here and is left as is.
     */
    protected void bindElement(BaseViewHolder holder, BookElement item) {
        switch (holder.getItemViewType()) {
            case 1:
                try {
                    // The image and the text use separate try blocks, so a failed cover load does
                    // not stop the text.
                    ImageLoader.load(item.getCover(), (ImageView) holder.getView(R.id.item_simple_book_image));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // TextUtils.isEmpty covers both null and "", so either one gets the default
                    // title.
                    String title = AdapterConstants.DEFAULT_ELEMENT_TITLE;
                    if (!TextUtils.isEmpty(item.getTitle())) {
                        title = item.getTitle();
                    }
                    // The book count is put into the string resource as text, for example a count
                    // of 8 fills the format with "8".
                    holder.setText(R.id.item_simple_book_name_txt, title)
                            .setText(R.id.item_simple_book_simple_info_txt, item.getDescription())
                            .setText(R.id.item_simple_book_type_txt, ResourceUtils.getFormattedString(R.string.element_book_count_txt, new Object[]{String.valueOf(item.getBookCount())}));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    ImageView bookImage = (ImageView) holder.getView(R.id.item_simple_book_image);
                    // The recommendation row also passes a default cover drawable to ImageLoader.
                    ImageLoader.load(item.getCommendImage(),bookImage,R.drawable.land_default_cover);
                    // The same title fallback as type 1 applies.
                    String title = AdapterConstants.DEFAULT_ELEMENT_TITLE;
                    if (!TextUtils.isEmpty(item.getTitle())) {
                        title = item.getTitle();
                    }
                    holder.setText(R.id.item_simple_book_name_txt, title)
                            .setText(R.id.item_simple_book_simple_info_txt, item.getDescription());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
    
    public void resumeAds() {
        if (adView != null) {
            adView.resumeAd();
        }
    }
    
    public void pauseAds() {
        if (adView != null) {
            adView.pauseAd();
        }
    }
    
    @Override
    protected void convert(BaseViewHolder helper, BookElement item) {
        bindElement(helper, item);
    }
}
