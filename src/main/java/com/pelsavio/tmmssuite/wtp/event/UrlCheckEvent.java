package com.pelsavio.tmmssuite.wtp.event;

import com.pelsavio.tmmssuite.wtp.urlcheck.HistoryItem;

/**
 * A checked URL, the app it was opened in and the check's outcome; notify tells whether the user
 * is to be told about it.
 */
public class UrlCheckEvent {
    private final String packageName;
    private final String url;
    private final HistoryItem blockInfo;
    private final boolean notify;

    public UrlCheckEvent(String packageName, String url, HistoryItem blockInfo, boolean notify) {
        this.packageName = packageName;
        this.url = url;
        this.blockInfo = blockInfo;
        this.notify = notify;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    public HistoryItem getBlockInfo() {
        return blockInfo;
    }

    @Override
    public String toString() {
        return "UrlCheckEvent[" + packageName + ", " + url + ", " + blockInfo + ", notify=" + notify + "]";
    }
}
