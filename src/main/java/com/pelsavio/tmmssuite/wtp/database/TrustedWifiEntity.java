package com.pelsavio.tmmssuite.wtp.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A Wi-Fi network the user trusts, in the TrustedWifi table.
 */
@Entity(tableName = "TrustedWifi", indices = {@Index("Bssid")})
public class TrustedWifiEntity {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    public String id = "";
    @ColumnInfo(name = "Bssid")
    public String bssid;
    @ColumnInfo(name = "Name")
    public String name;
    @ColumnInfo(name = "DateCreated")
    public long dateCreated;
}
