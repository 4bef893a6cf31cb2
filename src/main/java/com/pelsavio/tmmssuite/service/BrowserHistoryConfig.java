package com.pelsavio.tmmssuite.service;

import android.net.Uri;

/**
 * Columns and address of the stock browser's history and bookmark table.
 */
public class BrowserHistoryConfig {
    public static final Uri defaultHistoryUri = Uri.parse("content://browser/bookmarks");

    /** _id, url, visits, date, bookmark, title: the url is column 1, the date column 3. */
    public static final String[] PROJECTION = {"_id", "url", "visits", "date", "bookmark", "title"};

    /** The same columns, read for bookmarks: id 0, url 1, title 5. */
    public static final String[] bookmarkProjection = PROJECTION;
}
