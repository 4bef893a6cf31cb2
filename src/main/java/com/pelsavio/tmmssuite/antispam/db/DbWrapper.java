/*
 * Declares a small database handle: open by Context and name, run statements with or without bound
 * arguments, query for a Cursor, and close.
 */
package com.pelsavio.tmmssuite.antispam.db;

import android.content.Context;
import android.database.Cursor;

public interface DbWrapper {

    public abstract boolean open(Context context, String dbName);

    public abstract boolean execSql(String sql);

    public abstract boolean execSqlWithArgs(String sql, Object[] args);

    public abstract Cursor query(String sql, String[] selectionArgs);

    public abstract boolean isOpen();

    public abstract void close();
}
