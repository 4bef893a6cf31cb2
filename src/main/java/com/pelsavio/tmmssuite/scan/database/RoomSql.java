package com.pelsavio.tmmssuite.scan.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * The statements the hand-written DAO implementations run through their Room database: queries
 * mapped row by row, and writes inside a Room transaction so that observers are told.
 */
public final class RoomSql {
    /** Builds one object from the row the cursor stands on. */
    public interface RowMapper<T> {
        T map(Cursor cursor);
    }

    private RoomSql() {
    }

    public static <T> List<T> list(RoomDatabase db, RowMapper<T> mapper, String sql, Object... args) {
        Cursor cursor = db.query(new SimpleSQLiteQuery(sql, args));
        try {
            List<T> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(mapper.map(cursor));
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /** The first row, or null when there is none. */
    public static <T> T first(RoomDatabase db, RowMapper<T> mapper, String sql, Object... args) {
        List<T> rows = list(db, mapper, sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The integer in the first column of the first row, 0 when there is no row. */
    public static int count(RoomDatabase db, String sql, Object... args) {
        Cursor cursor = db.query(new SimpleSQLiteQuery(sql, args));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Runs an INSERT, UPDATE or DELETE and returns the number of rows it changed. */
    public static int execute(RoomDatabase db, String sql, Object... args) {
        db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = db.compileStatement(sql);
        SimpleSQLiteQuery.bind(statement, args);
        db.beginTransaction();
        try {
            int changed = statement.executeUpdateDelete();
            db.setTransactionSuccessful();
            return changed;
        } finally {
            db.endTransaction();
        }
    }

    public static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    public static int integer(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
