package com.pelsavio.tmmssuite.wtp.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One rated URL in the WtpCache table, keyed by its URL. The wildcard level is the number of path
 * segments the rating covers, and the rating stays valid for TTL milliseconds after DateCreated.
 */
@Entity(tableName = "WtpCache")
public class CacheEntity implements UrlRecord {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    public String id;
    @ColumnInfo(name = "URL")
    public String url;
    @ColumnInfo(name = "Type")
    public int type;
    @ColumnInfo(name = "Category")
    public int category;
    @ColumnInfo(name = "Level")
    public int level;
    @ColumnInfo(name = "Score")
    public int score;
    @ColumnInfo(name = "WildcardLevel")
    public int wildcardLevel;
    @ColumnInfo(name = "TTL")
    public long ttl;
    @ColumnInfo(name = "DateCreated")
    public long dateCreated;

    CacheEntity() {
        id = "";
    }

    public CacheEntity(String url, int type, int category, int level, int score, int wildcardLevel, long ttl) {
        this.id = url == null ? "" : url;
        this.url = url;
        this.type = type;
        this.category = category;
        this.level = level;
        this.score = score;
        this.wildcardLevel = wildcardLevel;
        this.ttl = ttl;
        this.dateCreated = System.currentTimeMillis();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getSource() {
        return "cache";
    }

    @Override
    public int getIp() {
        return 0;
    }

    @Override
    public int getCategory() {
        return category;
    }

    @Override
    public int getPort() {
        return url != null && url.startsWith("https://") ? 443 : 80;
    }

    @Override
    public int getPathDepth() {
        return wildcardLevel;
    }

    @Override
    public long getTimestamp() {
        return dateCreated;
    }

    @Override
    public long getTtl() {
        return ttl;
    }
}
