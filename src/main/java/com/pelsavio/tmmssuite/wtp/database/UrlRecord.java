package com.pelsavio.tmmssuite.wtp.database;

/**
 * A stored URL rating as the URL cache reloads it.
 */
public interface UrlRecord {
    String getUrl();

    String getSource();

    int getIp();

    int getCategory();

    int getPort();

    int getPathDepth();

    long getTimestamp();

    long getTtl();
}
