/*
 * Feeds a SectionPinListView from one flat list in which group entries are volume headers and the
 * rest are chapters. getSectionPosition walks back from a row to the nearest group entry, which
 * the list pins as the header. setScrolling shows the pin only while scrolling. Two view types
 * keep recycled group and chapter rows apart, because getView inflates only when no view is passed
 * in.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.widget.pinnedheaderlistview.SectionPinListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chapter rows under their volume rows. While the list scrolls, the volume of the top row is
 * pinned over the list.
 */
public class ChapterAdapter extends BaseAdapter implements SectionPinListView.PinAdapter {
    private final LayoutInflater inflater;
    private final SectionPinListView listView;
    private List<ChapterBean> chapters = new ArrayList<>();

    public ChapterAdapter(Context context, SectionPinListView listView) {
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
    }

    public void setData(List<ChapterBean> data) {
        // null becomes an empty list. A given list is kept as it is, not copied, so later changes
        // to it show after the next notify.
        chapters = data == null ? new ArrayList<ChapterBean>() : data;
        notifyDataSetChanged();
    }

    public ChapterBean getChapter(int position) {
        return chapters.get(position);
    }

    public void setScrolling(boolean scrolling) {
        listView.setPinShown(scrolling);
    }

    @Override
    public int getSectionPosition(int position) {
        // For rows [V1, c, c, V2, c], position 2 returns 0 and position 4 returns 3. A row with no
        // group above it returns -1. Math.min keeps a position past the end inside the list.
        for (int i = Math.min(position, chapters.size() - 1); i >= 0; i--) {
            if (chapters.get(i).isGroup()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        return getChapter(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The two values, 1 and 0, must stay below getViewTypeCount's 2.
        return getChapter(position).isGroup() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterBean chapter = getChapter(position);
        if (convertView == null) {
            // A recycled convertView already has the right layout, because the list only passes
            // views of the same item view type.
            convertView = inflater.inflate(chapter.isGroup() ? R.layout.item_chapter_group : R.layout.item_chapter, parent, false);
        }
        ((TextView) convertView).setText(chapter.getName());
        return convertView;
    }
}
