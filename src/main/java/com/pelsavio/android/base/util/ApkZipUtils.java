package com.pelsavio.android.base.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads files packed in the app's own APK, such as assets that must be copied out. */
public class ApkZipUtils {
    /** The app's APK opened as a zip, or null when it cannot be opened. */
    public static ZipFile getApkZipFile() {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return null;
        }
        try {
            return new ZipFile(context.getApplicationInfo().sourceDir);
        } catch (IOException e) {
            AppLogger.error("ApkZipUtils", "cannot open apk: " + e);
            return null;
        }
    }

    /** The stream of the named entry, or null when the APK has no such entry. */
    public static InputStream getInputStream(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : zip.getInputStream(entry);
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }
}
