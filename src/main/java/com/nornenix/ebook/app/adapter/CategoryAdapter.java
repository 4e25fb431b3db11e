package com.nornenix.ebook.app.adapter;

import com.a.a.a.a.b_2;
import com.a.a.a.a.c_2;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.utils.ResourceUtils;

/**
 * @Description: 做品分类适配器
 */
public class CategoryAdapter extends b_2<Classify, c_2> {
    
    public CategoryAdapter() {
        super(R.layout.item_book_category_layout);
    }
    
    
    @Override
    protected void convert(c_2 helper, Classify item) {
        bindClassify(helper, item);
    }
    
    
    protected void bindClassify(c_2 holder, Classify item) {
        try {
            // The icon is looked up by name, so id 7 gives "category_7". A result of 0 leaves the
            // icon as it was.
            int resourceId = ResourceUtils.getDrawableId("category_" + item.getId());
            if (resourceId != 0) {
                holder.a(R.id.item_book_classify_icon_image, resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This try is separate from the icon's, so a failed icon lookup still lets the name and
        // count bind.
        try {
            holder.a(R.id.item_book_classify_name_txt, item.getName())
                    .a(R.id.item_book_classify_count_txt, String.valueOf(item.getCount()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
