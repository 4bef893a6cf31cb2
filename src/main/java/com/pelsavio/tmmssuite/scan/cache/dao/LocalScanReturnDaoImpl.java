package com.pelsavio.tmmssuite.scan.cache.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import com.pelsavio.tmmssuite.scan.cache.entity.ScanCacheEntry;
import com.pelsavio.tmmssuite.scan.database.RoomSql;

import java.util.Collections;
import java.util.List;

public final class LocalScanReturnDaoImpl implements LocalScanReturnDao {
    private final RoomDatabase __db;

    public LocalScanReturnDaoImpl(RoomDatabase db) {
        this.__db = db;
    }

    private static ScanCacheEntry read(Cursor c) {
        return new ScanCacheEntry(RoomSql.string(c, "package_name"), RoomSql.integer(c, "version_code"),
                RoomSql.number(c, "file_size"), RoomSql.number(c, "last_modified"), RoomSql.integer(c, "is_malware"),
                RoomSql.string(c, "malware_name"), RoomSql.string(c, "pattern_version_code"),
                RoomSql.number(c, "scanned_time"));
    }

    @Override
    public void insert(ScanCacheEntry e) {
        RoomSql.execute(__db, "INSERT OR REPLACE INTO `local_scan_returns` (`package_name`,`version_code`,`file_size`,`last_modified`,`is_malware`,`malware_name`,`pattern_version_code`,`scanned_time`) VALUES (?,?,?,?,?,?,?,?)",
                e.getPackageName(), e.getVersionCode(), e.getFileSize(), e.getLastModified(), e.getFlag(),
                e.getPath(), e.getPatternVersion(), e.getScannedTime());
    }

    @Override
    public List<ScanCacheEntry> findEntries(String path, long size, long modified) {
        return RoomSql.list(__db, LocalScanReturnDaoImpl::read,
                "SELECT * FROM local_scan_returns WHERE package_name = ? AND version_code = 0 AND file_size = ? AND last_modified = ?",
                path, size, modified);
    }

    @Override
    public List<ScanCacheEntry> findEntries(String pkgName, int versionCode, long size, long modified) {
        return RoomSql.list(__db, LocalScanReturnDaoImpl::read,
                "SELECT * FROM local_scan_returns WHERE package_name = ? AND version_code = ? AND file_size = ? AND last_modified = ?",
                pkgName, versionCode, size, modified);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
