/*
 * Reuses the text poster's paging and seen marking, and adds the image and the close button rule
 * for each notice.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.ConfigMessage;

import java.util.List;

/**
 * The home image poster: the same paging as the text poster, showing each notice's image. The
 * close button is shown only when the config's closeflag is "yes".
 */
public class HaibaoImageDialog extends HaibaoTextDialog {
    private final boolean closeFlag;

    public HaibaoImageDialog(Context context, List<ConfigMessage> messages, boolean closeFlag) {
        // Null labels and close text keep the layout's own button texts, because the parent sets a
        // text only when it is non-empty.
        super(context, messages, null, null, null);
        this.closeFlag = closeFlag;
    }

    @Override
    protected void showMessage(int position) {
        // The parent hides the image view on every page, so the view must be shown again after
        // this call.
        super.showMessage(position);
        findViewById(R.id.haibao_close_bt).setVisibility(closeFlag ? View.VISIBLE : View.GONE);
        imageView.setVisibility(View.VISIBLE);
        ImageLoader.load(messages.get(position).getUrl(), imageView);
    }
}
