package com.pelsavio.tmmssuite.wtp.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One entry of an approved or blocked URL list in the WtpBWList table. Type is the list: 0 web
 * reputation approved, 1 parental control approved, 2 web reputation blocked, 3 parental control
 * blocked, 10 and 12 the server's approved and blocked lists.
 */
@Entity(tableName = "WtpBWList", indices = {@Index("URL")})
public class BwListEntity {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    public String id;
    @ColumnInfo(name = "URL")
    public String url;
    @ColumnInfo(name = "Name")
    public String name;
    @ColumnInfo(name = "Type")
    public int type;

    BwListEntity() {
        id = "";
    }

    public BwListEntity(String url, String name, int type) {
        this.id = EntityIds.next();
        this.url = url;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
