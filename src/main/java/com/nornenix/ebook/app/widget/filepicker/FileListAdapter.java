/*
 * Feeds File rows to a BaseQuickAdapter list. setFiles swaps in a new list, removeFile drops one
 * row, and convert fills each row as it is bound. A folder's count uses the same
 * ExtensionFileFilter the picker filters with, so it counts only the entries that filter lets
 * through.
 */
package com.nornenix.ebook.app.widget.filepicker;

import android.text.format.Formatter;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the file picker: a folder shows how many entries pass the filter, a file its
 * size.
 */
public class FileListAdapter extends BaseQuickAdapter<File, BaseViewHolder> {
    private final ExtensionFileFilter filter;

    public FileListAdapter(ExtensionFileFilter filter) {
        super(R.layout.item_file_picker, new ArrayList<File>());
        this.filter = filter;
    }

    @Override
    protected void convert(BaseViewHolder helper, File item) {
        helper.setText(R.id.item_file_name_txt, item.getName());
        if (item.isDirectory()) {
            // listFiles returns null when the folder cannot be read, and that is shown as a count
            // of 0.
            File[] children = item.listFiles(filter);
            int count = children == null ? 0 : children.length;
            helper.setText(R.id.item_file_info_txt, helper.itemView.getContext().getString(R.string.file_item_count_txt, String.valueOf(count)));
            ((ImageView) helper.getView(R.id.item_file_icon)).setImageResource(R.drawable.shape_folder_icon);
        } else {
            // Formatter.formatFileSize turns the byte length into a readable size for the device's
            // locale.
            helper.setText(R.id.item_file_info_txt, Formatter.formatFileSize(helper.itemView.getContext(), item.length()));
            ((ImageView) helper.getView(R.id.item_file_icon)).setImageResource(R.drawable.shape_file_icon);
        }
    }

    public void setFiles(List<File> files) {
        setNewData(files);
    }

    /** Drops the row of the file at path, if it is listed. */
    public void removeFile(String path) {
        // getData is the adapter's own list, so removing from it changes the rows; only the first
        // match is removed, then every row is redrawn.
        List<File> files = getData();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getAbsolutePath().equals(path)) {
                files.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }
}
