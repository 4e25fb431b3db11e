package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.os.Environment;

import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads an APK that an ad offers into the app's download folder and hands it to the installer. */
public class ApkDownloader {
    private static ApkDownloader instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    public static synchronized ApkDownloader getInstance() {
        if (instance == null) {
            instance = new ApkDownloader();
        }
        return instance;
    }

    public void download(final Activity activity, final String url, final String title) {
        if (url == null || url.length() == 0) {
            return;
        }
        ToastUtils.show(title);
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final File file = fetch(activity, url);
                if (file != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppInfo.installApk(activity, file);
                        }
                    });
                }
            }
        });
    }

    private File fetch(Activity activity, String url) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        File file = new File(dir, Math.abs(url.hashCode()) + ".apk");
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                return file;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
    }
}
