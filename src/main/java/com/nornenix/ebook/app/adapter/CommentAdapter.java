/*
 * Binds each CommentItem to one row layout: the avatar through ImageLoader, three texts, and a
 * listener on the content text that the base adapter reports as a child click. The line limit is
 * applied on every bind, so a recycled row never keeps another limit.
 */
package com.nornenix.ebook.app.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.CommentItem;

/**
 * Comment rows: avatar, user, time and the text cut to maxLines lines. A tap on the text is a child
 * click, which the screens use to open all comments.
 */
public class CommentAdapter extends BaseQuickAdapter<CommentItem, BaseViewHolder> {
    /**
     * Fixed per adapter, so a short preview list and a full list can share this class with
     * different limits.
     */
    private final int maxLines;

    public CommentAdapter(int maxLines) {
        super(R.layout.item_comment_view);
        this.maxLines = maxLines;
    }

    @Override
    protected void convert(BaseViewHolder helper, CommentItem item) {
        ImageLoader.load(item.getAvatar(), (ImageView) helper.getView(R.id.item_comment_avatar_image));
        helper.setText(R.id.item_comment_name_txt, item.getUserName())
                .setText(R.id.item_comment_time_txt, item.getTime())
                .setText(R.id.item_comment_content_txt, item.getContent())
                .addOnClickListener(R.id.item_comment_content_txt);
        ((TextView) helper.getView(R.id.item_comment_content_txt)).setMaxLines(maxLines);
    }
}
