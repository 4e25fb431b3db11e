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
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.listener.ChapterSelectListener;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reader drawer's chapter list. A tap hands the chapter and its place ("3/120") to the
 * listener.
 */
public class TitledFragment extends Fragment {
    private ChapterSelectListener listener;
    private final List<ChapterBean> chapters = new ArrayList<ChapterBean>();
    private ListView listView;
    private ChapterListAdapter adapter;
    private boolean nightMode;
    private boolean descending = true;
    private String currentChapterId;

    public String getTitle() {
        return AppContext.getContext().getString(R.string.reader_tab_chapters_txt);
    }

    public void setChapterListener(ChapterSelectListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        adapter = new ChapterListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChapterBean bean = chapters.get(position);
                if (listener != null) {
                    listener.onChapterSelected(bean, (bean.getPosition() + 1) + "/" + chapters.size());
                }
            }
        });
        return listView;
    }

    /** Loads the book's chapters and shows the current one. */
    public void load(boolean refresh, Book book, String chapterId) {
        currentChapterId = chapterId;
        chapters.clear();
        for (ChapterBean bean : LitePal.where("novelId = ?", book.getId()).order("position").find(ChapterBean.class)) {
            if (!bean.isGroup()) {
                chapters.add(bean);
            }
        }
        if (descending) {
            Collections.reverse(chapters);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            for (int i = 0; i < chapters.size(); i++) {
                if (chapters.get(i).getOid().equals(chapterId)) {
                    listView.setSelection(i);
                }
            }
        }
    }

    /** 0 lists the chapters last first (as at the start), 1 first first. */
    public void sort(int order) {
        boolean wantDescending = order == 0;
        if (wantDescending != descending) {
            descending = wantDescending;
            Collections.reverse(chapters);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setNightMode(boolean night) {
        nightMode = night;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class ChapterListAdapter extends ArrayAdapter<ChapterBean> {
        ChapterListAdapter() {
            super(TitledFragment.this.getActivity(), android.R.layout.simple_list_item_1, chapters);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            ChapterBean bean = chapters.get(position);
            view.setText(bean.getName());
            boolean current = bean.getOid().equals(currentChapterId);
            view.setTextColor(current ? Color.parseColor("#D2691E") : (nightMode ? Color.parseColor("#888888") : Color.parseColor("#3F3F3F")));
            return view;
        }
    }
}
