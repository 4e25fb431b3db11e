/*
 * Builds a dialog with no title and adds one text row per given store to appraise_list_layout, in
 * list order. A row's click closes the dialog first, then asks ShareHelper to open the store with
 * its package and its default value, using the dialog's Context. An empty list gives a dialog with
 * no rows.
 */
package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.AppraisePlatform;
import com.nornenix.ebook.app.reader.ShareHelper;

import java.util.List;

/**
 * Lets the user pick one of the installed app stores to rate the app in; a pick opens that
 * store's page and closes the dialog.
 */
public class AppraiseDialog extends Dialog {

    public AppraiseDialog(Context context, List<AppraisePlatform> platforms) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_appraise_layout);
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.appraise_list_layout);
        // 12 dp turned into pixels by the screen density: at a density of 2.0 this is 24 pixels
        // above and below each row.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        // platform is final, so each row's click listener keeps its own store.
        for (final AppraisePlatform platform : platforms) {
            TextView item = new TextView(context);
            item.setText(platform.getMktname());
            item.setTextSize(16);
            item.setTextColor(0xFF424242);
            item.setPadding(0, padding, 0, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ShareHelper.getInstance().openMarket(getContext(), platform.getMktpgk(), platform.getDefaultX());
                }
            });
            listLayout.addView(item);
        }
    }
}
