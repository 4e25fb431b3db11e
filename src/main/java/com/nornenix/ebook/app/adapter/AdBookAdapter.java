/*
 * Lays out a list of Book items as rows of several types: type 1 is a plain book row and type 2 is
 * a native ad row. The type 2 row exists only when the constructor receives ad JSON. The library
 * reports each row's type through holder.getItemViewType(), and convert passes every row to
 * bindBook, which branches on that type. The host drives the ad lifecycle by calling recycleAds,
 * resumeAds and pauseAds, which forward to each ad view that is not null. The hasAd and bound
 * flags are shared across binds and decide when an ad row refreshes.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdListNativeItemView;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;

import org.json.JSONObject;

/**
 * @Description: 广告Book列表适配器
 */
public class AdBookAdapter extends BaseMultiItemQuickAdapter<Book, BaseViewHolder> {
    
    /**
     * Ad view backing type 2 rows. It is created only when the constructor gets non-null JSON, so
     * any ad call must tolerate null.
     */
    private AdListNativeItemView adViewOne;
    /**
     * Checked by type 3 and type 4 rows and by the lifecycle methods, each of which skips it while
     * null.
     */
    private AdListNativeItemView adViewTwo;
    private AdListNativeItemView adViewThree;
    /**
     * When true, rows at layout positions 1 to 3 show a top-rank icon.
     */
    private boolean showRank;
    /**
     * True only when ad JSON was supplied; while false, the ad cases in bindBook do nothing.
     */
    private boolean hasAd;
    /**
     * Set on the first bind of that ad row type, so only later rebinds call refreshAd and the
     * first ad shown is not replaced at once.
     */
    private boolean bound2;
    private boolean bound3;
    private boolean bound4;
    
    /**
     * Ranking is off for this form.
     */
    public AdBookAdapter(Context context, JSONObject json) {
        this(context, json, false);
    }
    
    public AdBookAdapter(Context context, JSONObject json, boolean order) {
        // The list starts with no data; items are supplied later through the library's data
        // methods.
        super(null);
        showRank = order;
        // The row type is assigned before any ad view, so book rows still work when no ad JSON is
        // given.
        addItemType(1, R.layout.item_simple_book_list_view);
        if (json != null) {
            hasAd = true;
            adViewOne = new AdListNativeItemView(context, json, View.inflate(context, R.layout.item_simple_book_list_view, null), false);
            if (showRank) {
                adViewOne.setShowRank(true);
            }
            addItemType(2, adViewOne);
        }
    }
    
    /**
     * Forwards to every created ad view; meant for when the list goes away.
     */
    public void recycleAds() {
        if (adViewOne != null) {
            adViewOne.recycleAd();
        }
        if (adViewTwo != null) {
            adViewTwo.recycleAd();
        }
        if (adViewThree != null) {
            adViewThree.recycleAd();
        }
    }
    
    /**
     * Picks the binding from the row type. Any other type falls through the switch without binding
     * anything.
     */
    protected void bindBook(BaseViewHolder holder, Book item) {
        switch (holder.getItemViewType()) {
            case 1:
                // The image and the text are bound in separate try blocks, so a failed image load
                // still lets the text show.
                try {
                    ImageLoader.load(item.getImg(), (ImageView) holder.getView(R.id.item_simple_book_image));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.setText(R.id.item_simple_book_name_txt, item.getName())
                            .setText(R.id.item_simple_book_type_txt, item.getCName() + "  |  " + item.getAuthor())
                            .setText(R.id.item_simple_book_simple_info_txt, item.getDesc());
                    TextView score = (TextView) holder.getView(R.id.item_simple_book_score_txt);
                    // A score of zero hides the view. Because of that, a recycled row never keeps
                    // the previous book's score.
                    if (item.getScore() != 0) {
                        score.setText(String.valueOf(item.getScore()) + AdapterConstants.SCORE_SUFFIX);
                        score.setVisibility(View.VISIBLE);
                    } else {
                        score.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (showRank) {
                    ImageView rankIcon = (ImageView) holder.getView(R.id.item_book_rank_view);
                    // Uses the layout position as is. Position 1 gets the first icon, 2 the second
                    // and 3 the third, while 0 and 4 onward hide the icon. The icon's visibility
                    // changes only when it differs from the target.
                    int position = holder.getLayoutPosition();
                    if (position == 1) {
                        rankIcon.setImageResource(R.drawable.sc_top_one);
                        if (rankIcon.getVisibility() != View.VISIBLE) {
                            rankIcon.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 2) {
                        rankIcon.setImageResource(R.drawable.sc_top_two);
                        if (rankIcon.getVisibility() != View.VISIBLE) {
                            rankIcon.setVisibility(View.VISIBLE);
                        }
                    } else if (position == 3) {
                        rankIcon.setImageResource(R.drawable.sc_top_three);
                        if (rankIcon.getVisibility() != View.VISIBLE) {
                            rankIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rankIcon.getVisibility() != View.GONE) {
                            rankIcon.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 2:
                if (hasAd) {
                    // On a rebind, a refresh happens only if the ad view exists and reports that
                    // it can refresh.
                    if (bound2 && adViewOne != null && adViewOne.canRefreshAd()) {
                        adViewOne.refreshAd();
                    }
                    bound2 = true;
                }
                break;
            case 3:
                if (hasAd) {
                    if (bound3 && adViewTwo != null && adViewTwo.canRefreshAd()) {
                        adViewTwo.refreshAd();
                    }
                    bound3 = true;
                }
                break;
            case 4:
                if (hasAd) {
                    if (bound4 && adViewThree != null && adViewThree.canRefreshAd()) {
                        adViewThree.refreshAd();
                    }
                    bound4 = true;
                }
                break;
        }
    }
    
    /**
     * Forwards resume to each ad view that exists, typically as the host screen resumes.
     */
    public void resumeAds() {
        if (adViewOne != null) {
            adViewOne.resumeAd();
        }
        if (adViewTwo != null) {
            adViewTwo.resumeAd();
        }
        if (adViewThree != null) {
            adViewThree.resumeAd();
        }
    }
    
    /**
     * Forwards pause to each ad view that exists, matching resumeAds.
     */
    public void pauseAds() {
        if (adViewOne != null) {
            adViewOne.pauseAd();
        }
        if (adViewTwo != null) {
            adViewTwo.pauseAd();
        }
        if (adViewThree != null) {
            adViewThree.pauseAd();
        }
    }
    
    @Override
    protected void convert(BaseViewHolder helper, Book book) {
        bindBook(helper, book);
    }
    
}
