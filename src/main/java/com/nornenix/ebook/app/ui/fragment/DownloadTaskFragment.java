/*
 * Lists the download tasks stored with LitePal and lets the user start, stop or delete them.
 * refresh queries the table for this tab's type and feeds the adapter. The row binder asks
 * AppService whether each task is running, so labels follow the live state at each bind. The
 * selection is a set of task URLs, not row positions, so it survives a refresh that reorders or
 * shrinks the list; edit mode, selectAll and deleteSelected all work on that set. The host drives
 * edit mode and deletion and learns of selection changes through the DataCallback.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.callback.DataCallback;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One tab of the TXT download list: type "1" every task, "2" the unfinished ones, "3" the
 * finished ones. A row's button starts or stops its download; in edit mode a tap selects the row
 * and the listener hears "onItemClick".
 */
public class DownloadTaskFragment extends Fragment {

    /**
     * Any value other than "2" or "3" falls through to listing every task.
     */
    private String type;
    private DataCallback dataListener;
    private boolean editMode;
    /**
     * URLs of the selected tasks; the URL identifies a task here, so tasks that share a URL are
     * selected together.
     */
    private final Set<String> selectedUrls = new HashSet<String>();
    private TaskAdapter adapter;
    private TextView emptyView;

    public static DownloadTaskFragment newInstance(String type) {
        DownloadTaskFragment fragment = new DownloadTaskFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDataListener(DataCallback dataListener) {
        this.dataListener = dataListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A missing argument bundle and a missing key both fall back to "1".
        type = getArguments() != null ? getArguments().getString("type", "1") : "1";
        View view = inflater.inflate(R.layout.fragment_download_task, container, false);
        emptyView = (TextView) view.findViewById(R.id.download_task_empty_txt);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.download_task_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TaskAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter a, View v, int position) {
                TaskInfo task = adapter.getItem(position);
                if (editMode && task != null) {
                    // Set.remove returns false when the URL was absent, so one call either
                    // unselects a selected row or leads to selecting an unselected one.
                    if (!selectedUrls.remove(task.getUrl())) {
                        selectedUrls.add(task.getUrl());
                    }
                    // Only this row is rebound, which redraws its checkbox from selectedUrls.
                    adapter.notifyItemChanged(position);
                    if (dataListener != null) {
                        dataListener.onData("onItemClick");
                    }
                }
            }
        });
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter a, View v, int position) {
                TaskInfo task = adapter.getItem(position);
                // In edit mode convert hides the button; this guard also ignores any click that
                // still arrives then.
                if (task == null || editMode) {
                    return;
                }
                // This handler does not rebind the row; its label reflects the new task state only
                // at the row's next bind.
                if (AppService.isTaskRunning(task)) {
                    AppService.stopTask(task);
                } else {
                    AppService.startTask(task);
                }
            }
        });
        refresh();
        return view;
    }

    /** Reads this tab's tasks again; selections of tasks that are gone are dropped. */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        List<TaskInfo> tasks;
        if ("2".equals(type)) {
            // Tabs "2" and "3" split the rows on whether the finish column equals "1".
            tasks = LitePal.where("finish != ?", "1").find(TaskInfo.class);
        } else if ("3".equals(type)) {
            tasks = LitePal.where("finish = ?", "1").find(TaskInfo.class);
        } else {
            tasks = LitePal.findAll(TaskInfo.class);
        }
        Set<String> urls = new HashSet<String>();
        for (TaskInfo task : tasks) {
            urls.add(task.getUrl());
        }
        // Dropping URLs that are no longer listed keeps the count and deletion to tasks still
        // shown. For example, with three selected on tab "2" and one of them finished meanwhile,
        // getSelectedCount becomes two.
        selectedUrls.retainAll(urls);
        // The adapter gets its own copy of the query result.
        adapter.setNewData(new ArrayList<TaskInfo>(tasks));
        emptyView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Entering or leaving edit mode always starts with nothing selected. Every row is rebound
        // so it shows or hides its checkbox and button.
        selectedUrls.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void selectAll() {
        if (adapter == null) {
            return;
        }
        // Every listed URL is added, and the listener gets the same "onItemClick" notice as a
        // single tap, once for the whole batch.
        for (TaskInfo task : adapter.getData()) {
            selectedUrls.add(task.getUrl());
        }
        adapter.notifyDataSetChanged();
        if (dataListener != null) {
            dataListener.onData("onItemClick");
        }
    }

    public int getSelectedCount() {
        return selectedUrls.size();
    }

    /** Removes the selected tasks and their files; false, with a hint, when none is selected. */
    public boolean deleteSelected() {
        if (selectedUrls.isEmpty() || adapter == null) {
            ToastUtils.show(R.string.txt_download_task_select_none_txt);
            return false;
        }
        // The loop walks a copy of the adapter's list, so the list it iterates cannot change under
        // it during removals.
        for (TaskInfo task : new ArrayList<TaskInfo>(adapter.getData())) {
            if (selectedUrls.contains(task.getUrl())) {
                AppService.removeTask(task);
            }
        }
        selectedUrls.clear();
        // refresh re-reads the table, so removed tasks leave the list and the empty text shows if
        // none remain.
        refresh();
        return true;
    }

    private class TaskAdapter extends BaseQuickAdapter<TaskInfo, BaseViewHolder> {
        TaskAdapter() {
            super(R.layout.item_download_task);
        }

        @Override
        protected void convert(BaseViewHolder helper, TaskInfo item) {
            // Finished takes precedence over running: a finished task reads as finished and has no
            // button even if AppService still reports it running.
            boolean finished = item.isFinishTask(item.getFinish());
            boolean running = AppService.isTaskRunning(item);
            int state = finished ? R.string.txt_download_task_finish_txt
                    : running ? R.string.txt_download_task_downloading_txt : R.string.txt_download_task_stopped_txt;
            helper.setText(R.id.item_download_task_name_txt, item.getName())
                    .setText(R.id.item_download_task_state_txt, getString(state))
                    .setText(R.id.item_download_task_action_bt, getString(running ? R.string.txt_download_task_stop_txt : R.string.txt_download_task_start_txt))
                    .addOnClickListener(R.id.item_download_task_action_bt);
            // The button is hidden for finished tasks and in edit mode, so a child click normally
            // comes only from an unfinished task outside edit mode.
            helper.getView(R.id.item_download_task_action_bt).setVisibility(finished || editMode ? View.GONE : View.VISIBLE);
            CheckBox check = helper.getView(R.id.item_download_task_check);
            check.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The tick is recomputed from selectedUrls on every bind, so a recycled row never
            // carries another task's tick.
            check.setChecked(selectedUrls.contains(item.getUrl()));
        }
    }
}
