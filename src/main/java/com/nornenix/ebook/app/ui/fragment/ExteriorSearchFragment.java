/*
 * Takes a word and opens it as a web search in WebSiteActivity, triggered by the button or the
 * keyboard's search key. search trims the word and refuses an empty one, and ResourceUtils builds
 * the search address from it. When the config allows, a rectangle ad fills a stub on this screen.
 * At its first event the ad is hidden and destroyed, and the config's closed flag is set.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.RectangleAdHelper;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

/**
 * Search on the web: the word goes to the web search page, opened in the TXT browser.
 */
public class ExteriorSearchFragment extends Fragment {
    private EditText inputEdit;
    private RectangleAdHelper rectangleAd;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exterior_search, container, false);
        inputEdit = (EditText) view.findViewById(R.id.search_input_et);
        view.findViewById(R.id.search_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other editor actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        if (AdConfig.getInstance().canShowRectZwSearch()) {
            rectangleAd = new RectangleAdHelper();
            rectangleAd.attach(getActivity(), (ViewStub) view.findViewById(R.id.search_rect_adview_layout));
            rectangleAd.load(AdConfig.getInstance().getRectZwSearch(), new AdCallback() {
                @Override
                public void onAdEvent(int event) {
                    // Any ad event counts as closing, whatever its code: the config records it,
                    // and the ad is hidden and released.
                    AdConfig.getInstance().rectZwSearchClosed = true;
                    rectangleAd.hide();
                    rectangleAd.destroy();
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rectangleAd is set only when the config allowed the ad.
        if (rectangleAd != null) {
            rectangleAd.destroy();
        }
    }

    private void search() {
        String word = inputEdit.getText().toString().trim();
        if (TextUtils.isEmpty(word)) {
            ToastUtils.show(R.string.search_empty_tips_txt);
            return;
        }
        // The word goes in twice: once as typed, and once built into the search address by
        // ResourceUtils.
        WebSiteActivity.start(getActivity(), word, ResourceUtils.formatSearchUrl(word));
    }
}
