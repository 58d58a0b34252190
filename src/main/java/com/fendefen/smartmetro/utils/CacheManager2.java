/*
 * Measures and empties the internal and external cache directories by walking them recursively.
 * getCacheSize sums file lengths into a readable size, and clearAllCache deletes everything inside
 * both directories while keeping the directories themselves.
 */
package com.fendefen.smartmetro.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of the app's cache directories (the cache store lives in one) for
 * SettingsActivity.
 */
public class CacheManager2 {

    public static String getCacheSize(Context context) {
        // getExternalCacheDir can be null when external storage is unavailable, and sizeOf counts
        // that as 0.
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides until the value is under 1024 or GB is reached. For example, 3221225472 bytes
        // gives 3145728 KB, then 3072 MB, then "3.00GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot on every device.
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long sizeOf(File file) {
        if (file == null) return 0;
        File[] children = file.listFiles();
        // A plain file lists as null, so its own length counts.
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            deleteContents(child);
            // Children are emptied first because File.delete fails on a directory that still has
            // entries.
            child.delete();
        }
    }
}
