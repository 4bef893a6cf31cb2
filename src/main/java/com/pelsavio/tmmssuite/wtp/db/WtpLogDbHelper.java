package com.pelsavio.tmmssuite.wtp.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * For WTP application self to manipulate the db operation.
 */
public class WtpLogDbHelper extends SQLiteOpenHelper {
	
    public WtpLogDbHelper(Context context){
    	// Version 3 of "wtplog.db"; raising it runs onUpgrade, which drops the TMWtpLog table and
    	// every row it holds.
    	super(context, "wtplog.db", null, 3);    	
    }
    
	@Override
	public void onCreate(SQLiteDatabase sqlitedatabase) {
		if (sqlitedatabase != null) {
			createTable(sqlitedatabase);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion,
			int newVersion) {
        Log.d("WtpDbProviderHelper", "onUpgrade, oldVersion: " + oldVersion + ", newVersion: " + newVersion);

        // Upgrades keep no data: the table is dropped and made again from scratch, whatever the
        // old version was.
        sqlitedatabase.execSQL("DROP TABLE IF EXISTS TMWtpLog");
        onCreate(sqlitedatabase);
	}
	
	/**
	 * Returns true only when the CREATE statement ran without an SQLException; a null database
	 * gives false.
	 */
	public boolean createTable(SQLiteDatabase sqlitedatabase) {
        boolean result = false;

        if( sqlitedatabase != null ) {
            try {
            	sqlitedatabase.execSQL("CREATE TABLE IF NOT EXISTS TMWtpLog ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "Type INTEGER NOT NULL, "
                        + "URL TEXT, "
                        + "Category TEXT, "
                        + "Level TEXT, "
                    // Time stamp: If the element value is “CURRENT_TIME”, “CURRENT_DATE”, 
                    // or “CURRENT_TIMESTAMP”, then the value of the column is filled with 
                    // the current UTC date, time, or date-time, respectively.
                        + "DateCreated DATE DEFAULT CURRENT_TIMESTAMP"
                        + " );");

                result = true;
            } catch( SQLException e ) {
                // failure is reported through the return value
            }
        }
        return result;
	}
	
}
