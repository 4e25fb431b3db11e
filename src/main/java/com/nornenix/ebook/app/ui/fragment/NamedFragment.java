package com.nornenix.ebook.app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.listener.ChapterSelectListener;
import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader drawer's bookmark list. A tap opens the bookmark; in edit mode a tap deletes it.
 */
public class NamedFragment extends Fragment {
    private ChapterSelectListener listener;
    private final List<BookMark> bookMarks = new ArrayList<BookMark>();
    private ArrayAdapter<BookMark> adapter;
    private boolean editing;
    private boolean nightMode;
    private Book book;

    public String getTitle() {
        return AppContext.getContext().getString(R.string.reader_tab_bookmarks_txt) + (bookMarks.isEmpty() ? "" : " (" + bookMarks.size() + ")");
    }

    public void setChapterListener(ChapterSelectListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<BookMark>(inflater.getContext(), android.R.layout.simple_list_item_1, bookMarks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                BookMark mark = bookMarks.get(position);
                view.setText((editing ? "\u2715 " : "") + mark.getChapterName() + "  " + mark.getProgress());
                view.setTextColor(nightMode ? Color.parseColor("#888888") : Color.parseColor("#3F3F3F"));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookMark mark = bookMarks.get(position);
                if (editing) {
                    mark.delete();
                    load(book);
                    EventMessage<Object> message = new EventMessage<Object>();
                    message.setKey("refresh_bookmark_tablayout");
                    EventBus.getDefault().post(message);
                } else if (listener != null) {
                    listener.onBookmarkSelected(mark.getChapterId(), mark.getPage());
                }
            }
        });
        return listView;
    }

    /** Loads the book's bookmarks, newest first. */
    public void load(Book book) {
        this.book = book;
        bookMarks.clear();
        bookMarks.addAll(LitePal.where("bookId = ?", book.getId()).order("time desc").find(BookMark.class));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public void toggleEdit() {
        editing = !editing;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void exitEdit() {
        if (editing) {
            toggleEdit();
        }
    }

    public void setNightMode(boolean night) {
        nightMode = night;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
