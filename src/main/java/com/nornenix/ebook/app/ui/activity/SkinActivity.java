package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.a.a.a.a.b_2;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.SkinAdapter;
import com.nornenix.ebook.app.bean.SkinModel;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.stub.StubApp;

import skin.support.a_2;

/**
 * 描述:皮肤设置
 */
public class SkinActivity extends BaseActivity implements b_2.c_2 {

    static {
        StubApp.interface11(3507);
    }

    private RecyclerView skinList;
    private SkinAdapter skinAdapter;

    @Override
    protected native void onCreate(@Nullable Bundle savedInstanceState);

    private void initViews() {
        initTopBarOnlyTitle(R.id.skin_actionbar, R.string.skin_title_txt);
        skinList = (RecyclerView) findViewById(R.id.skin_recyclerview);
        skinList.setLayoutManager(new GridLayoutManager(this, 2));
        skinList.setHasFixedSize(true);
    }

    private void initAdapter() {
        skinAdapter = new SkinAdapter(ResourceUtils.getSkins());
        skinList.setAdapter(skinAdapter);
        skinAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(b_2 adapter, View view, int position) {
        // The stored value is a list position, so reordering the skins list changes which skin it
        // selects. With nothing stored it defaults to position 1.
        int lastSelectionPosition = SpHelper.getInstance().getInt("APP_SKIN_STYLE_KEY", 1);
        if (lastSelectionPosition == position) {
            return;
        } else {
            // Position 1 takes a separate call with no tag. All other positions pass their item's
            // tag.
            if (position == 1) {
                a_2.a().f();
            } else {
                SkinModel skinModel = skinAdapter.getItem(position);
                a_2.a().a(skinModel.getTag(), 1);
            }

        }
        // Saved only after a change. Tapping the current skin returns above without saving or
        // refreshing.
        SpHelper.getInstance().putInt("APP_SKIN_STYLE_KEY", position);
        // Redraws every item so the selection marker moves.
        skinAdapter.notifyDataSetChanged();
        BookShelfManager.getInstance().refresh(false);
    }
}
