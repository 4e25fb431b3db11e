/*
 * Shows the books from ShelfSelectionStore in a RecyclerView whose layout follows the shelf style,
 * and lets the user open a book, or pick several in edit mode and delete them. refresh rebuilds
 * three things in step: rows, which holds each stored book in adapter order; rowsById, keyed by
 * the same collect ids the adapter's Book items carry; and the selection set, trimmed to books
 * still present. Every change to edit mode or selection ends in updateEditViews, which redraws all
 * rows so their marks follow. The native, text-link and banner ads are started once per view and
 * paused, resumed and released with the fragment.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdLoader;
import com.nornenix.ebook.app.ad.ShelfAdView;
import com.nornenix.ebook.app.ad.ShelfTextAd;
import com.nornenix.ebook.app.adapter.ShelfGridAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.callback.AdCallback;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.ui.activity.WifiBookActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The home tab: the shelf's books, newest read first, as a grid or a list. A tap opens the
 * reader on the book; a long press enters edit mode, where taps select books to remove. The
 * shelf ads sit above the books.
 */
public class BookShelfFragment extends Fragment {
    private RecyclerView recyclerView;
    private TextView emptyText, deleteButton;
    private View editLayout, textAdLayout;
    private LinearLayout nativeAdLayout;
    private ShelfGridAdapter adapter;
    /**
     * Source of the shelf's books: read on each refresh and written on delete.
     */
    private final ShelfSelectionStore store = new ShelfSelectionStore();
    /**
     * Kept in the same order as the adapter's data, so an adapter position indexes straight into
     * this list.
     */
    private final List<CollectBook> rows = new ArrayList<>();
    /**
     * Lets the row binder find a book's CollectBook from the Book id, which refresh sets to the
     * collect id.
     */
    private final Map<String, CollectBook> rowsById = new HashMap<>();
    /**
     * Collect ids of the books picked in edit mode; ids rather than positions, so a selection
     * survives a reload that reorders rows.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private boolean editMode;
    private ShelfAdView shelfAdView;
    private ShelfTextAd shelfTextAd;
    private AdLoader shelfBanner;
    private View bannerAdLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_shelf, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.shelf_rv_list);
        emptyText = (TextView) view.findViewById(R.id.shelf_empty_txt);
        editLayout = view.findViewById(R.id.shelf_edit_layout);
        deleteButton = (TextView) view.findViewById(R.id.shelf_edit_delete_bt);
        nativeAdLayout = (LinearLayout) view.findViewById(R.id.shelf_native_ad_layout);
        textAdLayout = view.findViewById(R.id.shelf_text_ad_layout);
        bannerAdLayout = view.findViewById(R.id.shelf_banner_ad_layout);
        view.findViewById(R.id.shelf_menu_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });
        view.findViewById(R.id.shelf_edit_select_all_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds every current row; ids already selected stay single since this is a set.
                for (CollectBook row : rows) {
                    selectedIds.add(row.getCollectId());
                }
                updateEditViews();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        view.findViewById(R.id.shelf_edit_done_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(false, -1);
            }
        });
        // applyStyle builds the adapter and calls refresh, so the list fills as soon as the view
        // exists.
        applyStyle();
        loadAds();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another screen changed the shelf (added, removed or read a book): reload it.
        if (ResourceUtils.isBookshelfChanged()) {
            // The flag is cleared before reloading, so the next resume reloads only if another
            // change has been reported.
            ResourceUtils.setBookshelfChanged(false);
            refresh();
        }
        if (shelfAdView != null) {
            shelfAdView.resume();
        }
        if (shelfTextAd != null) {
            shelfTextAd.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shelfAdView != null) {
            shelfAdView.pause();
        }
        if (shelfTextAd != null) {
            shelfTextAd.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (shelfAdView != null) {
            shelfAdView.release();
            shelfAdView = null;
        }
        if (shelfTextAd != null) {
            shelfTextAd.release();
            shelfTextAd = null;
        }
        if (shelfBanner != null) {
            shelfBanner.destroy();
        }
    }

    /** Reloads the books from the store. */
    public void refresh() {
        // The adapter exists only after onCreateView has run applyStyle; before that there is
        // nothing to fill.
        if (adapter == null) {
            return;
        }
        rows.clear();
        rowsById.clear();
        List<Book> books = new ArrayList<>();
        // Each stored book becomes both a row and a Book for the adapter, with the collect id as
        // the Book id so bindShelfRow can look the row up.
        for (CollectBook row : store.getCollectBooks()) {
            rows.add(row);
            rowsById.put(row.getCollectId(), row);
            Book book = new Book();
            book.setId(row.getCollectId());
            book.setName(row.getName());
            book.setImg(row.getIcon());
            book.setLastChapter(row.getLastCapterName());
            books.add(book);
        }
        // Drops ids of books no longer stored, so the delete count covers only books that can
        // still be removed.
        selectedIds.retainAll(rowsById.keySet());
        adapter.setNewData(books);
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        updateEditViews();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Enters or leaves edit mode; on entering, the book at position (if any) starts selected. */
    public void setEditMode(boolean edit, int position) {
        editMode = edit;
        // Every entry into and exit from edit mode starts with an empty selection.
        selectedIds.clear();
        // A position of -1, or one outside the rows, enters edit mode with nothing selected, as
        // the menu's edit item does.
        if (edit && position >= 0 && position < rows.size()) {
            selectedIds.add(rows.get(position).getCollectId());
        }
        updateEditViews();
    }

    private void updateEditViews() {
        // editLayout is null until the view is inflated; calls before that only set the fields.
        if (editLayout == null) {
            return;
        }
        editLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The number in the button text is the size of the selection, for example 3 after taps on
        // three different books.
        deleteButton.setText(getString(R.string.shelf_edit_delete_txt, String.valueOf(selectedIds.size())));
        // A full redraw so every row picks up the edit-mode marks and selection state in
        // bindShelfRow.
        adapter.notifyDataSetChanged();
    }

    private void deleteSelected() {
        // Removes each selected book from the store, then rebuilds the list from what the store
        // now holds.
        for (String id : new ArrayList<>(selectedIds)) {
            store.removeBook(getContext(), id);
        }
        selectedIds.clear();
        refresh();
        // With the shelf emptied there is nothing left to edit, so edit mode is left.
        if (rows.isEmpty()) {
            setEditMode(false, -1);
        }
    }

    private void openBook(int position) {
        Intent intent = new Intent(getActivity(), BookReadActivity.class);
        // The reader receives the CollectBook of the tapped position itself.
        intent.putExtra("collectBook", rows.get(position));
        startActivity(intent);
    }

    /** Grid (0), list (1) or small list (2), as stored in BookShelfManager. */
    private void applyStyle() {
        // Runs on creation and after each style change from the menu; each run makes a new adapter
        // and layout manager, and the refresh at its end fills them.
        int style = BookShelfManager.getInstance().getShelfStyle();
        int layoutId = style == 0 ? R.layout.include_book_shelf_grid
                : style == 1 ? R.layout.include_book_shelf_list : R.layout.include_book_shelf_list_small;
        adapter = new ShelfGridAdapter(getContext(), layoutId) {
            @Override
            protected void convert(BaseViewHolder helper, Book item) {
                super.convert(helper, item);
                // The base adapter draws the Book; last chapter, update time, new flag and
                // selection mark come from the matching CollectBook.
                bindShelfRow(helper, rowsById.get(item.getId()));
            }
        };
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (editMode) {
                    String id = rows.get(position).getCollectId();
                    // remove returns false when the id was not selected, so one tap selects a book
                    // and a second tap unselects it.
                    if (!selectedIds.remove(id)) {
                        selectedIds.add(id);
                    }
                    updateEditViews();
                } else {
                    openBook(position);
                }
            }
        });
        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press while already in edit mode changes nothing but is still consumed.
                if (!editMode) {
                    setEditMode(true, position);
                }
                return true;
            }
        });
        // Style 0 is a three-column grid; the two list styles share one single-column layout and
        // differ only in item layout.
        recyclerView.setLayoutManager(style == 0 ? new GridLayoutManager(getContext(), 3) : new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        refresh();
    }

    private void bindShelfRow(BaseViewHolder helper, CollectBook row) {
        // No CollectBook matches this Book id, so only the base binding shows.
        if (row == null) {
            return;
        }
        TextView chapterText = helper.getView(R.id.item_book_shelf_new_capter_txt);
        // The chapter and time text are set only when the current item layout holds those views.
        if (chapterText != null) {
            chapterText.setText(row.getLastCapterName());
        }
        TextView timeText = helper.getView(R.id.item_book_shelf_new_capter_time_txt);
        if (timeText != null) {
            timeText.setText(TextUtils.isEmpty(row.getLastUpdateTime()) ? "" : row.getLastUpdateTime());
        }
        // The new flag is hidden in edit mode, where the select mark is shown instead.
        helper.getView(R.id.item_book_shelf_new_flag_view).setVisibility(row.isNew() && !editMode ? View.VISIBLE : View.GONE);
        View selectView = helper.getView(R.id.item_book_shelf_select_view);
        selectView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        selectView.setSelected(selectedIds.contains(row.getCollectId()));
    }

    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        // Item ids 1 to 4 are matched in the switch below; the order argument keeps them in that
        // sequence.
        menu.getMenu().add(0, 1, 0, R.string.shelf_menu_import_local_txt);
        menu.getMenu().add(0, 2, 1, R.string.shelf_menu_import_wifi_txt);
        menu.getMenu().add(0, 3, 2, R.string.shelf_menu_edit_txt);
        menu.getMenu().add(0, 4, 3, R.string.shelf_menu_style_txt);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        startActivity(new Intent(getActivity(), ImportFileActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), WifiBookActivity.class));
                        break;
                    case 3:
                        setEditMode(true, -1);
                        break;
                    case 4:
                        int style = BookShelfManager.getInstance().getShelfStyle();
                        // Cycles grid, list, small list: style 2 becomes (2 + 1) % 3 = 0, the
                        // grid, and applyStyle then rebuilds the adapter and layout.
                        BookShelfManager.getInstance().setShelfStyle((style + 1) % 3);
                        applyStyle();
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    /** The native row ad, the text-link ad and the banner, when the config allows them on the shelf. */
    private void loadAds() {
        if (AdConfig.getInstance().canShowShelfNative(true)) {
            shelfAdView = new ShelfAdView();
            // Large ad style for the grid and the list, small for the small list; read only here,
            // so a later style change from the menu keeps the ad's style.
            shelfAdView.setBigStyle(BookShelfManager.getInstance().getShelfStyle() != 2);
            shelfAdView.start(getActivity(), nativeAdLayout);
        }
        if (AdConfig.getInstance().canShowShelfTxtLink()) {
            // The text-link layout is made visible before the ad starts filling it.
            textAdLayout.setVisibility(View.VISIBLE);
            shelfTextAd = new ShelfTextAd();
            shelfTextAd.start(getActivity(), textAdLayout, AdConfig.getInstance().getShelfTxtLink(), new AdCallback() {
                @Override
                public void onAdEvent(int event) {
                    // 40: the user closed the text ad, which closes it for this run.
                    if (event == 40) {
                        AdConfig.getInstance().bannerShelfClosed = true;
                        textAdLayout.setVisibility(View.GONE);
                        if (shelfTextAd != null) {
                            shelfTextAd.release();
                        }
                    }
                }
            });
        }
        if (AdConfig.getInstance().canShowBannerShelf()) {
            shelfBanner = new AdLoader();
            shelfBanner.loadBanner(getActivity(), bannerAdLayout, AdConfig.getInstance().getBannerShelf(), new AdCallback() {
                @Override
                public void onAdEvent(int event) {
                    // 41: the user closed the banner, which also closes the text ad's slot for this run.
                    AdConfig.getInstance().bannerShelfClosed = true;
                    bannerAdLayout.setVisibility(View.GONE);
                    shelfBanner.destroy();
                }
            });
        }
    }
}
