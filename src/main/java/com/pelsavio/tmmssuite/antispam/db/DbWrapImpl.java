/*
 * Keeps one SQLiteDatabase connection per instance, opened through Context.openOrCreateDatabase
 * under the name given to open. open stores the context and name. Every later execSql,
 * execSqlWithArgs or query first reopens the connection if it has been closed, so callers may call
 * close and keep using the object. When a statement throws, the error is logged and a fresh
 * connection is opened for the next call, while the current call still reports failure. The
 * statement, query and close methods are synchronized on the instance so they don't interleave.
 */
package com.pelsavio.tmmssuite.antispam.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbWrapImpl implements com.pelsavio.tmmssuite.antispam.db.DbWrapper {

    /**
     * Context and name are kept so openDatabase can reopen the same database after a close or an
     * error.
     */
    private Context context = null;
    private SQLiteDatabase database = null;
    private String dbName = null;

    @Override
    public boolean open(Context context, String dbName) {
        boolean result = false;
        this.context = context;
        this.dbName = dbName;
        if (this.context != null && this.dbName != null
                && this.dbName.length() > 0) {
            try {
                result = this.openDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public synchronized boolean execSql(String sql) {
        boolean result = false;
        try {
            if (this.ensureOpen()) {
                this.database.execSQL(sql);
                result = true;
            }
        } catch (Exception e) {
            Log.d("DBWrapImpl", e.getMessage());

            // The reopen runs only with a stored context and a non-empty name, and the result
            // stays false for this call even when the reopen succeeds.
            if (this.context != null && this.dbName != null
                    && this.dbName.length() > 0 && this.openDatabase()) {
                Log.d("DBWrapImpl", "Succeed to open one new DB connection.");
            }

            e.printStackTrace();
        }
        return result;
    }

    @Override
    public synchronized boolean execSqlWithArgs(String sql, Object[] args) {
        boolean result = false;
        try {
            if (this.ensureOpen()) {
                this.database.execSQL(sql, args);
                result = true;
            }
        } catch (Exception e) {
            Log.d("DBWrapImpl", e.getMessage());

            if (this.context != null && this.dbName != null
                    && this.dbName.length() > 0 && this.openDatabase()) {
                Log.d("DBWrapImpl", "Succeed to open one new DB connection.");
            }

            e.printStackTrace();
        }
        return result;
    }

    @Override
    public synchronized Cursor query(String sql, String[] selectionArgs) {
        Cursor result = null;
        try {
            if (this.ensureOpen()) {
                // Returns null when the database can't be opened or the query throws; otherwise
                // the caller gets the Cursor from rawQuery.
                result = this.database.rawQuery(sql, selectionArgs);
            }
        } catch (Exception e) {
            Log.d("DBWrapImpl", e.getMessage());

            if (this.openDatabase()) {
                Log.d("DBWrapImpl", "Succeed to open one new DB connection.");
            }
        }
        return result;
    }

    @Override
    public boolean isOpen() {
        return this.database != null && this.database.isOpen();
    }

    @Override
    public synchronized void close() {
        // The database field is kept after closing, so isOpen turns false and the next statement
        // reopens it through ensureOpen.
        if (this.isOpen()) {
            this.database.close();
        }
    }

    private boolean openDatabase() {
        boolean result = false;
        // An open connection is closed before the field is replaced, so the old one is not left
        // open; mode 0 is Context.MODE_PRIVATE.
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
        }

        if (this.context != null) {
            this.database = this.context.openOrCreateDatabase(this.dbName, 0,
                    null);

            if (this.database != null) {
                result = this.isOpen();
            }
        }
        return result;
    }

    private boolean ensureOpen() {
        boolean result = true;
        if (!this.isOpen()) {
            result = this.openDatabase();
        }
        return result;
    }
}
