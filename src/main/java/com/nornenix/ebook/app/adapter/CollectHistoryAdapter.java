/*
 * Builds one list from four row types: a collect header (1), saved entries (2), a "more" row (3)
 * and a history header (4). Both headers are inflated once in the constructor from the same layout
 * and given their own title strings, then registered as views for their types. Binding sets
 * content only for entries; every type registers click targets, so the host handles taps through
 * the adapter's child click listener.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.TxtCollect;
import com.nornenix.ebook.app.utils.ResourceUtils;

/**
 * @Description: TXT收藏&历史适配器
 */
public class CollectHistoryAdapter extends BaseMultiItemQuickAdapter<TxtCollect, BaseViewHolder> {
    
    public CollectHistoryAdapter(Context context) {
        super(null);
        // The context is stored before inflating because the inflate calls below read mContext.
        mContext = context;
        View collectTitle = View.inflate(mContext, R.layout.include_clear_title_item_layout, null);
        ((TextView) collectTitle.findViewById(R.id.include_item_clear_title_txt)).setText(ResourceUtils.getString(R.string.txt_download_collect_txt));
        addItemType(1, collectTitle);
        addItemType(2, R.layout.item_txt_download_history_layout);
        addItemType(3, R.layout.item_more_view);
        View historyTitle = View.inflate(mContext, R.layout.include_clear_title_item_layout, null);
        ((TextView) historyTitle.findViewById(R.id.include_item_clear_title_txt)).setText(ResourceUtils.getString(R.string.txt_download_look_history_txt));
        addItemType(4, historyTitle);
    }
    
    
    protected void bindCollect(BaseViewHolder holder, TxtCollect item) {
        switch (holder.getItemViewType()) {
            case 1:
                // Types 1 and 4 register the same child id, so a click handler has to use the
                // clicked position or item to tell the two headers apart.
                holder.addOnClickListener(R.id.include_item_clear_bt);
                break;
            case 2:
                // The default icon is for history entries. Only an item whose type equals the
                // collect key string gets the collected icon.
                int res = R.drawable.txtdl_hislink;
                if ("SP_WEBVIEW_WEBSITE_COLLECT_KEY".equals(item.getType())) {
                    res = R.drawable.txtdl_sced;
                }
                ((ImageView) holder.getView(R.id.item_txt_download_history_image)).setImageResource(res);
                // Both the whole entry and its delete control are registered, so a tap can either
                // open or remove the entry.
                holder.setText(R.id.item_txt_download_history_title_txt, item.getTitle())
                        .setText(R.id.item_txt_download_history_url_txt, item.getUrl())
                        .addOnClickListener(R.id.item_txt_download_history_layout)
                        .addOnClickListener(R.id.item_txt_download_history_delete);
                break;
            case 3:
                holder.addOnClickListener(R.id.item_more_bt);
                break;
            case 4:
                holder.addOnClickListener(R.id.include_item_clear_bt);
                break;
        }
    }
    
    @Override
    protected void convert(BaseViewHolder helper, TxtCollect item) {
        bindCollect(helper, item);
    }
}
