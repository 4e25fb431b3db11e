package com.nornenix.ebook.app.utils;

import java.util.Locale;

public class FileSizeUtils {
    /** A size in bytes as B, KB, MB or GB with two decimals above bytes. */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /** How many percent current is of total, 0 when total is unknown. */
    public static int getPercent(long current, long total) {
        if (total <= 0) {
            return 0;
        }
        return (int) (current * 100 / total);
    }
}
