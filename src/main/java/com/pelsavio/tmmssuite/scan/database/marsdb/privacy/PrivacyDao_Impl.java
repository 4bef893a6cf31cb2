package com.pelsavio.tmmssuite.scan.database.marsdb.privacy;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import com.pelsavio.tmmssuite.scan.database.RoomSql;

import java.util.Collections;
import java.util.List;

public final class PrivacyDao_Impl implements PrivacyDao {
    private final RoomDatabase __db;

    public PrivacyDao_Impl(RoomDatabase db) {
        this.__db = db;
    }

    private static MarsRecordEntity read(Cursor c) {
        return new MarsRecordEntity(RoomSql.string(c, "_id"), RoomSql.string(c, "PackageName"),
                RoomSql.string(c, "AppName"), RoomSql.string(c, "FilePath"), RoomSql.integer(c, "IsInstalled"),
                RoomSql.integer(c, "MarsResultCode"), RoomSql.string(c, "MarsLeak"),
                RoomSql.integer(c, "MarsPrivacyRiskLevel"), RoomSql.string(c, "VirusName"),
                RoomSql.string(c, "MarsNewAddLeak"), RoomSql.integer(c, "MarsNewAddPrivacyLevel"));
    }

    @Override
    public int countById(int level) {
        return RoomSql.count(__db, "SELECT COUNT(*) FROM mars_record WHERE MarsPrivacyRiskLevel = ?", level);
    }

    @Override
    public int getCount() {
        return RoomSql.count(__db, "SELECT COUNT(*) FROM mars_record");
    }

    @Override
    public List<MarsRecordEntity> getAll() {
        return RoomSql.list(__db, PrivacyDao_Impl::read, "SELECT * FROM mars_record");
    }

    @Override
    public MarsRecordEntity getById(String id) {
        return RoomSql.first(__db, PrivacyDao_Impl::read, "SELECT * FROM mars_record WHERE _id = ?", id);
    }

    @Override
    public MarsRecordEntity getByPkgName(String pkgName) {
        return RoomSql.first(__db, PrivacyDao_Impl::read, "SELECT * FROM mars_record WHERE PackageName = ? LIMIT 1", pkgName);
    }

    @Override
    public void insert(MarsRecordEntity r) {
        RoomSql.execute(__db, "INSERT OR REPLACE INTO `mars_record` (`_id`,`PackageName`,`AppName`,`FilePath`,`IsInstalled`,`MarsResultCode`,`MarsLeak`,`MarsPrivacyRiskLevel`,`VirusName`,`MarsNewAddLeak`,`MarsNewAddPrivacyLevel`) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                r.getId(), r.getPkgName(), r.getAppName(), r.getFilePath(), r.isInstalled(), r.getMarsResultCode(),
                r.getMarsLeak(), r.getStatus(), r.getVirusName(), r.getNewAddLeak(), r.getNewAddPrivacyLevel());
    }

    @Override
    public void deleteById(String id) {
        RoomSql.execute(__db, "DELETE FROM mars_record WHERE _id = ?", id);
    }

    @Override
    public void deleteByPkgName(String pkgName) {
        RoomSql.execute(__db, "DELETE FROM mars_record WHERE PackageName = ?", pkgName);
    }

    @Override
    public void deleteAll() {
        RoomSql.execute(__db, "DELETE FROM mars_record");
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
