// Stand-in for OkGo 3.0.4's com.lzy.okgo.model.Progress: the state of one download, kept by DownloadManager.
package com.lzy.okgo.model;

import java.io.Serializable;

public class Progress implements Serializable {
    public static final int NONE = 0;
    public static final int WAITING = 1;
    public static final int LOADING = 2;
    public static final int PAUSE = 3;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public String tag;
    public String url;
    public String filePath;
    public long totalSize = -1;
    public long currentSize;
    public int status = NONE;
    public transient Throwable exception;
}
