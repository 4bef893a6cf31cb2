package com.pelsavio.tmmssuite.common.utils;

import android.content.Context;

import com.pelsavio.android.base.util.FileUtil;

public class PathUtils {
    /** The app's data folder, ending with a slash so that names can be appended. */
    public static String getBasePath(Context context) {
        return FileUtil.getDataDir(context);
    }
}
