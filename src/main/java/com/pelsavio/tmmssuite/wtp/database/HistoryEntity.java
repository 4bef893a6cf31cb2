package com.pelsavio.tmmssuite.wtp.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One blocked URL in the WtpHistory table: the block type (0 web reputation, 1 parental control,
 * 2 and 3 their blocked lists), the URL's category and its risk level.
 */
@Entity(tableName = "WtpHistory", indices = {@Index("PkgName")})
public class HistoryEntity {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    public String id;
    @ColumnInfo(name = "URL")
    public String url;
    @ColumnInfo(name = "PkgName")
    public String pkgName;
    @ColumnInfo(name = "Type")
    public int type;
    @ColumnInfo(name = "Category")
    public int category;
    @ColumnInfo(name = "Level")
    public int level;
    @ColumnInfo(name = "DateCreated")
    public long dateCreated;
    @ColumnInfo(name = "Purged")
    public int purged;

    HistoryEntity() {
        id = "";
    }

    public HistoryEntity(String url, String pkgName, int type, int category, int level) {
        this.dateCreated = System.currentTimeMillis();
        this.id = EntityIds.next();
        this.url = url;
        this.pkgName = pkgName == null ? "" : pkgName;
        this.type = type;
        this.category = category;
        this.level = level;
        this.purged = 0;
    }
}
