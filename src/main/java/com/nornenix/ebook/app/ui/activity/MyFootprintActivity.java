/*
 * Shows every footprint row that has a save time, newest first, with an optional ad header. Rows
 * are read once in onCreate from LitePal, filtered, sorted through time() and handed to
 * FootprintAdapter, which also uses time() for the date it shows. Taps open BookDetailActivity
 * only for books that are not local files, and the ad loader is kept so onDestroy can release it.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdLoader;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.FootprintBook;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.date.DateUtils;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The reading footprint: the books opened in the reader, shelved or not, the last opened first (saveTime). A book
 * from the server opens its detail.
 */
public class MyFootprintActivity extends BaseActivity {
    /**
     * Set only when the footprint ad may be shown and null otherwise, which onDestroy checks.
     */
    private AdLoader adLoader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_footprint);
        initTopBarOnlyTitle(R.id.my_footprint_actionbar, R.string.my_footprint_title_txt);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_footprint_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ResourceUtils.setupRecyclerView(this, recyclerView);
        final FootprintAdapter adapter = new FootprintAdapter();
        recyclerView.setAdapter(adapter);
        if (AdConfig.getInstance().canShowMyFootprint()) {
            adLoader = AdLoader.loadListHeader(this, adapter, AdConfig.getInstance().getMyFootprint());
        }
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                CollectBook book = adapter.getItem(position);
                // Local files have no detail page, so their rows ignore taps.
                if (book != null && !book.isLocalBook(book.getFileType())) {
                    BookDetailActivity.start(MyFootprintActivity.this, book.getCollectId(), book.getName());
                }
            }
        });
        List<CollectBook> read = new ArrayList<>();
        // FootprintBook rows are read through their CollectBook type; rows with an empty save time
        // never appear.
        for (CollectBook book : LitePal.findAll(FootprintBook.class)) {
            if (!TextUtils.isEmpty(book.getSaveTime())) {
                read.add(book);
            }
        }
        Collections.sort(read, new Comparator<CollectBook>() {
            @Override
            public int compare(CollectBook a, CollectBook b) {
                // Comparing b before a gives descending order: save times 200 and 100 sort as 200,
                // 100. Times that are not numbers count as 0 and sink to the end.
                return Long.compare(time(b), time(a));
            }
        });
        adapter.setNewData(read);
        // The empty text shows only when no row passed the filter.
        findViewById(R.id.my_footprint_empty_txt).setVisibility(read.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adLoader != null) {
            adLoader.destroy();
        }
    }

    /**
     * Parses the save time as a long; a value that is not a number becomes 0, so one bad row stops
     * neither the sort nor the binding.
     */
    private static long time(CollectBook book) {
        try {
            return Long.parseLong(book.getSaveTime());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static class FootprintAdapter extends BaseQuickAdapter<CollectBook, BaseViewHolder> {
        FootprintAdapter() {
            super(R.layout.item_simple_book_list_view);
        }

        @Override
        protected void convert(BaseViewHolder helper, CollectBook item) {
            helper.setText(R.id.item_simple_book_name_txt, item.getName())
                    .setText(R.id.item_simple_book_type_txt, item.getAuthor())
                    .setText(R.id.item_simple_book_simple_info_txt, DateUtils.formatTime(time(item)));
            // Local books get the built-in default image instead of loading an icon.
            if (item.isLocalBook(item.getFileType())) {
                helper.setImageResource(R.id.item_simple_book_image, ImageLoader.defaultImage);
            } else {
                ImageLoader.load(item.getIcon(), (ImageView) helper.getView(R.id.item_simple_book_image));
            }
        }
    }
}
