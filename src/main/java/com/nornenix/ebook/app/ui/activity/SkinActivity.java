/*
 * Shows the available skins from ResourceUtils in a two-column grid and applies the one the user
 * taps through SkinCompatManager. The chosen position is kept in SpHelper under
 * APP_SKIN_STYLE_KEY, with 1 as the default, and position 1 means the built-in theme. After a
 * change, the adapter and the bookshelf are refreshed.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.SkinAdapter;
import com.nornenix.ebook.app.bean.SkinModel;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.stub.StubApp;

import skin.support.SkinCompatManager;

/**
 * 描述:皮肤设置
 */
public class SkinActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {

    static {
        StubApp.interface11(3507);
    }

    private RecyclerView skinList;
    private SkinAdapter skinAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin);
        initViews();
        initAdapter();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.skin_actionbar, R.string.skin_title_txt);
        skinList = (RecyclerView) findViewById(R.id.skin_recyclerview);
        skinList.setLayoutManager(new GridLayoutManager(this, 2));
        skinList.setHasFixedSize(true);
    }

    private void initAdapter() {
        skinAdapter = new SkinAdapter(ResourceUtils.getSkinModels());
        skinList.setAdapter(skinAdapter);
        skinAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // With no stored value, 1 is assumed, so tapping position 1 on a fresh install does
        // nothing.
        int lastSelectionPosition = SpHelper.getInstance().getInt("APP_SKIN_STYLE_KEY", 1);
        if (lastSelectionPosition == position) {
            return;
        } else {
            // Position 1 is the built-in theme, so it restores the default; any other position
            // loads the skin named by that item's tag.
            if (position == 1) {
                SkinCompatManager.getInstance().restoreDefaultTheme();
            } else {
                SkinModel skinModel = skinAdapter.getItem(position);
                SkinCompatManager.getInstance().loadSkin(skinModel.getTag(), 1);
            }

        }
        // The new index is saved, and every row is redrawn against it; the bookshelf is told to
        // refresh with false.
        SpHelper.getInstance().putInt("APP_SKIN_STYLE_KEY", position);
        skinAdapter.notifyDataSetChanged();
        BookShelfManager.getInstance().refresh(false);
    }
}
