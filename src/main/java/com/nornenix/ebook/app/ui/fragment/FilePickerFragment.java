package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.net.cache.AppConfig;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.utils.AppInfo;
import com.nornenix.ebook.app.widget.filepicker.ExtensionFileFilter;
import com.nornenix.ebook.app.widget.filepicker.FileListAdapter;
import com.nornenix.ebook.app.widget.filepicker.FileNameComparator;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.shizhefei.fragment.LazyFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class FilePickerFragment extends LazyFragment implements BaseQuickAdapter.OnItemClickListener {
    private FileListAdapter adapter;
    private ExtensionFileFilter fileFilter;
    private String currentPath;
    private LinkedHashMap<String, File> selectedFiles = new LinkedHashMap<>();
    private ImportFileActivity.SelectionListener selectionListener;

    private TextView pathText;
    private TextView backButton;
    private RecyclerView recyclerView;

    /**
     * Returns the entries of directory that pass filter, minus the app's own directory, sorted
     * with FileNameComparator. A missing or unreadable directory makes listFiles return null, and
     * that becomes an empty list rather than null.
     */
    public static List<File> listFiles(String directory, FileFilter filter) {
        File[] files = new File(directory).listFiles(filter);
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> fileList = Arrays.asList(files);
        List<File> lastFileList = new ArrayList<>();
        for (File file : fileList) {
            // the app's own directory is not listed
            if (!file.getName().equals(AppInfo.getAppDirName())) {
                lastFileList.add(file);
            }
        }
        Collections.sort(lastFileList, new FileNameComparator());
        return lastFileList;
    }

    /**
     * A null or empty path is still stored as currentPath but leaves the list and label unchanged.
     * Unlike goToParent, this does not clear the selection.
     */
    private void navigateTo(String directory) {
        currentPath = directory;
        if (!TextUtils.isEmpty(currentPath)) {
            showPath(currentPath);
            List<File> files = loadFiles(currentPath);
            adapter.setFiles(files);
            recyclerView.scrollToPosition(0);
        }
    }

    private List<File> loadFiles(String directory) {
        return listFiles(directory, fileFilter);
    }

    private void showPath(String currentPath) {
        pathText.setText(currentPath);
    }

    /**
     * Listing runs on AppExecutors.backgroundExecutor using currentPath as it is when the task runs. The
     * result is applied 200 ms later, and an empty result leaves the adapter's current contents in
     * place.
     */
    private void loadFilesInBackground() {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<File> files = loadFiles(currentPath);
                ((BaseActivity) getActivity()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null && files != null && files.size() > 0) {
                            adapter.setFiles(files);
                        }
                    }
                }, 200);
            }
        });
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToParent();
            }
        });
        adapter.setOnItemClickListener(this);
    }

    private boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Does nothing when the directory has no parent or its parent is "/", so the root itself is
     * never listed.
     */
    public void goToParent() {
        File dir = new File(currentPath);
        String parent = dir.getParent();
        if (parent == null || parent.equals("/")) {
            return;
        }
        currentPath = parent;
        adapter.setFiles(loadFiles(currentPath));
        recyclerView.scrollToPosition(0);
        showPath(currentPath);

        // Selection keys are absolute paths, so changing directory here drops every selection and
        // notifies the listener once.
        selectedFiles.clear();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.fragment_file_picker);
        initViews();
        initData();
    }

    public void setSelectionListener(ImportFileActivity.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Removes the entry without notifying selectionListener.
     */
    public void removeSelection(String path) {
        selectedFiles.remove(path);
    }

    public void initViews() {
        pathText = (TextView) findViewById(R.id.tv_path);
        backButton = (TextView) findViewById(R.id.tv_back);
        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
    }

    public void removeFromList(String path) {
        if (adapter != null) {
            adapter.removeFile(path);
        }
    }

    /**
     * When external storage is not mounted, nothing is set up and adapter and fileFilter stay
     * null; removeFromList and refreshAdapter check adapter for that reason. The start folder is
     * /sdcard/Download, or the AppConfig default path if that folder does not exist.
     */
    public void initData() {
        if (!isExternalStorageMounted()) {
            return;
        }
        currentPath = "/sdcard/Download";
        File file = new File(currentPath);
        if (!file.exists()) {
            currentPath = AppConfig.getInstance().getDefaultPath();
        }
        pathText.setText(currentPath);

        fileFilter = new ExtensionFileFilter(new String[]{"txt"});
        adapter = new FileListAdapter(fileFilter);
        recyclerView.setAdapter(adapter);

        loadFilesInBackground();
        // Must run after the adapter is created, because it registers the item click listener on
        // it.
        bindListeners();
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public int getSelectedCount() {
        return selectedFiles.size();
    }

    /**
     * Returns the live map, so callers' changes alter the selection. Iteration follows the order
     * files were first selected.
     */
    public LinkedHashMap<String, File> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            File file = (File) this.adapter.getItem(position);
            if (file == null) {
                return;
            } else if (file.isDirectory()) {
                navigateTo(file.getAbsolutePath());
            } else {
                // A click on a file toggles it in or out by absolute path, and the listener hears
                // about both cases.
                if (selectedFiles.containsKey(file.getAbsolutePath())) {
                    selectedFiles.remove(file.getAbsolutePath());
                } else {
                    selectedFiles.put(file.getAbsolutePath(), file);
                }
                if (selectionListener == null) {
                    return;
                }
                selectionListener.onSelectionChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
