/*
 * Shows short toasts with the application Context from AppContext, so callers need no Activity at
 * hand: plain text, a string resource, or a custom layout filled with a resource text. Toast.show
 * needs a thread with a Looper, normally the main thread.
 */
package com.nornenix.ebook.app.utils.toast;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.ebook.app.app.AppContext;

public class ToastUtils {
    public static void show(String text) {
        Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        Toast.makeText(AppContext.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /** A toast of its own layout: the text resource strId goes into the TextView textId, placed by gravity and offsets. */
    public static void showCustom(int layoutId, int textId, int strId, int gravity, int xOffset, int yOffset) {
        View view = View.inflate(AppContext.getContext(), layoutId, null);
        ((TextView) view.findViewById(textId)).setText(strId);
        Toast toast = new Toast(AppContext.getContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }
}
