/*
 * showDialog runs only between start and stop, and first lets AdPreloader play a ready video.
 * Without one, it builds a holder view and loads the insert slot into it through a
 * RectangleAdHelper. When the ad arrives, the helper's onAdShown callback wraps the holder in an
 * InsertAdDialog. The helper and the dialog are the state that release tears down, and any event
 * the load reports also calls release.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.callback.AdCallback;

/**
 * The interstitial of the read-over screen. It plays the read-over video that the reader preloaded when one is
 * ready; otherwise it loads an insert ad of the "insertPagereadover" slot and shows it in a dialog once it has
 * arrived, so that no empty dialog appears when the SDKs have no ad. Nothing shows while the screen is stopped.
 */
public class AdDialogManager {
    private static AdDialogManager instance;

    private boolean started;
    private RectangleAdHelper adHelper;
    private InsertAdDialog dialog;

    public static synchronized AdDialogManager getInstance() {
        if (instance == null) {
            instance = new AdDialogManager();
        }
        return instance;
    }

    public void showDialog(final FragmentManager fragmentManager, Activity activity) {
        // The started check comes first, so a stopped screen never uses up the preloaded video;
        // show returning true means the video played and no insert ad is loaded.
        if (!started || AdPreloader.getInstance().show(activity)) {
            return;
        }
        if (!AdConfig.getInstance().isAdValid(AdConfig.getInstance().getInsertPageReadOver())) {
            return;
        }
        // Drops a dialog or helper left from an earlier call, so at most one insert ad is loading
        // or shown.
        release();
        final FrameLayout holder = new FrameLayout(activity);
        ViewStub stub = new ViewStub(activity, R.layout.layout_ad_container);
        holder.addView(stub);
        adHelper = new RectangleAdHelper();
        adHelper.attach(activity, stub);
        adHelper.onAdShown = new Runnable() {
            @Override
            public void run() {
                // Runs later, when the ad arrives, by which time the screen may have stopped or
                // saved its state. Showing a DialogFragment after state is saved throws, so the ad
                // is skipped then. The null check keeps a repeated callback from opening a second
                // dialog.
                if (started && dialog == null && !fragmentManager.isStateSaved()) {
                    dialog = new InsertAdDialog();
                    dialog.content = holder;
                    dialog.show(fragmentManager, "insert_ad");
                }
            }
        };
        adHelper.load(AdConfig.getInstance().getInsertPageReadOver(), new AdCallback() {
            @Override
            public void onAdEvent(int event) {
                release();
            }
        });
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void release() {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
        if (adHelper != null) {
            adHelper.destroy();
            adHelper = null;
        }
    }

    /** Shows the view that holds the loaded insert ad. */
    public static class InsertAdDialog extends DialogFragment {
        private View content;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // A dialog recreated by the system gets no content, since the holder is only assigned
            // in code, so it closes itself rather than show empty.
            if (content == null) {
                dismissAllowingStateLoss();
                return null;
            }
            // A view may have only one parent, so a holder still attached from an earlier
            // onCreateView is detached before it is returned again.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            return content;
        }
    }
}
