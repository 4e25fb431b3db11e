/*
 * Lists user permission items, each with an icon, a title, and either an "open" label when
 * unlocked or a tinted lock when locked. The skin-aware accent colour is resolved once in the
 * constructor and reused on every bind.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.UserPermissionItem;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.stub.StubApp;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatHelper;

/**
 * @Description: 裂变
 */
public class FissionAdapter extends BaseQuickAdapter<UserPermissionItem, BaseViewHolder> {
    
    private int tintColor;
    
    public FissionAdapter(Context context) {
        super(R.layout.item_fission_layout);
        // Resolved once from the skin resources, using the application context passed through
        // StubApp.getOrigApplicationContext.
        tintColor = SkinCompatResources.getColor(StubApp.getOrigApplicationContext(context.getApplicationContext()), SkinCompatHelper.checkResourceId(R.color.colorAccent));
    }
    
    @Override
    protected void convert(BaseViewHolder helper, UserPermissionItem item) {
        bindPermission(helper, item);
    }
    
    /**
     * Both the label and the lock get their visibility set on every bind, so a recycled row never
     * keeps the other state.
     */
    protected void bindPermission(BaseViewHolder holder, UserPermissionItem item) {
        ((ImageView) holder.getView(R.id.item_fission_icon)).setImageResource(item.getIcon());
        holder.setText(R.id.item_fission_title, item.getTitle());
        TextView open = (TextView) holder.getView(R.id.item_fission_open);
        ImageView lockImage = (ImageView) holder.getView(R.id.item_fission_lock);
        if (item.isUnlock()) {
            open.setVisibility(View.VISIBLE);
            lockImage.setVisibility(View.GONE);
        } else {
            // The shelf setting chooses between the plain app accent colour and the cached skin
            // colour for the lock tint.
            if (BookShelfManager.getInstance().useAppAccentColor()) {
                lockImage.setColorFilter(ResourceUtils.getColor(R.color.colorAccent));
            } else {
                lockImage.setColorFilter(tintColor);
            }
            lockImage.setVisibility(View.VISIBLE);
            open.setVisibility(View.GONE);
        }
    }
    
}
