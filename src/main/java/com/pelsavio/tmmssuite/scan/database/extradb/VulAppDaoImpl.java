package com.pelsavio.tmmssuite.scan.database.extradb;

import androidx.room.RoomDatabase;

import com.pelsavio.tmmssuite.scan.database.RoomSql;

import java.util.Collections;
import java.util.List;

public final class VulAppDaoImpl implements ExtraSettingDao {
    private final RoomDatabase __db;

    public VulAppDaoImpl(RoomDatabase db) {
        this.__db = db;
    }

    @Override
    public void clear() {
        RoomSql.execute(__db, "DELETE FROM vulApps");
    }

    @Override
    public void deleteByPkgName(String pkgName) {
        RoomSql.execute(__db, "DELETE FROM vulApps WHERE pkg_name = ?", pkgName);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
