package com.pelsavio.tmmssuite.scan.database.scandb.history;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import com.pelsavio.tmmssuite.scan.database.RoomSql;

import java.util.Collections;
import java.util.List;

public final class ScanHistoryDao_Impl implements ScanHistoryDao {
    private final RoomDatabase __db;

    public ScanHistoryDao_Impl(RoomDatabase db) {
        this.__db = db;
    }

    private static ScanHistoryEntity read(Cursor c) {
        return new ScanHistoryEntity(RoomSql.string(c, "_id"), RoomSql.string(c, "PackageName"),
                RoomSql.string(c, "AppName"), RoomSql.string(c, "FileLocate"), RoomSql.number(c, "ScanTime"),
                RoomSql.integer(c, "AppType"), RoomSql.integer(c, "ScanType"), RoomSql.string(c, "MarsLeak"),
                RoomSql.integer(c, "MarsPrivacyRiskLevel"), RoomSql.string(c, "VirusName"),
                RoomSql.string(c, "MarsNewAddLeak"), RoomSql.integer(c, "MarsNewAddPrivacyLevel"),
                RoomSql.integer(c, "Purged"));
    }

    @Override
    public void insert(ScanHistoryEntity e) {
        RoomSql.execute(__db, "INSERT OR REPLACE INTO `scan_history` (`_id`,`PackageName`,`AppName`,`FileLocate`,`ScanTime`,`AppType`,`ScanType`,`MarsLeak`,`MarsPrivacyRiskLevel`,`VirusName`,`MarsNewAddLeak`,`MarsNewAddPrivacyLevel`,`Purged`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                e.getId(), e.getPackageName(), e.getAppName(), e.getFileLocate(), e.getScanTime(), e.getAppType(),
                e.getScanType(), e.getMarsLeak(), e.getPrivacyLevel(), e.getVirusName(), e.getNewAddLeak(),
                e.getNewAddPrivacyLevel(), e.getPurged());
    }

    @Override
    public ScanHistoryEntity getById(String id) {
        return RoomSql.first(__db, ScanHistoryDao_Impl::read, "SELECT * FROM scan_history WHERE _id = ?", id);
    }

    @Override
    public List<ScanHistoryEntity> getAll() {
        return RoomSql.list(__db, ScanHistoryDao_Impl::read, "SELECT * FROM scan_history ORDER BY ScanTime DESC");
    }

    @Override
    public List<ScanHistoryEntity> getRecent(int limit, int skippedScanType, int purged, long since) {
        return RoomSql.list(__db, ScanHistoryDao_Impl::read,
                "SELECT * FROM scan_history WHERE ScanType != ? AND Purged = ? AND ScanTime >= ? ORDER BY ScanTime DESC LIMIT ?",
                skippedScanType, purged, since, limit);
    }

    @Override
    public void deleteById(String id) {
        RoomSql.execute(__db, "DELETE FROM scan_history WHERE _id = ?", id);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
