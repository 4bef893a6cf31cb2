package com.pelsavio.tmmssuite.scan.database.updatedb;

import androidx.room.RoomDatabase;

import com.pelsavio.tmmssuite.scan.database.RoomSql;

import java.util.Collections;
import java.util.List;

public final class UpdateLogDao_Impl implements UpdateLogDao {
    private final RoomDatabase __db;

    public UpdateLogDao_Impl(RoomDatabase db) {
        this.__db = db;
    }

    @Override
    public void insert(UpdateLogEntity e) {
        RoomSql.execute(__db, "INSERT INTO `TMUpdateLog` (`_id`,`Type`,`Result`,`DateCreated`) VALUES (?,?,?,?)",
                e.getId(), e.getType(), e.getResult(), e.getDateCreated());
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
