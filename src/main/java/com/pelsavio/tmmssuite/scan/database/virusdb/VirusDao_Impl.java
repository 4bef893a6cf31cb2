package com.pelsavio.tmmssuite.scan.database.virusdb;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import com.pelsavio.tmmssuite.scan.database.RoomSql;

import java.util.Collections;
import java.util.List;

public final class VirusDao_Impl implements VirusDao {
    private final RoomDatabase __db;

    public VirusDao_Impl(RoomDatabase db) {
        this.__db = db;
    }

    private static MalwareRecord read(Cursor c) {
        return new MalwareRecord(RoomSql.string(c, "_id"), RoomSql.string(c, "malwareInfo"),
                RoomSql.string(c, "malwarePackageName"), RoomSql.integer(c, "scanResultType"),
                RoomSql.string(c, "scanResultDetail"));
    }

    @Override
    public List<MalwareRecord> getAll() {
        return RoomSql.list(__db, VirusDao_Impl::read, "SELECT * FROM detected");
    }

    @Override
    public int getCount() {
        return RoomSql.count(__db, "SELECT COUNT(*) FROM detected");
    }

    @Override
    public void insert(MalwareRecord r) {
        RoomSql.execute(__db, "INSERT OR REPLACE INTO `detected` (`_id`,`malwareInfo`,`malwarePackageName`,`scanResultType`,`scanResultDetail`) VALUES (?,?,?,?,?)",
                r.getId(), r.getMalwareInfo(), r.getPkgName(), r.getScanResultType(), r.getScanResultDetail());
    }

    @Override
    public MalwareRecord findByPkgName(String pkgName) {
        return RoomSql.first(__db, VirusDao_Impl::read, "SELECT * FROM detected WHERE malwarePackageName = ? LIMIT 1", pkgName);
    }

    @Override
    public void deleteAll() {
        RoomSql.execute(__db, "DELETE FROM detected");
    }

    @Override
    public void deleteById(String id) {
        RoomSql.execute(__db, "DELETE FROM detected WHERE _id = ?", id);
    }

    @Override
    public void deleteByPkgName(String pkgName) {
        RoomSql.execute(__db, "DELETE FROM detected WHERE malwarePackageName = ?", pkgName);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
