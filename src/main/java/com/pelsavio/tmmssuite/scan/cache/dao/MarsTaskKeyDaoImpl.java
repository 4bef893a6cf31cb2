package com.pelsavio.tmmssuite.scan.cache.dao;

import androidx.room.RoomDatabase;

import com.pelsavio.tmmssuite.scan.cache.entity.ScanPathEntry;
import com.pelsavio.tmmssuite.scan.database.RoomSql;

import java.util.Collections;
import java.util.List;

public final class MarsTaskKeyDaoImpl implements MarsTaskKeyDao {
    private final RoomDatabase __db;

    public MarsTaskKeyDaoImpl(RoomDatabase db) {
        this.__db = db;
    }

    @Override
    public void insert(ScanPathEntry e) {
        RoomSql.execute(__db, "INSERT OR REPLACE INTO `mars_sdk_task_key` (`name`,`version_code`,`file_size`,`last_modified`,`task_key`) VALUES (?,?,?,?,?)",
                e.getName(), e.getVersionCode(), e.getFileSize(), e.getLastModified(), e.getTaskKey());
    }

    @Override
    public List<String> findPaths(String path, long size, long modified) {
        return RoomSql.list(__db, c -> c.getString(0),
                "SELECT task_key FROM mars_sdk_task_key WHERE name = ? AND version_code = 0 AND file_size = ? AND last_modified = ?",
                path, size, modified);
    }

    @Override
    public List<String> findPaths(String pkgName, long size, long modified, int versionCode) {
        return RoomSql.list(__db, c -> c.getString(0),
                "SELECT task_key FROM mars_sdk_task_key WHERE name = ? AND version_code = ? AND file_size = ? AND last_modified = ?",
                pkgName, versionCode, size, modified);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
