package com.pelsavio.tmmssuite.scanner.db;

import android.content.ContentValues;
import android.content.Context;

/** Writes repacked apps to the repack scan history ("entscanlog.db"). */
public class RepackDatabase {
    private static RepackDatabase instance;
    private final ScanDbProviderHelper helper;

    private RepackDatabase(Context context) {
        helper = new ScanDbProviderHelper(context.getApplicationContext());
    }

    public static synchronized RepackDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RepackDatabase(context);
        }
        return instance;
    }

    /** Returns the row id of the new history line, -1 on failure. */
    public synchronized long addRepack(String packageName, String appName, String filePath, long scanTime,
                                       String originalLabel, String originalPackageName, String originalSha1,
                                       String originalUrl, String originalWebsite, String type, String scanType) {
        ContentValues cv = new ContentValues();
        cv.put("PackageName", packageName);
        cv.put("AppName", appName);
        cv.put("fileLocate", filePath);
        cv.put("scanTime", String.valueOf(scanTime));
        cv.put("MarsOriginalAppLabel", originalLabel);
        cv.put("MarsOriginalAppPkgname", originalPackageName);
        cv.put("MarsOriginalAppSha1", originalSha1);
        cv.put("MarsOriginalAppUrl", originalUrl);
        cv.put("MarsOriginalAppWebsite", originalWebsite);
        cv.put("Type", type);
        cv.put("ScanType", scanType);
        return helper.getWritableDatabase().insert("repack_scan_history", null, cv);
    }
}
