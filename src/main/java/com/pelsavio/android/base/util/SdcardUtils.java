package com.pelsavio.android.base.util;

import android.os.Environment;

import java.io.File;

public class SdcardUtils {
    /** Deletes every file and folder on the external storage (a wipe); the root itself stays. */
    public static void deleteAll() {
        File root = Environment.getExternalStorageDirectory();
        File[] children = root == null ? null : root.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            AppLogger.warn("SdcardUtils", "cannot delete " + file);
        }
    }
}
