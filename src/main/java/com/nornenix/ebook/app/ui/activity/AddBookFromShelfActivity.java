/*
 * Lets the user pick books from their shelf collection and returns them to the calling screen as
 * Book objects. The caller passes the books it already has under the "books" extra.
 * loadSelectedBooks keys those books by id and hands the map to the adapter, and onItemClick
 * refuses to toggle any row whose collect id is in that map. Taps on other rows toggle the
 * adapter's selection and refresh the count shown on the finish button. Cancel clears the
 * selection, while finish copies each selected CollectBook into a Book and returns the list with
 * RESULT_OK.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.ShelfBookSelectAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.stub.StubApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddBookFromShelfActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    private RecyclerView bookRecyclerView;
    private ShelfSelectionStore bookStore;
    /**
     * Books the caller already has, keyed by book id; filled once in loadSelectedBooks and
     * afterwards only read, by the adapter and by onItemClick.
     */
    private Map<String, Book> selectedBooks = new HashMap<>();
    private Button finishButton;
    private ShelfBookSelectAdapter adapter;

    private NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.select_cancel_bt:
                    try {
                        // Resets only the current selection; the screen stays open and the button
                        // label drops back to a count of zero.
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();
                        updateSelectCount(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.select_finish_bt:
                    // The list is built even when nothing is selected, so finish returns RESULT_OK
                    // with a possibly empty list; if a conversion throws, the books converted
                    // before it are still returned.
                    List<Book> selectedBookList = new ArrayList<>();
                    try {
                        Map<String, CollectBook> selected = adapter.getSelectedBooks();
                        if (selected.size() > 0) {
                            Iterator<Map.Entry<String, CollectBook>> iterator = selected.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, CollectBook> entry = iterator.next();
                                CollectBook collectBook = entry.getValue();
                                // Field-by-field copy from the shelf record; the collect id
                                // becomes the Book id, the same key that onItemClick checks
                                // against selectedBooks.
                                Book book = new Book();
                                book.setId(collectBook.getCollectId());
                                book.setName(collectBook.getName());
                                book.setImg(collectBook.getIcon());
                                book.setCName(collectBook.getBookType());
                                book.setAuthor(collectBook.getAuthor());
                                book.setDesc(collectBook.getDesc());
                                book.setLastChapter(collectBook.getLastCapterName());
                                book.setLastChapterId(collectBook.getLastCapterId());
                                book.setFirstChapterId(collectBook.getFirstChapterId());
                                selectedBookList.add(book);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    // The cast relies on ArrayList being Serializable; the result goes back under
                    // the same "books" key that the input arrived under.
                    intent.putExtra("books", (Serializable) selectedBookList);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    static {
        // Binds the native methods of this class.
        StubApp.interface11(3333);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_shelf);
        initViews();
        // Must run after initViews, because it attaches the adapter to the RecyclerView created
        // there.
        loadSelectedBooks();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.add_book_shelf_actionbar, R.string.create_element_add_for_shelf_txt);
        bookRecyclerView = (RecyclerView) findViewById(R.id.rv_list);
        bookRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.select_cancel_bt).setOnClickListener(clickListener);
        finishButton = (Button) findViewById(R.id.select_finish_bt);
        finishButton.setOnClickListener(clickListener);

        // Labels the finish button with a count of 0 before the adapter exists.
        updateSelectCount(0);
    }

    private void updateSelectCount(int count) {
        try {
            finishButton.setText(getString(R.string.main_select_count_batch, String.valueOf(count)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSelectedBooks() {
        bookStore = new ShelfSelectionStore();
        // A missing or empty extra leaves selectedBooks empty, so every row can be toggled; if two
        // books share an id, the last one given is kept.
        List<Book> selectedList = (List<Book>) getIntent().getSerializableExtra("books");
        if (selectedList != null && selectedList.size() > 0) {
            Iterator<Book> iterator = selectedList.iterator();
            while (iterator.hasNext()) {
                Book book = iterator.next();
                selectedBooks.put(book.getId(), book);
            }
        }
        adapter = new ShelfBookSelectAdapter(this, bookStore.getCollectBooks());
        adapter.setAddedBooks(selectedBooks);
        bookRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            CollectBook collectBook = this.adapter.getItem(position);
            // Rows the caller already has are skipped, so they cannot be selected a second time.
            if (selectedBooks.containsKey(collectBook.getCollectId())) {
                return;
            }
            // toggleSelection returns the selection size after the change, and that size becomes
            // the button label; e.g. with 2 rows selected, a tap on a third gives 3.
            int selectSize = this.adapter.toggleSelection(position);
            updateSelectCount(selectSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(EventMessage event) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }
}
