package com.pelsavio.tmmssuite.scan.database.scandb.trust;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import com.pelsavio.tmmssuite.scan.database.RoomSql;

import java.util.Collections;
import java.util.List;

public final class MdmTrustDao_Impl implements MdmTrustDao {
    private final RoomDatabase __db;

    public MdmTrustDao_Impl(RoomDatabase db) {
        this.__db = db;
    }

    private static MdmApprovedEntity read(Cursor c) {
        return new MdmApprovedEntity(RoomSql.string(c, "_id"), RoomSql.string(c, "PackageName"),
                RoomSql.string(c, "CertHash"), RoomSql.integer(c, "VersionCode"));
    }

    @Override
    public MdmApprovedEntity findApproved(String pkgName, String certHash, int versionCode) {
        return RoomSql.first(__db, MdmTrustDao_Impl::read,
                "SELECT * FROM mdm_approved_list WHERE PackageName = ? AND CertHash = ? AND VersionCode = ? LIMIT 1",
                pkgName, certHash, versionCode);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
