package com.pelsavio.tmmssuite.scan.database.scandb.trust;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import com.pelsavio.tmmssuite.scan.database.RoomSql;

import java.util.Collections;
import java.util.List;

public final class ScanTrustDao_Impl implements ScanTrustDao {
    private final RoomDatabase __db;

    public ScanTrustDao_Impl(RoomDatabase db) {
        this.__db = db;
    }

    private static PrivacyApprovedEntity read(Cursor c) {
        return new PrivacyApprovedEntity(RoomSql.string(c, "_id"), RoomSql.string(c, "PackageName"),
                RoomSql.string(c, "MarsLeak"), RoomSql.integer(c, "VersionCode"), RoomSql.string(c, "VersionName"),
                RoomSql.string(c, "AppName"), RoomSql.string(c, "FileLocate"), RoomSql.integer(c, "MarsPrivacyRiskLevel"),
                RoomSql.string(c, "MarsNewAddLeak"), RoomSql.integer(c, "MarsNewAddPrivacyLevel"), RoomSql.integer(c, "Type"));
    }

    @Override
    public void insert(PrivacyApprovedEntity e) {
        RoomSql.execute(__db, "INSERT OR REPLACE INTO `privacy_approved_list` (`_id`,`PackageName`,`AppName`,`VersionCode`,`VersionName`,`FileLocate`,`MarsLeak`,`MarsPrivacyRiskLevel`,`MarsNewAddLeak`,`MarsNewAddPrivacyLevel`,`Type`) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                e.getId(), e.getPackageName(), e.getAppName(), e.getVersionCode(), e.getAppVersion(), e.getPath(),
                e.getSignHash(), e.getSize(), e.getSha1(), e.isSystemApp(), e.getType());
    }

    @Override
    public PrivacyApprovedEntity findByPath(String path) {
        return RoomSql.first(__db, ScanTrustDao_Impl::read, "SELECT * FROM privacy_approved_list WHERE FileLocate = ? LIMIT 1", path);
    }

    @Override
    public PrivacyApprovedEntity findByPkgName(String pkgName, int type) {
        return RoomSql.first(__db, ScanTrustDao_Impl::read,
                "SELECT * FROM privacy_approved_list WHERE PackageName = ? AND Type = ? LIMIT 1", pkgName, type);
    }

    @Override
    public PrivacyApprovedEntity findByPkgAndVersion(String pkgName, int versionCode, int type) {
        return RoomSql.first(__db, ScanTrustDao_Impl::read,
                "SELECT * FROM privacy_approved_list WHERE PackageName = ? AND VersionCode = ? AND Type = ? LIMIT 1",
                pkgName, versionCode, type);
    }

    @Override
    public void deleteByPkgName(String pkgName, int type) {
        RoomSql.execute(__db, "DELETE FROM privacy_approved_list WHERE PackageName = ? AND Type = ?", pkgName, type);
    }

    @Override
    public void deleteAll() {
        RoomSql.execute(__db, "DELETE FROM privacy_approved_list");
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
