/*
 * Lets the user pick local files and adds them as shelf books. The picker fragment reports each
 * selection change to selectionListener, which keeps the add button's count and enabled state in
 * step. The button runs importSelected, which hands every selected file to ChapterLoader, clears
 * it from the picker and closes with RESULT_OK.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.reader.ChapterLoader;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.FilePickerFragment;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports local TXT files: the picker lists the download folder, and the chosen files become
 * shelf books through ChapterLoader. The reader splits a book into chapters when it opens it.
 */
public class ImportFileActivity extends BaseActivity {
    /** Told whenever the picker's selection changes. */
    public interface SelectionListener {
        void onSelectionChanged();
    }

    private FilePickerFragment pickerFragment;
    private Button addButton;

    /**
     * Reads the count from the picker each time, so it must only run once pickerFragment is
     * assigned. With three files picked the button shows 3 and is enabled; with none it is
     * disabled.
     */
    private final SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void onSelectionChanged() {
            int count = pickerFragment.getSelectedCount();
            addButton.setText(getString(R.string.import_file_add_txt, String.valueOf(count)));
            addButton.setEnabled(count > 0);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_file);
        initTopBarOnlyTitle(R.id.import_file_actionbar, R.string.import_file_title_txt);
        addButton = (Button) findViewById(R.id.import_file_add_bt);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importSelected();
            }
        });
        pickerFragment = new FilePickerFragment();
        pickerFragment.setSelectionListener(selectionListener);
        getSupportFragmentManager().beginTransaction().replace(R.id.import_file_container, pickerFragment).commit();
        // Called once by hand, so the button starts with a count of 0 and disabled before any
        // selection is made.
        selectionListener.onSelectionChanged();
    }

    private void importSelected() {
        // The selected files are copied into a list first, so removeSelection can change the
        // picker's selection, by absolute path, while the loop walks the copy; the copy's size is
        // also the count in the toast.
        List<File> files = new ArrayList<>(pickerFragment.getSelectedFiles().values());
        for (File file : files) {
            ChapterLoader.getInstance().createLocalBook(file);
            pickerFragment.removeSelection(file.getAbsolutePath());
        }
        ToastUtils.show(getString(R.string.import_file_done_txt, String.valueOf(files.size())));
        setResult(RESULT_OK);
        finish();
    }
}
