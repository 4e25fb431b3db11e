/*
 * Shows cached books with their download progress and lets the screen update one row in place.
 * convert binds the name, the progress and the state button text, and registers the button as a
 * child click. refreshTxt finds the row by collect id and copies the new numbers into the
 * adapter's own item. It then rebinds only the progress part on the visible holder, and falls back
 * to notifyItemChanged when the row has no holder on screen.
 */
package com.nornenix.ebook.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.util.List;

/**
 * Rows of the book cache manager: the book's name, its chapters stored out of those to fetch, and
 * a button that shows the state and pauses or resumes the download.
 */
public class DownloadManagerAdapter extends BaseQuickAdapter<CollectBook, BaseViewHolder> {

    private final RecyclerView recyclerView;

    public DownloadManagerAdapter(RecyclerView recyclerView) {
        super(R.layout.item_download_manager);
        this.recyclerView = recyclerView;
    }

    @Override
    protected void convert(BaseViewHolder helper, CollectBook item) {
        helper.setText(R.id.item_download_manager_name_txt, item.getName());
        bindProgress(helper, item);
        helper.addOnClickListener(R.id.item_download_manager_state_bt);
    }

    private void bindProgress(BaseViewHolder helper, CollectBook item) {
        helper.setText(R.id.item_download_manager_progress_txt,
                ResourceUtils.getFormattedString(R.string.download_manager_progress_txt, item.getProgress(), item.getMax()));
        ProgressBar bar = helper.getView(R.id.item_download_manager_progressbar);
        // Keeps the bar's max at 1 or more. A book with max 0 and progress 0 then shows as 0 of 1,
        // an empty bar.
        bar.setMax(Math.max(item.getMax(), 1));
        bar.setProgress(item.getProgress());
        helper.setText(R.id.item_download_manager_state_bt, ResourceUtils.getString(stateText(item.getState())));
    }

    /**
     * Maps a download state to its label: 0 downloading, 3 waiting, 2 done, -1 failed. Any other
     * value, 1 included, shows as paused.
     */
    static int stateText(int state) {
        switch (state) {
            case 0:
                return R.string.download_state_downloading_txt;
            case 3:
                return R.string.download_state_waiting_txt;
            case 2:
                return R.string.download_state_done_txt;
            case -1:
                return R.string.download_state_failed_txt;
            default:
                return R.string.download_state_paused_txt;
        }
    }

    /** Copies a live entry's state and progress into its row and redraws that row's texts. */
    public void refreshTxt(CollectBook down) {
        List<CollectBook> data = getData();
        for (int i = 0; i < data.size(); i++) {
            CollectBook item = data.get(i);
            // Entries with a null collect id never match. Only the first match is updated, then
            // the method returns.
            if (item.getCollectId() != null && item.getCollectId().equals(down.getCollectId())) {
                item.setState(down.getState());
                item.setMax(down.getMax());
                item.setProgress(down.getProgress());
                // Data index i is shifted by the header count. With one header, data index 2 is
                // adapter position 3.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i + getHeaderLayoutCount());
                if (holder instanceof BaseViewHolder) {
                    // Rebinds only the texts and the bar on the existing holder, leaving the row's
                    // other views as they are.
                    bindProgress((BaseViewHolder) holder, item);
                } else {
                    notifyItemChanged(i + getHeaderLayoutCount());
                }
                return;
            }
        }
    }
}
