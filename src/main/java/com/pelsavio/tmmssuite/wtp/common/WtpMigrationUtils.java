/*
 * Copies data out of legacy SQLite files in the app's database folder into current storage. List
 * tables are replayed into clients from WtpLogClient.getClient, and history rows are added through
 * the repository. Each source table is read with queryTable, whose cursor also closes its
 * database, so callers must close the cursor when done. A legacy file is deleted only after its
 * rows were handed over. categoryNames is static and must be filled before history rows are
 * mapped.
 */
package com.pelsavio.tmmssuite.wtp.common;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.client.WtpLogClient;
import com.pelsavio.tmmssuite.wtp.blocklogic.BlockConfig;
import com.pelsavio.tmmssuite.wtp.list.WtpListUploader;
import com.pelsavio.tmmssuite.wtp.urlcheck.HistoryItem;

import java.io.File;
import java.util.Arrays;

/**
 * WTP Old Service data migration utils.
 */
public class WtpMigrationUtils {

    /**
     * Holds the client for the table currently being copied; each migrateBwList call replaces it.
     */
    private static WtpListUploader currentCache;
    private static String[] categoryNames = new String[BlockConfig.blockTypeNames.length];
    private static final String LOG_TAG = LogTagUtil.getTag(WtpMigrationUtils.class);

    /**
     * Migrate black and white list of wtp
     */
    public static void migrateBwLists(Context context) {
        // Each legacy database is deleted only after all its tables were copied, so a crash
        // mid-copy, or a table that could not be read, leaves the file to be migrated again on
        // the next run, possibly adding duplicates.
        if (databaseExists(context, "BlackList.db")) {
            // The && short-circuits: if wrsBlackList cannot be read, pcBlackList is not tried and
            // the file stays.
            if (migrateBwList(context, "BlackList.db",
                    "wrsBlackList", 2)
                    && migrateBwList(context, "BlackList.db",
                    "pcBlackList", 3))
                deleteDb(context, "BlackList.db");
        }

        if (databaseExists(context, "wrsException.db")) {
            if (migrateBwList(context, "wrsException.db",
                    "exceptionList", 0))
                deleteDb(context, "wrsException.db");
        }

        if (databaseExists(context, "pcException.db")) {
            if (migrateBwList(context, "pcException.db",
                    "exceptionList", 1))
                deleteDb(context, "pcException.db");
        }
    }

    /**
     * Migrate history of wtp
     */
    public static void migrateHistory(Context context) {
        if (!databaseExists(context, "wtplog.db")) {
            return;
        }

        Log.d(LOG_TAG, "migrateWTPHistory dbName: wtplog.db tbName: TMWtpLog");

        Cursor cursor = queryTable(context, "wtplog.db",
                "TMWtpLog");
        if (cursor == null)
            return;

        // Legacy rows store the category as display text, so each known category resource is
        // resolved in the current locale to map that text back to an index.
        for (int i = 0; i < BlockConfig.blockTypeNames.length; i++) {
            categoryNames[i] = context.getResources().getString(BlockConfig.blockTypeNames[i]);
        }

        while (cursor.moveToNext()) {
            HistoryItem item = new HistoryItem();
            // Legacy type codes are remapped: 4 becomes 0 and 5 becomes 2, so a row with Type 5 is
            // stored as type 2; other values pass through unchanged.
            int wortip = cursor.getInt(cursor.getColumnIndex("Type"));
            if (wortip == 4) {
                wortip = 0;
            } else if (wortip == 5) {
                wortip = 2;
            }
            item.type = wortip;
            String level = cursor.getString(cursor.getColumnIndex("Level"));
            // Level is stored as text; a null or non-numeric value throws NumberFormatException
            // out of this method before the file is deleted.
            item.level = Integer.valueOf(level);
            String categoryNamee = cursor.getString(cursor.getColumnIndex("Category"));
            // indexOf gives -1 when the text matches no resolved name, for example when the locale
            // differs from the one the row was written in.
            item.category = Arrays.asList(categoryNames).indexOf(categoryNamee);

            String url = cursor.getString(cursor.getColumnIndex("URL"));

            WtpLogClient.getRepository(context).addEntryFromRule(url, null, item);

        }
        cursor.close();
        deleteDb(context, "wtplog.db");
    }

    /**
     * Migrate black and white urls. False when the table could not be read.
     */
    private static boolean migrateBwList(Context context, String dbName, String tbName, int type) {
        Log.d(LOG_TAG, "migrateWTPBWList dbName: " + dbName + " tbName: " + tbName + " type: " + type);

        Cursor cursor = queryTable(context, dbName, tbName);
        if (cursor == null)
            return false;

        // Types 0 to 3 keep their value and any other value becomes 0; for example 7 maps to 0.
        switch (type) {
            case 2:
                type = 2;
                break;

            case 3:
                type = 3;
                break;

            case 0:
                type = 0;
                break;

            case 1:
                type = 1;
                break;
            default:
                type = 0;
                break;
        }
        currentCache = WtpLogClient.getClient(context, type);

        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            currentCache.add(url, name);
        }
        cursor.close();
        // Also true when the table was empty; false is kept for a table that could not be read.
        return true;
    }

    private static void deleteDb(Context context, String dbName) {
        context.deleteDatabase(dbName);
    }

    private static boolean databaseExists(Context context, String dbName) {
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }

    private static Cursor queryTable(Context context, String dbName, String tbName) {
        if (context == null)
            return null;

        Cursor cursor = null;
        // This creates an empty file if none exists, which is why the public methods check
        // databaseExists first.
        final SQLiteDatabase mDb = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        try {
            // Null columns, used for any other file name, selects every column.
            String[] columns = null;
            if (dbName.equals("wtplog.db")) {
                columns = new String[]{
                        "_id",
                        "Type",
                        "URL",
                        "Category",
                        "Level"
                };
            } else if (dbName.equals("BlackList.db")
                    || dbName.equals("wrsException.db")
                    || dbName.equals("pcException.db")) {
                columns = new String[]{
                        "_id",
                        "url",
                        "name"
                };
            }
            // The wrapper closes the database together with the cursor, so the database stays open
            // for as long as the caller iterates.
            cursor = new CursorWrapper(mDb.query(tbName, columns, null, null, null, null, null)) {
                @Override
                public void close() {
                    super.close();
                    mDb.close();
                }
            };
        } catch (Exception ex) {
            Log.e(LOG_TAG, "exception caught when mDb query : " + ex.getMessage());
            ex.printStackTrace();
            // On failure the database is closed here and null is returned, which callers treat as
            // an unreadable table.
            mDb.close();
        }
        return cursor;
    }
}
