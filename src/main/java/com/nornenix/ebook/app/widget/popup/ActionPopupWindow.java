/*
 * Builds a PopupWindow whose content is a ListView of PopupItem entries, shown below an anchor by
 * show. Each entry's label comes from its toString, through ArrayAdapter. A tap calls the
 * listener's onItemClick and then dismiss, and dismiss fires the window's dismiss listener. So
 * after a tap the caller hears onItemClick followed by onDismiss, and any other dismissal gives
 * onDismiss alone. The listener may be null.
 */
package com.nornenix.ebook.app.widget.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A drop-down list of actions under an anchor view. A tap on an entry tells the listener and
 * closes the list; closing it in any way tells onDismiss.
 */
public class ActionPopupWindow extends PopupWindow {

    public interface ActionPopupListener {
        void onDismiss();

        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public ActionPopupWindow(Activity activity, List<PopupItem> items, final ActionPopupListener listener, boolean showDivider, boolean focusable) {
        super(activity);
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<PopupItem>(activity, android.R.layout.simple_list_item_1, items));
        if (!showDivider) {
            // A divider height of 0 hides the lines between entries.
            listView.setDividerHeight(0);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
                dismiss();
            }
        });
        setContentView(listView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        // Decides whether the popup takes input focus; when it does not, key presses such as back
        // go to the window beneath it.
        setFocusable(focusable);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
