/*
 * Binds each SkinModel to a tile showing its title and a background colour parsed from its colour
 * string. It also marks the item whose data position equals the stored skin index. The index is
 * read fresh on every bind, so after it changes, a notifyDataSetChanged is enough to move the
 * mark.
 */
package com.nornenix.ebook.app.adapter;

import android.graphics.Color;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.SkinModel;
import com.nornenix.ebook.app.utils.SpHelper;

import java.util.List;

/** The skins as colour tiles with their names; the chosen one (APP_SKIN_STYLE_KEY, a position) is marked. */
public class SkinAdapter extends BaseQuickAdapter<SkinModel, BaseViewHolder> {

    public SkinAdapter(List<SkinModel> skins) {
        super(R.layout.item_skin_layout, skins);
    }

    @Override
    protected void convert(BaseViewHolder helper, SkinModel item) {
        helper.setText(R.id.item_skin_title_txt, item.getTitle());
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse. The tile
        // is then drawn grey, so one bad entry does not break the list.
        try {
            helper.getView(R.id.item_skin_color_view).setBackgroundColor(Color.parseColor(item.getBgColor()));
        } catch (IllegalArgumentException e) {
            helper.getView(R.id.item_skin_color_view).setBackgroundColor(Color.GRAY);
        }
        // Defaults to 1 when nothing is stored, so the second skin in the list is marked on a
        // fresh install.
        int selected = SpHelper.getInstance().getInt("APP_SKIN_STYLE_KEY", 1);
        // Header views are counted in the layout position, so they are subtracted to get the data
        // index. For example, with one header, layout position 2 compares as skin 1.
        int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        helper.getView(R.id.item_skin_selected_view).setVisibility(position == selected ? View.VISIBLE : View.GONE);
    }
}
