/*
 * Shows one row per category, with an icon, a name and a book count. The icon is looked up by a
 * drawable name built from the category id.
 */
package com.nornenix.ebook.app.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.utils.ResourceUtils;

/**
 * @Description: 做品分类适配器
 */
public class CategoryAdapter extends BaseQuickAdapter<Classify, BaseViewHolder> {
    
    public CategoryAdapter() {
        super(R.layout.item_book_category_layout);
    }
    
    
    @Override
    protected void convert(BaseViewHolder helper, Classify item) {
        bindClassify(helper, item);
    }
    
    
    protected void bindClassify(BaseViewHolder holder, Classify item) {
        try {
            // For example, id 12 looks up the drawable named "category_12". A result of 0 means
            // there is no such drawable, and the icon view is left as it is.
            int resourceId = ResourceUtils.getDrawableId("category_" + item.getId());
            if (resourceId != 0) {
                holder.setImageResource(R.id.item_book_classify_icon_image, resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The count is converted to a string so that it shows as text and is not taken as a
            // resource id.
            holder.setText(R.id.item_book_classify_name_txt, item.getName())
                    .setText(R.id.item_book_classify_count_txt, String.valueOf(item.getCount()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
