/*
 * Stores and reads the anti-spam data in one SQLite database through a single shared DbWrapper.
 * There are four contact lists: call and message, each with a blacklist and a whitelist. There are
 * also three logs of blocked calls, SMS and MMS. getInstance creates the object once, opens the
 * database through isReady and then runs initTables(0), so the other methods can assume the tables
 * exist. Contacts are matched by a CheckNumber column, which holds NumberUtil.lastDigits(number,
 * 7). That column is written on insert and update and queried for duplicate checks and list
 * lookups. Cursor readers turn the rows returned by the query methods into model objects.
 */
package com.pelsavio.tmmssuite.antispam.db;

import android.database.Cursor;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.model.BlockRecord;
import com.pelsavio.tmmssuite.antispam.model.CallRecord;
import com.pelsavio.tmmssuite.antispam.model.ContactRecord;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.util.NumberUtil;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Date;

/**
 * Each method that issues SQL first checks the static dbInterface. When it is null, the method
 * returns a neutral value (false, null, 0 or Result2.DBERROR), so a call made before the database
 * opens fails quietly instead of throwing.
 */
public class DBOperImpl implements ContactDao {
	private static final String TAG = LogTagUtil.getLogTag(DBOperImpl.class);
	/**
	 * Cached singleton. It is created and initialised only inside the synchronized getInstance.
	 */
	private static ContactDao instance = null;
	/**
	 * Static and shared by every caller. isReady sets it, and every query and statement in this
	 * class goes through it.
	 */
	private static DbWrapper dbInterface = null;
	/**
	 * Name of the database file. The constructor overwrites it only when given a non-null name,
	 * and getInstance passes null, so this default is what isReady opens.
	 */
	private static String dbName = "anti-spam.db";
	/**
	 * These two values match the literal type column in queryMessageRecords, where SMS rows carry
	 * 1 and MMS rows carry 2.
	 */
	public static int TYPE_SMS = 1;
	public static int TYPE_MMS = 2;

	private DBOperImpl(String dbName) {
		if (dbName != null) {
			DBOperImpl.dbName = dbName;
		}
	}

	/**
	 * Returns null when AppConfig has no context yet, so callers must handle null. Once an
	 * instance exists, later calls return it without reopening the database or re-checking tables.
	 */
	public static synchronized ContactDao getInstance() {
		if (AppConfig.getContext() == null) {
			return null;
		}
		if (instance == null) {
			instance = new DBOperImpl(null);
			if (instance != null) {
				// The order matters. isReady sets dbInterface, and initTables returns false at
				// once while dbInterface is null, so reversing the two calls would skip table
				// creation.
				instance.isReady();
				instance.initTables(0);
			}
		}
		return instance;
	}

	@Override
	public boolean isReady() {
		// Opens the database only once. After dbInterface is assigned, later calls skip this block
		// and only report isOpen, so they never create a second wrapper.
		if (dbInterface == null && AppConfig.getContext() != null && dbName.length() > 0) {
			dbInterface = new DbWrapImpl();
			if (dbInterface != null) {
				dbInterface.open(AppConfig.getContext(), dbName);
			}
		}
		return (dbInterface != null) ? dbInterface.isOpen() : false;
	}

	//////////////////////////////////////////////////////
	///			Blocked contact interface			  ///
	//////////////////////////////////////////////////////

	/*
	 * Read a Contact item from current row of cursor.
	 */
	@Override
	public Contact blackContactFromCursor(final Cursor cursor) {
		// Reads the current row only, so the caller must first move the cursor onto a row. The
		// cursor needs UserName and UserNumber columns, which queryBlackTable selects.
		final String number = cursor.getString(cursor
				.getColumnIndex("UserNumber"));
		final String name = cursor.getString(cursor
				.getColumnIndex("UserName"));
		final Contact item = new Contact(number, name);
		return item;
	}

	private Cursor queryBlackTable(String tableName) {
		Cursor cursor = null;
		Log.d(TAG, "GetBlackListCursor()");

		if (dbInterface == null) {
			Log.d(TAG, "dbInterface == null.");
		} else {
			// The selected columns are _id, UserName and UserNumber. _id is included so the cursor
			// can feed list adapters, and the other two are the columns blackContactFromCursor
			// reads. The caller owns the returned cursor and must close it.
			final String sql = "SELECT t._id, t.UserName, t.UserNumber FROM " + tableName + " t;";
			cursor = dbInterface.query(sql, null);
		}
		
		return cursor;
	}
	
	@Override
	public Cursor getCallBlackListCursor() {
		return queryBlackTable("TMBlockedBlackList");
	}

	@Override
	public Cursor getTextBlackListCursor() {
		return queryBlackTable("TMBlockedSmsBlackList");
	}

	/**
	 * Returns a Result2 code rather than a boolean, so callers can tell the cases apart. DBERROR
	 * means no database or a failed insert, UNKNOWN_NUMBER means the placeholder text, DUPLICATED
	 * means the seven-digit key already exists in this table, and SUCCESS means the row was
	 * inserted.
	 */
	private Contact.Result2 insertBlackContact(String tableName, Contact checking) {
		Log.d(TAG, "AddBlackContact()");

		// 0: check if the dbInterface is ready
		if (dbInterface == null) {
			Log.d(TAG, "the dbInterface is null.");
			return Contact.Result2.DBERROR;
		}

		// 1: the unknown-number placeholder cannot be added
		if (checking.number.equals(AppConfig.getUnknownNumberText())) {
			return Contact.Result2.UNKNOWN_NUMBER;
		}

		// 2: check for duplicated
		String checkNumber = NumberUtil.lastDigits(checking.number, 7);
		// Duplicates are judged on the seven-digit key, not the full number. Two entries whose
		// numbers give the same lastDigits result count as the same contact even if their prefixes
		// differ.
		if (isNumberInTable(tableName, checkNumber)) {
			return Contact.Result2.DUPLICATED;
		}

		// 3: insert to tableName
		Contact.Result2 result = Contact.Result2.DBERROR;
		final String sql = "INSERT INTO " + tableName + "(UserName, UserNumber, CheckNumber) VALUES(?, ?, ?);";
		// CheckNumber is stored alongside the full number because isNumberInTable, fillContactName
		// and updateContactEntry all query by this key.
		if (dbInterface.execSqlWithArgs(sql, new Object[] { checking.name, checking.number, checkNumber })) {
			result = Contact.Result2.SUCCESS;
		}
		return result;
	}
	
	@Override
	public Contact.Result2 addCallBlackContact(Contact checking) {
		return insertBlackContact("TMBlockedBlackList", checking);
	}

	@Override
	public Contact.Result2 addTextBlackContact(Contact checking) {
		return insertBlackContact("TMBlockedSmsBlackList", checking);
	}

	/**
	 * Adds the sender of a blocked message to the message blacklist.
	 */
	@Override
	public Contact.Result2 addToBlacklist(Contact contact) {
		// Delegates to addTextBlackContact, so it returns the same Result2 codes, including
		// DUPLICATED when the sender is already listed.
		return addTextBlackContact(contact);
	}

	//////////////////////////////////////////////////////
	///				Trusted contact interface		  ///
	//////////////////////////////////////////////////////

	/*
	 * Read a Contact item from current row of cursor.
	 */
	@Override
	public Contact whiteContactFromCursor(final Cursor cursor) {
		// Works like blackContactFromCursor and reads the same two columns, which queryWhiteTable
		// selects.
		final String number = cursor.getString(cursor
				.getColumnIndex("UserNumber"));
		final String name = cursor.getString(cursor
				.getColumnIndex("UserName"));
		final Contact item = new Contact(number, name);
		return item;
	}

	private Cursor queryWhiteTable(String tableName) {
		Cursor cursor = null;
		Log.d(TAG, "GetWhiteListCursor()");

		if (dbInterface == null) {
			Log.d(TAG, "dbInterface == null.");
		} else {
			final String sql = "SELECT t._id, t.UserName, t.UserNumber FROM " + tableName + " t;";
			cursor = dbInterface.query(sql, null);
		}
		return cursor;
	}
	
	@Override
	public Cursor getCallWhiteListCursor() {
		return queryWhiteTable("TMBlockedWhiteList");
	}

	@Override
	public Cursor getTextWhiteListCursor() {
		return queryWhiteTable("TMBlockedSmsWhiteList");
	}

	/**
	 * Follows the same steps and Result2 codes as insertBlackContact, applied to the whitelist
	 * table it is given.
	 */
	private Contact.Result2 insertWhiteContact(String tableName, Contact checking) {
		Log.d(TAG, "AddWhiteContact()");

		// 0: check if the dbInterface is ready
		if (dbInterface == null) {
			Log.d(TAG, "the dbInterface is null.");
			return Contact.Result2.DBERROR;
		}

		// 1: the unknown-number placeholder cannot be added
		if (checking.number.equals(AppConfig.getUnknownNumberText())) {
			return Contact.Result2.UNKNOWN_NUMBER;
		}

		// 2: check for duplicated
		String checkNumber = NumberUtil.lastDigits(checking.number, 7);
		if (isNumberInTable(tableName, checkNumber)) {
			return Contact.Result2.DUPLICATED;
		}

		// 3: insert to tableName
		Contact.Result2 result = Contact.Result2.DBERROR;
		final String sql = "INSERT INTO " + tableName + "(UserName, UserNumber, CheckNumber) VALUES(?, ?, ?);";
		if (dbInterface.execSqlWithArgs(sql, new Object[] { checking.name, checking.number, checkNumber })) {
			result = Contact.Result2.SUCCESS;
		}
		return result;
	}

	@Override
	public Contact.Result2 addCallWhiteContact(Contact checking) {
		return insertWhiteContact("TMBlockedWhiteList", checking);
	}

	@Override
	public Contact.Result2 addTextWhiteContact(Contact checking) {
		return insertWhiteContact("TMBlockedSmsWhiteList", checking);
	}

	//////////////////////////////////////////////////////
	///					Call operations				  ///
	//////////////////////////////////////////////////////

	@Override
	public boolean addCallRecord(ContactRecord item) {
		if (dbInterface == null) {
			return false;
		}
		// The record's blocked flag is written to the IsRead column as 1 or 0. readCallRecord
		// turns IsRead back into blocked, so the two must change together. BlockTime is stored as
		// epoch milliseconds.
		return dbInterface.execSqlWithArgs(
				"INSERT INTO TMBlockedPhoneRecords(UserName, UserNumber, BlockType, BlockTime, IsRead) VALUES(?, ?, ?, ?, ?);",
				new Object[] {
					item.contact.name,
					item.contact.number,
					item.detail.blockType,
					item.detail.blockTime.getTime(),
					item.blocked ? 1 : 0
				});
	}

	@Override
	public boolean delAllCallRecords() {
		if (dbInterface == null) {
			return false;
		}

		// Clears the log by dropping the table and recreating it, which also restarts the _id
		// values. If the drop succeeds but the create fails, the method returns false and the
		// table is left missing until initTables runs again.
		final String sql = SqlStatements.dropTable("TMBlockedPhoneRecords");
		if (!dbInterface.execSql(sql))
			return false;

		// This schema must stay identical to the TMBlockedPhoneRecords definition in initTables.
		// Otherwise the table's columns would depend on which of the two paths created it.
		final String create_sql = "CREATE TABLE IF NOT EXISTS TMBlockedPhoneRecords ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, BlockType INTEGER NOT NULL, BlockTime INTEGER NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP ,IsRead INTEGER NOT NULL );";
		if (!dbInterface.execSql(create_sql))
			return false;
		return true;
	}

	@Override
	public boolean setCallReadFlag(boolean flag, int id) {
		if (dbInterface == null) {
			return false;
		}
		// The flag goes into the statement text built by updateReadFlag, and only the row id is
		// bound, as a string argument.
		final String sql = SqlStatements.updateReadFlag("TMBlockedPhoneRecords", flag);
		return dbInterface.execSqlWithArgs(sql, new String[] { String.valueOf(id) });
	}

	@Override
	public boolean delCallRecordById(int id) {
		if (dbInterface == null) {
			return false;
		}
		final String sql = SqlStatements.deleteById("TMBlockedPhoneRecords");
		return dbInterface.execSqlWithArgs(sql, new String[] { String.valueOf(id) });
	}

	@Override
	public Cursor queryCallRecords() {
		if (dbInterface == null) {
			return null;
		}
		// Newest first, because BlockTime holds epoch milliseconds. The caller must close the
		// cursor, and readCallRecord can read its rows.
		final String sql = "SELECT t._id, t.UserName, t.UserNumber, t.BlockType, t.BlockTime, t.IsRead FROM TMBlockedPhoneRecords t ORDER BY t.BlockTime DESC;";
		return dbInterface.query(sql, null);
	}

	@Override
	public int countCalls() {
		int result = 0;
		if (dbInterface == null) {
			return result;
		}
		// The count comes from the "sum" column of the countUnread statement. The loop keeps the
		// last row's value, so if there are several rows, only the final one counts.
		final String sql = SqlStatements.countUnread("TMBlockedPhoneRecords");
		final Cursor cursor = dbInterface.query(sql, null);
		if (cursor == null) {
			return result;
		}
		while (cursor.moveToNext()) {
			result = cursor.getInt(cursor.getColumnIndex("sum"));
		}
		cursor.close();
		return result;
	}

	//////////////////////////////////////////////////////
	///					SMS operations				  ///
	//////////////////////////////////////////////////////

	@Override
	public boolean addSmsRecord(BlockRecord item) {
		if (dbInterface == null) {
			return false;
		}
		// Column mapping: threadId is stored as ThreadID, content as Content and isRead as IsRead.
		// readSmsRecord reads them back the same way.
		return dbInterface.execSqlWithArgs(
				"INSERT INTO TMBlockedSmsRecords(UserName, UserNumber, BlockType, BlockTime, ThreadID, Content, IsRead) VALUES(?, ?, ?, ?, ?, ?, ?);",
				new Object[] {
					item.contact.name,
					item.contact.number,
					item.blockInfo.blockType,
					item.blockInfo.blockTime.getTime(),
					item.threadId,
					item.content,
					item.isRead ? 1 : 0
				});
	}

	@Override
	public boolean delAllSmsRecords() {
		if (dbInterface == null) {
			return false;
		}

		// Uses the same drop-then-create pattern as delAllCallRecords. The CREATE text here must
		// match the TMBlockedSmsRecords schema in initTables.
		final String sql = SqlStatements.dropTable("TMBlockedSmsRecords");
		if (!dbInterface.execSql(sql))
			return false;

		final String create_sql = "CREATE TABLE IF NOT EXISTS TMBlockedSmsRecords ( _id INTEGER PRIMARY KEY, ThreadID INTEGER NOT NULL, UserName TEXT, UserNumber TEXT NOT NULL, Content TEXT, BlockType INTEGER NOT NULL, BlockTime INTEGER NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP ,IsRead INTEGER NOT NULL );";
		if (!dbInterface.execSql(create_sql))
			return false;
		return true;
	}

	@Override
	public boolean setSmsReadFlag(boolean flag, int id) {
		if (dbInterface == null) {
			return false;
		}
		final String sql = SqlStatements.updateReadFlag("TMBlockedSmsRecords", flag);
		return dbInterface.execSqlWithArgs(sql, new String[] { String.valueOf(id) });
	}

	@Override
	public boolean delSmsRecordById(int id) {
		if (dbInterface == null) {
			return false;
		}
		final String sql = SqlStatements.deleteById("TMBlockedSmsRecords");
		return dbInterface.execSqlWithArgs(sql, new String[] { String.valueOf(id) });
	}

	//////////////////////////////////////////////////////
	///					MMS operations				  ///
	//////////////////////////////////////////////////////

	@Override
	public boolean addMmsRecord(CallRecord item) {
		if (dbInterface == null) {
			return false;
		}
		// Column mapping: timestamp is stored as MmsID, number as MmsSubject and content as
		// MmsContent. readMmsRecord reads them back the same way, so the two must change together.
		return dbInterface.execSqlWithArgs(
				"INSERT INTO TMBlockedMmsRecords(UserName, UserNumber, BlockType, BlockTime, IsRead, MmsID, MmsSubject, MmsContent) VALUES(?, ?, ?, ?, ?, ?, ?, ?);",
				new Object[] {
					item.contact.name,
					item.contact.number,
					item.blockInfo.blockType,
					item.blockInfo.blockTime.getTime(),
					item.isRead ? 1 : 0,
					item.timestamp,
					item.number,
					item.content
				});
	}

	@Override
	public boolean delAllMmsRecords() {
		if (dbInterface == null) {
			return false;
		}

		// Uses the same drop-then-create pattern for the MMS log. The CREATE text must match the
		// TMBlockedMmsRecords schema in initTables.
		final String sql = SqlStatements.dropTable("TMBlockedMmsRecords");
		if (!dbInterface.execSql(sql))
			return false;

		final String create_sql = "CREATE TABLE IF NOT EXISTS TMBlockedMmsRecords ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, MmsID INTEGER NOT NULL, MmsSubject TEXT NOT NULL, MmsContent TEXT NOT NULL, BlockType INTEGER NOT NULL, BlockTime INTEGER NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP ,IsRead INTEGER NOT NULL );";
		if (!dbInterface.execSql(create_sql))
			return false;
		return true;
	}

	@Override
	public boolean delMmsRecordById(int id) {
		if (dbInterface == null) {
			return false;
		}
		final String sql = SqlStatements.deleteById("TMBlockedMmsRecords");
		return dbInterface.execSqlWithArgs(sql, new String[] { String.valueOf(id) });
	}

	@Override
	public Cursor queryMmsRecord(int id) {
		if (dbInterface == null) {
			return null;
		}
		// _id is the integer primary key, so the cursor holds at most one row. Its column names
		// match what readMmsRecord expects.
		final String sql = "SELECT * FROM TMBlockedMmsRecords WHERE _id = ?";
		return dbInterface.query(sql, new String[] { String.valueOf(id) });
	}

	@Override
	public Cursor querySmsRecord(int id) {
		if (dbInterface == null) {
			return null;
		}
		// Returns the raw table columns, ThreadID and Content. Those names differ from the MmsID
		// and MmsContent names that readSmsRecord reads.
		final String sql = "SELECT * FROM TMBlockedSmsRecords WHERE _id = ?";
		return dbInterface.query(sql, new String[] { String.valueOf(id) });
	}

	@Override
	public int countSms() {
		int result = 0;
		if (dbInterface == null) {
			return result;
		}
		// The unread total adds the SMS count to the MMS count. For example, 3 unread SMS rows
		// plus 2 unread MMS rows gives 5. If either query returns null, that part is left out and
		// the other still counts.
		final String sql = SqlStatements.countUnread("TMBlockedSmsRecords");
		Cursor cursor = dbInterface.query(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = cursor.getInt(cursor.getColumnIndex("sum"));
			}
			cursor.close();
		}
		// The MMS count uses += so it adds to the SMS figure above, instead of replacing it.
		final String mmssql = SqlStatements.countUnread("TMBlockedMmsRecords");
		final Cursor mmscursor = dbInterface.query(mmssql, null);
		if (mmscursor != null) {
			while (mmscursor.moveToNext()) {
				result += mmscursor.getInt(mmscursor.getColumnIndex("sum"));
			}
			mmscursor.close();
		}
		return result;
	}

	@Override
	public Cursor queryMessageRecords() {
		if (dbInterface == null) {
			return null;
		}

		// Merges both message logs into one list sorted newest first. SMS rows reuse the MMS
		// column names: ThreadID is exposed as MmsID, Content as MmsContent, and MmsSubject is an
		// empty string. The type column lets a caller choose readSmsRecord for 1 or readMmsRecord
		// for 2 on each row.
		final String sql = "select  w.type as type, w._id as _id, w.UserName as UserName, w.UserNumber as UserNumber, w.BlockType as BlockType, w.BlockTime as BlockTime, w.IsRead as IsRead, w.MmsID as MmsID, w.MmsContent as MmsContent, w.MmsSubject as MmsSubject from  (SELECT 2 as type, t._id as _id, t.UserName as UserName, t.UserNumber as UserNumber, t.BlockType as BlockType, t.BlockTime as BlockTime, t.IsRead as IsRead, \tt.MmsID as MmsID, t.MmsContent as MmsContent, t.MmsSubject as MmsSubject FROM TMBlockedMmsRecords t  union all SELECT 1 as type, t1._id as _id, t1.UserName as UserName, t1.UserNumber as UserNumber, t1.BlockType as BlockType, t1.BlockTime as BlockTime, t1.IsRead as IsRead, \tt1.ThreadID as MmsID, t1.Content as MmsContent, '' as MmsSubject FROM TMBlockedSmsRecords t1) w ORDER BY w.BlockTime DESC;";
		return dbInterface.query(sql, null);
	}

	//////////////////////////////////////////////////////
	///				 Contact History interface		  ///
	//////////////////////////////////////////////////////

	@Override
	public ContactRecord readCallRecord(final Cursor cursor) {
		// Reads the columns that queryCallRecords selects. BlockTime is read as a long and wrapped
		// in a Date, which reverses the getTime() stored by addCallRecord.
		final ContactRecord item = new ContactRecord();
		item.contact.name = cursor.getString(cursor
				.getColumnIndex("UserName"));
		item.contact.number = cursor.getString(cursor
				.getColumnIndex("UserNumber"));
		item.detail.id = cursor.getInt(cursor.getColumnIndex("_id"));
		item.detail.blockType = cursor.getInt(cursor
				.getColumnIndex("BlockType"));
		item.detail.blockTime = new Date(cursor.getLong(cursor
				.getColumnIndex("BlockTime")));
		// IsRead holds 1 or 0. Only the value 1 gives true, so any other stored integer reads as
		// false.
		item.blocked = cursor.getInt(cursor
				.getColumnIndex("IsRead")) == 1;
		return item;
	}

	/**
	 * Needs the MmsID, MmsSubject and MmsContent columns, which queryMessageRecords and the MMS table
	 * both provide.
	 */
	@Override
	public CallRecord readMmsRecord(final Cursor cursor) {
		final CallRecord item = new CallRecord();
		item.timestamp = cursor.getInt(cursor.getColumnIndex("MmsID"));
		item.number = cursor.getString(cursor.getColumnIndex("MmsSubject"));
		item.content = cursor.getString(cursor.getColumnIndex("MmsContent"));
		item.contact.name = cursor.getString(cursor
				.getColumnIndex("UserName"));
		item.contact.number = cursor.getString(cursor
				.getColumnIndex("UserNumber"));
		item.blockInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
		item.blockInfo.blockType = cursor.getInt(cursor
				.getColumnIndex("BlockType"));
		item.blockInfo.blockTime = new Date(cursor.getLong(cursor
				.getColumnIndex("BlockTime")));
		item.isRead = cursor.getInt(cursor
				.getColumnIndex("IsRead")) == 1;
		return item;
	}

	/**
	 * Reads an SMS row using the column names from queryMessageRecords, where ThreadID appears as MmsID
	 * and Content as MmsContent. A raw TMBlockedSmsRecords cursor has no MmsID column.
	 */
	@Override
	public BlockRecord readSmsRecord(final Cursor cursor) {
		final BlockRecord item = new BlockRecord();
		item.threadId = cursor.getInt(cursor.getColumnIndex("MmsID"));
		item.content = cursor.getString(cursor.getColumnIndex("MmsContent"));
		item.contact.name = cursor.getString(cursor
				.getColumnIndex("UserName"));
		item.contact.number = cursor.getString(cursor
				.getColumnIndex("UserNumber"));
		item.blockInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
		item.blockInfo.blockType = cursor.getInt(cursor
				.getColumnIndex("BlockType"));
		item.blockInfo.blockTime = new Date(cursor.getLong(cursor
				.getColumnIndex("BlockTime")));
		item.isRead = cursor.getInt(cursor
				.getColumnIndex("IsRead")) == 1;
		return item;
	}

	@Override
	public boolean isCallBlacklisted(Contact item) {
		// Returns true when a match exists. It also overwrites item.name with the stored name, so
		// the caller's Contact is changed as a side effect.
		return fillContactName(item, "TMBlockedBlackList");
	}

	@Override
	public boolean isSmsBlacklisted(Contact item) {
		return fillContactName(item, "TMBlockedSmsBlackList");
	}

	@Override
	public boolean isCallWhitelisted(Contact item) {
		return fillContactName(item, "TMBlockedWhiteList");
	}

	@Override
	public boolean isSmsWhitelisted(Contact item) {
		return fillContactName(item, "TMBlockedSmsWhiteList");
	}

	/**
	 * Looks the number up by its seven-digit key in the given list. If any row matches, it copies
	 * the first row's UserName into item.name and returns true. If there is no match or no cursor,
	 * item is left unchanged and false is returned.
	 */
	private boolean fillContactName(Contact item, String tableName) {
		boolean result = false;
		if (dbInterface == null) {
			return result;
		}
		final String sql = SqlStatements.selectUserName(tableName);
		// The key is derived exactly as in insertBlackContact and insertWhiteContact, so a lookup
		// finds entries stored under any number with the same trailing key.
		final String digits = NumberUtil.lastDigits(item.number, 7);
		final Cursor cursor = dbInterface.query(sql, new String[] { digits });
		if (cursor == null) {
			return result;
		}
		// Only the first matching row is used. If a list holds several rows with this key, the
		// name comes from whichever row the query returns first.
		if (cursor.moveToNext()) {
			item.name = cursor.getString(cursor
					.getColumnIndex("UserName"));
			result = true;
		}
		cursor.close();
		return result;
	}

	/*
	 * Check for the existence of the table.
	 * 
	 * This function is used to check if the table exists.
	 * Return true if the table exists otherwise false.
	 */
	public boolean tableExists(String tableName) {
		boolean result = false;
		if (dbInterface == null) {
			return false;
		}
		// Treats a non-null cursor from the count statement as proof that the table exists. A null
		// cursor gives false. The rows themselves are never read.
		String sql = SqlStatements.countRowsSimple(tableName);
		Cursor cursor = dbInterface.query(sql, null);
		if (cursor != null) {
			result = true;
			cursor.close();
		}
		return result;
	}

	//////////////////////////////////////////////////////
	///				 Contact List Interface			  ///
	//////////////////////////////////////////////////////

	private boolean isNumberInTable(String tableName, String checkNumber) {
		// Passing null for the name and number means a single match can never equal them. Any
		// existing row with this key therefore counts as a duplicate.
		return hasDuplicateEntry(tableName, checkNumber, null, null);
	}

	/**
	 * Decides from the tbl_count, UserName and UserNumber columns of the selectByCheckNumber
	 * result. A count above 1 is always a duplicate. A count of exactly 1 is a duplicate unless
	 * that row's name and number equal userName and userNumber. A count of 0, or a missing cursor,
	 * is not a duplicate.
	 */
	private boolean hasDuplicateEntry(String tableName, String checkNumber, String userName, String userNumber) {
		if (dbInterface != null) {
			String sql = SqlStatements.selectByCheckNumber(tableName);
			Cursor cursor = dbInterface.query(sql, new String[] { checkNumber });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					// Only the first cursor row is examined. The count and the name and number
					// columns are read from that same row.
					int count = cursor.getInt(cursor
							.getColumnIndex("tbl_count"));
					if (count > 1) {
						cursor.close();
						return true;
					} else if (count == 1) {
						// For example, editing an entry stored as name A and number N, where N has
						// key K: if K has one row and it is A/N itself, the result is false and
						// the edit goes ahead. If that one row belongs to someone else, the result
						// is true.
						boolean same_name = cursor
								.getString(
										cursor.getColumnIndex("UserName"))
								.equals(userName);
						boolean same_number = cursor.getString(
								cursor.getColumnIndex("UserNumber"))
								.equals(userNumber);
						cursor.close();
						if (same_name && same_number) {
							// The only match is the entry being edited itself.
							return false;
						} else {
							return true;
						}
					}
				}
				cursor.close();
			}
		}
		return false;
	}

	@Override
	public int getRowCount(String tableName) {
		int result = 0;
		if (dbInterface == null) {
			return result;
		}
		// Returns the tbl_count value from the first row, or 0 when there is no database, no
		// cursor or no row. The table name is passed into SqlStatements.countAllRows, not bound as
		// an argument.
		String sql = SqlStatements.countAllRows(tableName);
		Cursor cursor = dbInterface.query(sql, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				result = cursor.getInt(cursor
						.getColumnIndex("tbl_count"));
			}
			cursor.close();
		}
		return result;
	}

	// Type 0 runs the given CREATE statement, type 1 drops the table.
	private boolean runTableCheck(int nType, String sUpdateSql, String TABLE) {
		// When nType is 1, only TABLE is used and sUpdateSql is ignored. When nType is 0, only
		// sUpdateSql is run and TABLE is ignored. Any other nType returns false.
		if (dbInterface == null) {
			return false;
		} else if (nType == 1) {
			final String sql = SqlStatements.dropTable(TABLE);
			return dbInterface.execSql(sql);
		} else if (nType == 0) {
			return dbInterface.execSql(sUpdateSql);
		}
		return false;
	}

	@Override
	public boolean initTables(int nType) {
		// Type 0 creates any missing tables. Type 1 drops the two call lists, the two message
		// lists and the three logs. Any failed step returns false at once, and earlier steps are
		// not undone. Because of the short-circuit ||, a failure on one table also skips the
		// tables after it in the same condition.
		boolean result = false;
		if (dbInterface == null) {
			return result;
		}

		// Make sure the table exists
		if (!runTableCheck(nType,
				"CREATE TABLE IF NOT EXISTS TMBlockedBlackList ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, CheckNumber TEXT NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP );",
				"TMBlockedBlackList")
				|| !runTableCheck(
						nType,
						"CREATE TABLE IF NOT EXISTS TMBlockedWhiteList ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, CheckNumber TEXT NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP );",
						"TMBlockedWhiteList")) {
			return result;
		}

		// In drop mode, this call drops TMBlockedSmsBlackList. The CREATE text passed with it is
		// never run, because runTableCheck ignores it when nType is 1.
		if (nType == 1) {
				if (!runTableCheck(
					nType,
					"CREATE TABLE IF NOT EXISTS TMBlockedBlackList ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, CheckNumber TEXT NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP );",
					"TMBlockedSmsBlackList"))
				return result;
		} else if (!tableExists("TMBlockedSmsBlackList")) {
		    Log.e(TAG, "BlockedBlackList for SMS not exist, create one");

		    // create the SMS table and copy the existing entries into it
		    if (nType == 0) {
			    if (dbInterface == null)
			        return false;
			    else {
		            // The existence check above comes first so the copy below runs only when the
		            // message blacklist is new. Running it against an existing table would insert
		            // rows a second time.
		            String sql = "CREATE TABLE IF NOT EXISTS TMBlockedSmsBlackList ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, CheckNumber TEXT NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP );";
		            Log.d(TAG, "sql=" + sql);
		            if (dbInterface.execSql(sql) == false) {
		                Log.e(TAG, "BlockedBlackList for SMS create failed");
		                return false;
		            }
			        // Fills the new message blacklist with a full copy of the call blacklist,
			        // keeping the _id and DateCreated values. This way, entries that existed
			        // before the separate message list carry over to it.
			        sql = "INSERT INTO TMBlockedSmsBlackList(_id, UserName, UserNumber, CheckNumber, DateCreated) SELECT _id, UserName, UserNumber, CheckNumber, DateCreated FROM TMBlockedBlackList;";
			        if (dbInterface.execSql(sql) == false) {
			            Log.e(TAG, "BlockedBlackList for SMS copy failed");
			            return false;
			        }
			    }
		    }
		}

		// Follows the same drop-or-migrate steps as the blacklist block above, applied to the
		// whitelists. In drop mode, the CREATE text is again ignored.
		if (nType == 1) {
				if (!runTableCheck(
					nType,
					"CREATE TABLE IF NOT EXISTS TMBlockedWhiteList ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, CheckNumber TEXT NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP );",
					"TMBlockedSmsWhiteList"))
				return result;
		} else if (!tableExists("TMBlockedSmsWhiteList")) {
		    Log.e(TAG, "BlockedWhiteList for SMS not exist, create one");
		    
		    // create the SMS table and copy the existing entries into it
		    if (nType == 0) {
			    if (dbInterface == null)
			        return false;
			    else {
		            String sql = "CREATE TABLE IF NOT EXISTS TMBlockedSmsWhiteList ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, CheckNumber TEXT NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP );";
		            Log.d(TAG, "sql=" + sql);
		            if (dbInterface.execSql(sql) == false) {
		                Log.e(TAG, "BlockedWhiteList for SMS create failed");
		                return false;
		            }
			        sql = "INSERT INTO TMBlockedSmsWhiteList(_id, UserName, UserNumber, CheckNumber, DateCreated) SELECT _id, UserName, UserNumber, CheckNumber, DateCreated FROM TMBlockedWhiteList;";
			        if (dbInterface.execSql(sql) == false) {
			            Log.e(TAG, "BlockedWhiteList for SMS copy failed");
			            return false;
			        }
			    }
		    }
		}

		// Creates or drops the three log tables. Their schemas must stay in step with the CREATE
		// statements in delAllCallRecords, delAllSmsRecords and delAllMmsRecords.
		if (!runTableCheck(
				nType,
				"CREATE TABLE IF NOT EXISTS TMBlockedPhoneRecords ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, BlockType INTEGER NOT NULL, BlockTime INTEGER NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP ,IsRead INTEGER NOT NULL );",
				"TMBlockedPhoneRecords")
				|| !runTableCheck(
						nType,
						"CREATE TABLE IF NOT EXISTS TMBlockedSmsRecords ( _id INTEGER PRIMARY KEY, ThreadID INTEGER NOT NULL, UserName TEXT, UserNumber TEXT NOT NULL, Content TEXT, BlockType INTEGER NOT NULL, BlockTime INTEGER NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP ,IsRead INTEGER NOT NULL );",
						"TMBlockedSmsRecords")
				|| !runTableCheck(
						nType,
						"CREATE TABLE IF NOT EXISTS TMBlockedMmsRecords ( _id INTEGER PRIMARY KEY, UserName TEXT, UserNumber TEXT NOT NULL, MmsID INTEGER NOT NULL, MmsSubject TEXT NOT NULL, MmsContent TEXT NOT NULL, BlockType INTEGER NOT NULL, BlockTime INTEGER NOT NULL, DateCreated DATE DEFAULT CURRENT_TIMESTAMP ,IsRead INTEGER NOT NULL );",
						"TMBlockedMmsRecords")) {
			return result;
		}
		return true;
	}

	/**
	 * Removes every row of the given table with the deleteAllRows statement. The return value only
	 * reports whether that statement executed.
	 */
	private boolean hasWhiteRows(String tableName) {
		if (dbInterface == null) {
			return false;
		}
		final String sql = SqlStatements.deleteAllRows(tableName);
		if (!dbInterface.execSql(sql)) {
			return false;
		}
		return true;
	}

	/**
	 * Works the same as hasWhiteRows. It is used by the two blacklist delete-all methods.
	 */
	private boolean hasBlackRows(String tableName) {
		if (dbInterface == null) {
			return false;
		}
		final String sql = SqlStatements.deleteAllRows(tableName);
		if (!dbInterface.execSql(sql)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteAllCallWhiteContacts() {
		return hasWhiteRows("TMBlockedWhiteList");
	}

	@Override
	public boolean deleteAllTextWhiteContacts() {
		return hasWhiteRows("TMBlockedSmsWhiteList");
	}

	@Override
	public boolean deleteAllCallBlackContacts() {
		return hasBlackRows("TMBlockedBlackList");
	}

	@Override
	public boolean deleteAllTextBlackContacts() {
		return hasBlackRows("TMBlockedSmsBlackList");
	}

	private boolean hasBlackNumber(String tableName, Contact item) {
		if (dbInterface == null) {
			return false;
		}
		// Binds the full item.number, not the seven-digit CheckNumber used by lookups. A contact
		// stored under a differently formatted number with the same key is therefore not matched
		// by this value.
		final String sql = SqlStatements.deleteByUserNumber(tableName);
		if (!dbInterface.execSqlWithArgs(sql, new String[] { item.number })) {
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteCallBlackContact(Contact item) {
		return hasBlackNumber("TMBlockedBlackList", item);
	}

	@Override
	public boolean deleteTextBlackContact(Contact item) {
		return hasBlackNumber("TMBlockedSmsBlackList", item);
	}

	private boolean hasWhiteNumber(String tableName, Contact item) {
		if (dbInterface == null) {
			return false;
		}
		// Works the same as hasBlackNumber and binds the full item.number. It is used by the two
		// whitelist delete methods.
		final String sql = SqlStatements.deleteByUserNumber(tableName);
		if (!dbInterface.execSqlWithArgs(sql, new String[] { item.number })) {
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteCallWhiteContact(Contact item) {
		return hasWhiteNumber("TMBlockedWhiteList", item);
	}

	@Override
	public boolean deleteTextWhiteContact(Contact item) {
		return hasWhiteNumber("TMBlockedSmsWhiteList", item);
	}

	/**
	 * The check order matters. The placeholder number is rejected first. An edit that changes
	 * neither name nor number reports DUPLICATED. A changed number is checked against the table,
	 * with pre passed in so that the entry being edited does not count as its own duplicate. A
	 * name-only change skips the duplicate check.
	 */
	private Contact.Result2 updateContactEntry(String table, Contact pre, Contact post) {
		Contact.Result2 result = Contact.Result2.DBERROR;
		if (dbInterface == null) {
			return result;
		}

		if (post.number.equals(AppConfig.getUnknownNumberText())) {
			// 1: the unknown-number placeholder cannot be stored
			result = Contact.Result2.UNKNOWN_NUMBER;
		} else {
			// String.equals is used, so if pre.name is null, this comparison throws rather than
			// being treated as modified.
			boolean isNameModified = (!pre.name.equals(post.name)) ? true
					: false;
			boolean isNumberModified = (!pre.number.equals(post.number)) ? true
					: false;
			String checkNumber = NumberUtil.lastDigits(post.number, 7);
			if (!isNameModified && !isNumberModified) {
				// 2: check is has been modified
				result = Contact.Result2.DUPLICATED;
			} else if (isNumberModified
					&& hasDuplicateEntry(table, checkNumber,
							pre.name, pre.number)) {
				// 3: check if number is modified and duplicated
				result = Contact.Result2.DUPLICATED;
			} else {
				// 4: update the table record with WHERE clause
				final String sql = SqlStatements.updateUser(
						table, post.name, post.number,
						NumberUtil.lastDigits(post.number, 7));
				// Only pre.name and pre.number are bound, so the row is located by its old values.
				// The new values and the recomputed CheckNumber go into the statement text built
				// by updateUser.
				if (dbInterface.execSqlWithArgs(sql, new String[] { pre.name, pre.number })) {
					result = Contact.Result2.SUCCESS;
				}
			}
		}
		return result;
	}

	@Override
	public Contact.Result2 modifyCallBlackContact(Contact preEntry, Contact postEntry) {
		return updateContactEntry("TMBlockedBlackList", preEntry, postEntry);
	}

	@Override
	public Contact.Result2 modifyTextBlackContact(Contact preEntry, Contact postEntry) {
		return updateContactEntry("TMBlockedSmsBlackList", preEntry, postEntry);
	}

	/**
	 * Same steps and Result2 codes as updateContactEntry. It is used by the two whitelist modify
	 * methods.
	 */
	private Contact.Result2 updateContactRow(String table, Contact pre,
			Contact post) {
		Contact.Result2 result = Contact.Result2.DBERROR;
		if (dbInterface == null) {
			return result;
		}

		if (post.number.equals(AppConfig.getUnknownNumberText())) {
			// 1: the unknown-number placeholder cannot be stored
			result = Contact.Result2.UNKNOWN_NUMBER;
		} else {
			boolean isNameModified = (!pre.name.equals(post.name)) ? true
					: false;
			boolean isNumberModified = (!pre.number.equals(post.number)) ? true
					: false;
			String checkNumber = NumberUtil.lastDigits(post.number, 7);
			if (!isNameModified && !isNumberModified) {
			    // 2: check is has been modified
				result = Contact.Result2.DUPLICATED;
			} else if (isNumberModified
					&& hasDuplicateEntry(table, checkNumber,
							pre.name, pre.number)) {
			    // 3: check if number is modified and duplicated
				result = Contact.Result2.DUPLICATED;
			} else {
			    // 4: update the table record with WHERE clause
				final String sql = SqlStatements.updateUser(
						table, post.name, post.number, NumberUtil.lastDigits(post.number, 7));
				if (dbInterface.execSqlWithArgs(sql, new String[] { pre.name, pre.number })) {
					result = Contact.Result2.SUCCESS;
				}
			}
		}
		return result;
	}

	@Override
	public Contact.Result2 modifyCallWhiteContact(Contact preEntry, Contact postEntry) {
		return updateContactRow("TMBlockedWhiteList", preEntry, postEntry);
	}

	@Override
	public Contact.Result2 modifyTextWhiteContact(Contact preEntry, Contact postEntry) {
		return updateContactRow("TMBlockedSmsWhiteList", preEntry, postEntry);
	}

	@Override
	public int countCallTotal() {
		int result = 0;
		if (dbInterface == null) {
			return result;
		}
		// Counts every call log row, read or unread, from the "sum" column. If the query returns
		// several rows, only the last one's value is kept.
		final String sql = SqlStatements.countRows("TMBlockedPhoneRecords");
		final Cursor cursor = dbInterface.query(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result = cursor.getInt(cursor.getColumnIndex("sum"));
			}
			cursor.close();
		}
		return result;
	}

	@Override
	public int countSmsTotal() {
		int result = 0;
		if (dbInterface == null) {
			return result;
		}
		// Adds the SMS and MMS totals. Both loops use +=, so every row returned by each count
		// query is included in the result.
		final String sql = SqlStatements.countRows("TMBlockedSmsRecords");
		final Cursor cursor = dbInterface.query(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				result += cursor.getInt(cursor.getColumnIndex("sum"));
			}
			cursor.close();
		}
		final String mmssql = SqlStatements.countRows("TMBlockedMmsRecords");
		final Cursor mmscursor = dbInterface.query(mmssql, null);
		if (mmscursor != null) {
			while (mmscursor.moveToNext()) {
				result += mmscursor.getInt(mmscursor.getColumnIndex("sum"));
			}
			mmscursor.close();
		}
		return result;
	}
}
