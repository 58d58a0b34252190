/*
 * Deletes leftover update packages from ApkInstaller's directory once a version check finds the
 * app current.
 */
package com.fendefen.smartmetro.util;

import android.content.Context;

import java.io.File;

/**
 * What follows a version check.
 */
public class VersionCheckHelper {

    /**
     * The installed version is current, so update APKs that ApkInstaller saved are spent: delete
     * them.
     */
    public static void onUpToDate(Context context) {
        File[] files = ApkInstaller.getApkDir(context).listFiles();
        // listFiles gives null when the directory is missing or cannot be listed, and then there
        // is nothing to delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only names ending in ".apk" go. Other files in the directory are kept.
            if (file.getName().endsWith(".apk")) {
                file.delete();
            }
        }
    }
}
