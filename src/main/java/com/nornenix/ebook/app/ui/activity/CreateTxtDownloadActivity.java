package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.KeyboardUtils;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.stub.StubApp;

import java.net.URLDecoder;

public class CreateTxtDownloadActivity extends BaseActivity {
    private AppCompatEditText titleEditText;
    private AppCompatEditText urlEditText;

    static {
        // Registers the natively implemented methods of this class
        StubApp.interface11(3415);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_download_txt);
        initViews();
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onEventCallback(EventMessage message) {
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_create_download_txt_actionbar, R.string.create_txt_download_task_txt);
        this.titleEditText = (AppCompatEditText) findViewById(R.id.create_download_title_txt);
        this.urlEditText = (AppCompatEditText) findViewById(R.id.create_download_url_txt);
        findViewById(R.id.create_download_file_bt).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                CreateTxtDownloadActivity.this.submitDownload();
            }
        });
    }

    private void submitDownload() {
        // Stays 0 when the decoded URL has no '.', so the substring below then runs from the last
        // '/' to index 0 and throws, falling back to the empty title.
        int end = 0;
        String title = this.titleEditText.getText().toString().trim();
        String url = this.urlEditText.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            ToastUtils.show(R.string.create_txt_download_txt_notnull_txt);
        } else {
            // Turns %xx escapes into characters and '+' into spaces, so the scheme and extension
            // checks below see the readable link. A '%' that starts no escape keeps the link as given.
            String decodedUrl = url;
            try {
                decodedUrl = URLDecoder.decode(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only an all-lowercase or all-uppercase "http" prefix passes; a prefix such as "Http"
            // is rejected.
            if (!decodedUrl.startsWith("http") && !decodedUrl.startsWith("HTTP")) {
                ToastUtils.show(R.string.create_txt_download_txt_url_error_txt);
                return;
            }
            // Links that are neither txt nor zip files are opened in the browser page
            if (!ResourceUtils.isTxtFile(decodedUrl) && !ResourceUtils.isZipFile(decodedUrl)) {
                WebSiteActivity.start(this, "", decodedUrl);
                return;
            }
            String name = title;
            if (TextUtils.isEmpty(title)) {
                // Without a title, take the file name between the last '/' and the last '.'
                try {
                    int start;
                    if (decodedUrl.contains("/")) {
                        start = decodedUrl.lastIndexOf("/") + 1;
                    } else {
                        start = 0;
                    }
                    if (decodedUrl.contains(".")) {
                        end = decodedUrl.lastIndexOf(".");
                    }
                    name = decodedUrl.substring(start, end);
                } catch (Exception e) {
                    e.printStackTrace();
                    name = title;
                }
            }
            String decodedName = name;
            if (!TextUtils.isEmpty(name)) {
                try {
                    // The name is decoded a second time, so any percent escapes left after the
                    // first pass are turned into characters too; a bare '%' keeps the name.
                    decodedName = URLDecoder.decode(name, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    decodedName = name;
                }
            }
            // Make sure the file name carries the extension matching the link
            String fileName;
            if (ResourceUtils.isTxtFile(decodedUrl)) {
                fileName = decodedName;
                // Adds ".txt" only when the name doesn't already end that way. An empty name
                // becomes just ".txt".
                if (!ResourceUtils.isTxtFile(decodedName)) {
                    fileName = decodedName + ".txt";
                }
            } else {
                fileName = decodedName;
                if (!ResourceUtils.isZipFile(decodedName)) {
                    fileName = decodedName + ".zip";
                }
            }
            // The link is downloaded as given. If the task is not added, the screen stays open
            // with no message.
            if (AppService.addTask(new TaskInfo(fileName, url))) {
                setResult(RESULT_OK);
                KeyboardUtils.hideKeyboard(this);
                finish();
                return;
            }
        }
    }
}
