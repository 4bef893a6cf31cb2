package com.pelsavio.android.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

/** The names some callers use for {@link ApkZipUtils}. */
public class ZipUtils {
    public static ZipFile openApk() {
        return ApkZipUtils.getApkZipFile();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        ApkZipUtils.copyStream(in, out);
    }
}
