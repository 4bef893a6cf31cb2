/*
 * Joins path segments into one path string with java.io.File, skipping empty later segments, so
 * ("a", "", "b") gives "a/b".
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util;

import android.text.TextUtils;

import java.io.File;

public class PathUtils {

    public static String joinPath(final String... paths) {
        if (paths == null)
            return null;

        // A null or empty first segment yields null; an empty array fails here, before the try
        // block.
        if (TextUtils.isEmpty(paths[0]))
            return null;

        File f;
        try {
            f = new File(paths[0]);

            for (int i = 1; i < paths.length; i++) {
                if (!TextUtils.isEmpty(paths[i]))
                    f = new File(f, paths[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return f.getPath();
    }
}
