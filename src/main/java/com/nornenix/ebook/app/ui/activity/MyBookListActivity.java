/*
 * Lists the user's own and collected book lists from the local LitePal table. The rows are
 * reloaded in onResume, so a list made or collected on another screen appears on return. A tap
 * opens BookListDetailActivity only for a row with a list id.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.ElementBookAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.ui.BaseActivity;

import org.litepal.LitePal;

/**
 * The user's book lists: the ones made here ("my_create") and the collected ones ("my_collect",
 * saved by BookListDetailActivity). A list with a server list id (collected, or made and posted) opens its detail.
 */
public class MyBookListActivity extends BaseActivity {
    private ElementBookAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        initTopBarOnlyTitle(R.id.book_list_actionbar, R.string.dialog_element_my_txt);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ElementBookAdapter(this, null);
        recyclerView.setAdapter(adapter);
        // Rows without a list id, such as a list whose post failed, ignore taps, because they have
        // no server list to open.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                BookElement element = adapter.getItem(position);
                if (element != null && !TextUtils.isEmpty(element.getListId())) {
                    Intent intent = new Intent(MyBookListActivity.this, BookListDetailActivity.class);
                    // The whole element travels as the extra under "bookElement".
                    intent.putExtra("bookElement", element);
                    AppNavigator.getInstance().startActivity(MyBookListActivity.this, intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The query matches either type, so made and collected lists share one list; rows of any
        // other type are never shown.
        adapter.setNewData(LitePal.where("type = ? or type = ?", "my_create", "my_collect").find(BookElement.class));
    }
}
