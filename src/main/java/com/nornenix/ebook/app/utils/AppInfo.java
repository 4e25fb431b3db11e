package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.nornenix.ebook.app.app.AppContext;

import java.io.File;

/** Facts about this app and the apps beside it: version, channel (manifest meta-data), installed packages. */
public class AppInfo {
    /** The folder of the app's own files on the storage. */
    private static final String APP_DIR_NAME = "ebook";

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPackageName() {
        return AppContext.getContext().getPackageName();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static String metaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            if (data != null && data.get(name) != null) {
                return String.valueOf(data.get(name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The distribution channel, from the manifest meta-data CHANNEL. */
    public static String getChannel(Context context) {
        return metaData(context, "CHANNEL");
    }

    public static String getChannelId(Context context) {
        return metaData(context, "CHANNEL_ID");
    }

    public static String getCompanyCode() {
        return metaData(AppContext.getContext(), "COMPANY_CODE");
    }

    /** The name of the store that installed the app, or "" when it was installed by hand. */
    public static String getMarketName(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer != null ? installer : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppDirName() {
        return APP_DIR_NAME;
    }

    public static boolean isAppInstalled(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Hands a downloaded APK to the system installer. */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
