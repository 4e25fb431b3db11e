/*
 * Collects a new book list's title, description and books, then posts it and saves it locally.
 * Books arrive from two child screens through onActivityResult into the shared books list, which
 * is the one source for both the adapter and submit. submit checks the input and builds the
 * BookElement and the post parameters from that same list. Both the success and the failure
 * callbacks end in keep, which saves the row, reports RESULT_OK and closes the screen.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.adapter.SimpleBookAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes a book list of the user's own: a title, a description, and books chosen through the
 * search (choose mode) or from the shelf. It is posted to the server (getCreateBookListUrl) and kept
 * as a BookElement row of type "my_create", with the server's list id when the post succeeded.
 */
public class CreateBookListActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell a search result, which replaces the list,
     * from a shelf result, which is appended.
     */
    private static final int REQUEST_SEARCH = 1;
    private static final int REQUEST_SHELF = 2;
    /**
     * The chosen books in order; it is sent to both pickers so they know what is already chosen,
     * and its first entry gives the list's cover.
     */
    private final List<Book> books = new ArrayList<>();
    private SimpleBookAdapter adapter;
    private EditText titleEdit;
    private EditText descEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_book_list);
        initTopBarOnlyTitle(R.id.create_book_list_actionbar, R.string.dialog_element_create_txt);
        titleEdit = (EditText) findViewById(R.id.create_book_list_title_et);
        descEdit = (EditText) findViewById(R.id.create_book_list_desc_et);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SimpleBookAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.create_book_list_add_search_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookSearchActivity.startForResult(CreateBookListActivity.this, "internalSearch", books, REQUEST_SEARCH);
            }
        });
        findViewById(R.id.create_book_list_add_shelf_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateBookListActivity.this, AddBookFromShelfActivity.class);
                // Passed as an ArrayList copy, so the extra is Serializable and the picker gets a
                // snapshot rather than this activity's list.
                intent.putExtra("books", (Serializable) new ArrayList<>(books));
                startActivityForResult(intent, REQUEST_SHELF);
            }
        });
        findViewById(R.id.create_book_list_submit_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getSerializableExtra("books") != null) {
            // The search hands back every chosen book, the shelf only the newly picked ones.
            if (requestCode == REQUEST_SEARCH) {
                books.clear();
            }
            books.addAll((List<Book>) data.getSerializableExtra("books"));
            // The adapter gets its own copy, so later clears and additions to books never change
            // its rows unseen.
            adapter.setNewData(new ArrayList<>(books));
        }
    }

    private void submit() {
        String title = titleEdit.getText().toString().trim();
        // A list needs a non-blank title and at least one book; the description may be empty. With
        // two books and a blank title the toast shows and nothing is posted.
        if (TextUtils.isEmpty(title) || books.isEmpty()) {
            ToastUtils.show(R.string.create_book_list_empty_txt);
            return;
        }
        final BookElement element = new BookElement();
        element.setTitle(title);
        element.setDescription(descEdit.getText().toString().trim());
        // books is non-empty here, so the first book always exists and its image becomes the
        // cover.
        element.setCover(books.get(0).getImg());
        element.setBookCount(books.size());
        element.setUserName(UserManager.getInstance().getUserName());
        element.setAddTime(DateUtils.now());
        element.setUpdateTime(DateUtils.now());
        element.setType("my_create");
        List<String> ids = new ArrayList<>();
        for (Book book : books) {
            ids.add(book.getId());
        }
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("description", element.getDescription());
        // Book ids are sent as one comma-joined string: ids "a" and "b" become "a,b".
        params.put("books", TextUtils.join(",", ids));
        params.put("loginName", UserManager.getInstance().getLoginName());
        HttpCache.createTask(this, HttpCache.HttpMethod.post)
                .setShowLoading(true)
                .setUrl(ApiUrls.getCreateBookListUrl())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        // A reply without a data object, or without listId, leaves the list id
                        // null, the same as a failed post.
                        element.setListId(data == null ? null : data.optString("listId", null));
                        keep(element);
                    }

                    /** Without the server the list is still kept here, with no list id to open. */
                    @Override
                    public void onFailure(String error) {
                        keep(element);
                    }
                });
    }

    /**
     * Ends both callbacks: saves the row, then reports RESULT_OK so the caller can reload before
     * this screen finishes.
     */
    private void keep(BookElement element) {
        element.save();
        setResult(RESULT_OK);
        finish();
    }
}
