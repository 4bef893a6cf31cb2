/*
 * Reports whether the zip archive at the given path holds an entry directly under "assets/" whose
 * remaining name equals assetName. A null path, a failed open or a read error all yield false, and
 * errors are printed.
 */
package com.pelsavio.tmmssuite.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkAssetChecker {
	public boolean hasApkAsset(String fileNameWithPath, String assetName) {
        boolean exists = false;
        ZipFile zip = null;
        if (fileNameWithPath != null) {
            try {
                zip = new ZipFile(fileNameWithPath);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().getName();
                    // The part after the prefix must match whole, so the entry
                    // "assets/fonts/a.ttf" matches assetName "fonts/a.ttf" but not "a.ttf".
                    if (entry.startsWith("assets/") && entry.substring("assets/".length()).equals(assetName)) {
                        exists = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return exists;
    }
}
