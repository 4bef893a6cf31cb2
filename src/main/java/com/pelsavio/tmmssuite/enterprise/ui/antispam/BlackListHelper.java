/*
 * Gives list screens access to the call or text-message block list, chosen by listType (0 calls, 1
 * text messages), through the ContactDao singleton. One cursor is kept in a field. The constructor
 * opens it, getCursor reopens it when it is null or closed, and forceGetCursor always queries
 * again. getContact positions that cursor and converts the current row. Add, modify and delete go
 * to the DAO method for the selected list. On success they write a debug log and call
 * Tracker.trackEvent2 with a list-specific name and an action.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.tracker.Tracker;

class BlackListHelper extends BWListHelper
{
	/**
	 * The DAO singleton, taken once in the constructor. If getInstance returned null, the
	 * constructor leaves cursor null.
	 */
	protected ContactDao dbOper = null;
	/**
	 * Cursor for the selected list. getCursor replaces it only when it is null or closed, and
	 * forceGetCursor replaces it on every call, so a reference a caller got earlier may no longer
	 * be this field.
	 */
	protected Cursor cursor = null;
	protected Context context = null;
	// 0 = call list, 1 = text message list
	protected int listType = 0;

	/**
	 * A listType other than 0 or 1 leaves the cursor null. Every operation then falls through to
	 * its null or false result.
	 */
	BlackListHelper(Context context, int listType)
	{
		this.listType = listType;
		this.dbOper = DBOperImpl.getInstance();
		if (this.dbOper != null)
		{
			if (this.listType == 0)
			{
				this.cursor = this.dbOper.getCallBlackListCursor();
			}
			else if (this.listType == 1)
			{
				this.cursor = this.dbOper.getTextBlackListCursor();
			}
		}
		this.context = context;
	}

	@Override
	public Contact getContact(int position)
	{
		// Goes through getCursor rather than the field, so a closed cursor is reopened before
		// positioning. moveToPosition returns false for a position outside 0..count-1, and that
		// gives null.
		Cursor cursor = this.getCursor();
		if (cursor == null || !cursor.moveToPosition(position))
		{
			return null;
		}
		Contact contact = this.dbOper.blackContactFromCursor(cursor);
		return contact;
	}

	@Override
	public Contact contactFromCursor(Cursor cursor)
	{
		if (cursor == null)
		{
			return null;
		}
		// Converts whatever row the given cursor already points at. The caller must position it
		// first.
		return this.dbOper.blackContactFromCursor(cursor);
	}

	@Override
	public boolean deleteContact(Contact contact)
	{
		// Returns true only when the DAO reports a successful delete. An unknown listType returns
		// false without touching the database.
		if (this.listType == 0)
		{
			if (this.dbOper.deleteCallBlackContact(contact))
			{
				Log.d("BWListHelper", "call black delete");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Call_Black", "Deleted", 1);
				return true;
			}
		}
		else if (this.listType == 1)
		{
			if (this.dbOper.deleteTextBlackContact(contact))
			{
				Log.d("BWListHelper", "sms black delete");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Text_Black", "Deleted", 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean deleteAllContacts()
	{
		// Uses the same tracker name and "Deleted" action as a single delete, so the two are
		// reported alike.
		if (this.listType == 0)
		{
			if (this.dbOper.deleteAllCallBlackContacts())
			{
				Log.d("BWListHelper", "call black delete all");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Call_Black", "Deleted", 1);
				return true;
			}
		}
		else if (this.listType == 1)
		{
			if (this.dbOper.deleteAllTextBlackContacts())
			{
				Log.d("BWListHelper", "sms black delete all");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Text_Black", "Deleted", 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public Contact.Result2 addContact(Contact contact)
	{
		// result stays null for a listType other than 0 or 1, so callers must handle null as well
		// as the Result2 values. Only SUCCESS triggers the log and tracker call.
		Contact.Result2 result = null;
		if (this.listType == 0)
		{
			result = this.dbOper.addCallBlackContact(contact);
			if (result == Contact.Result2.SUCCESS)
			{
				Log.d("BWListHelper", "call black add");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Call_Black", "Added", 1);
			}
		}
		else if (this.listType == 1)
		{
			result = this.dbOper.addTextBlackContact(contact);
			if (result == Contact.Result2.SUCCESS)
			{
				Log.d("BWListHelper", "text black add");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Text_Black", "Added", 1);
			}
		}
		return result;
	}

	@Override
	public Cursor getCursor()
	{
		// Example: once the adapter has closed the cursor, isClosed is true and the list query
		// runs again. An open cursor is returned as it is, without a requery.
		if (this.cursor == null || this.cursor.isClosed())
		{
			Log.d("BWListActivity", "getCursor() - the original cursor is null or closed");
			if (this.listType == 0)
			{
				this.cursor = this.dbOper.getCallBlackListCursor();
			}
			else if (this.listType == 1)
			{
				this.cursor = this.dbOper.getTextBlackListCursor();
			}

			if (this.cursor == null)
			{
				Log.d("BlackListHelper", "getCursor() - still get null cursor");
			}
		}
		return this.cursor;
	}

	@Override
	public Cursor forceGetCursor()
	{
		Log.d("BWListActivity", "forceGetCursor()");
		// Unlike getCursor, this queries again even when the current cursor is open, and the field
		// is overwritten with the new one.
		if (this.listType == 0)
		{
			this.cursor = this.dbOper.getCallBlackListCursor();
		}
		else if (this.listType == 1)
		{
			this.cursor = this.dbOper.getTextBlackListCursor();
		}

		if (this.cursor == null)
		{
			Log.d("BlackListHelper", "forceGetCursor() - still get null cursor");
		}
		return this.cursor;
	}

	@Override
	public Contact.Result2 modifyContact(Contact oldContact, Contact newContact)
	{
		// As in addContact, null comes back for an unknown listType, and the tracker call happens
		// only on SUCCESS.
		Contact.Result2 result = null;
		if (this.listType == 0)
		{
			result = this.dbOper.modifyCallBlackContact(oldContact, newContact);
			if (result == Contact.Result2.SUCCESS)
			{
				Log.d("BWListHelper", "call black Modified");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Call_Black", "Modified", 1);
			}
		}
		else if (this.listType == 1)
		{
			result = this.dbOper.modifyTextBlackContact(oldContact, newContact);
			if (result == Contact.Result2.SUCCESS)
			{
				Log.d("BWListHelper", "text black add");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Text_Black", "Modified", 1);
			}
		}
		return result;
	}

	@Override
	public void requeryCursor()
	{
		// Only re-runs the query of a live cursor. A null or closed cursor is not reopened here;
		// that needs getCursor or forceGetCursor.
		if (this.cursor == null || this.cursor.isClosed())
		{
			Log.d("BWListActivity", "requery() - the original cursor is null or closed");
		}
		else
		{
			this.cursor.requery();
		}
	}
}
