/*
 * Gives list screens access to the call or text-message allow list, chosen by listType (0 calls, 1
 * text messages), through the ContactDao singleton. It follows the same cursor pattern as the
 * block list helper: the constructor opens one cursor, getCursor reopens it when it is null or
 * closed, and forceGetCursor always queries again. Every data method first checks for a missing
 * DAO and returns null or false instead. getCursor also retries DBOperImpl.getInstance, so a DAO
 * that was unavailable at construction can be picked up later. Successful add, modify and delete
 * calls log and call Tracker.trackEvent2 with a list-specific name.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.tracker.Tracker;

class WhiteListHelper extends BWListHelper
{
	/**
	 * May be null after construction. Only getCursor assigns it again, so methods called before a
	 * successful getCursor see null and return early.
	 */
	protected ContactDao dbOper;
	/**
	 * Replaced by getCursor when it is null or closed, and by forceGetCursor on every call while a
	 * DAO exists.
	 */
	protected Cursor cursor;
	protected Context context;
	// 0 = call list, 1 = text message list
	protected int listType = 0;

	/**
	 * With no DAO or with a listType outside 0 and 1, the cursor stays null until getCursor
	 * succeeds.
	 */
	WhiteListHelper(Context context, int listType)
	{
		this.listType = listType;
		this.dbOper = DBOperImpl.getInstance();
		if (this.dbOper != null)
		{
			if (this.listType == 0)
			{
				this.cursor = this.dbOper.getCallWhiteListCursor();
			}
			else if (this.listType == 1)
			{
				this.cursor = this.dbOper.getTextWhiteListCursor();
			}
		}
		this.context = context;
	}

	@Override
	public Contact getContact(int position)
	{
		Cursor cursor = this.getCursor();
		// Checks the DAO as well as the cursor, so a missing DAO gives null instead of a
		// conversion call. A position outside 0..count-1 also gives null.
		if (cursor == null || this.dbOper == null || !cursor.moveToPosition(position))
		{
			return null;
		}
		Contact contact = this.dbOper.whiteContactFromCursor(cursor);
		return contact;
	}

	@Override
	public Contact contactFromCursor(Cursor cursor)
	{
		// Converts the row the caller has already positioned. Only the cursor is checked for null
		// here.
		if (cursor == null)
		{
			return null;
		}
		return this.dbOper.whiteContactFromCursor(cursor);
	}

	@Override
	public boolean deleteContact(Contact contact)
	{
		// No DAO means nothing can be deleted, so the answer is false.
		if (this.dbOper == null)
		{
			return false;
		}
		// true only when the DAO delete for the selected list succeeds. An unknown listType
		// returns false.
		if (this.listType == 0)
		{
			if (this.dbOper.deleteCallWhiteContact(contact))
			{
				Log.d("BWListHelper", "call white delete");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Call_White", "Deleted", 1);
				return true;
			}
		}
		else if (this.listType == 1)
		{
			if (this.dbOper.deleteTextWhiteContact(contact))
			{
				Log.d("BWListHelper", "text white delete");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_text_White", "Deleted", 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean deleteAllContacts()
	{
		if (this.dbOper == null)
		{
			return false;
		}
		// Reports the same "Deleted" action as a single delete.
		if (this.listType == 0)
		{
			if (this.dbOper.deleteAllCallWhiteContacts())
			{
				Log.d("BWListHelper", "call white delete all");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Call_White", "Deleted", 1);
				return true;
			}
		}
		else if (this.listType == 1)
		{
			if (this.dbOper.deleteAllTextWhiteContacts())
			{
				Log.d("BWListHelper", "text white delete all");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Text_White", "Deleted", 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public Contact.Result2 addContact(Contact contact)
	{
		Contact.Result2 result = null;
		// A null result means either there is no DAO or the listType is unknown. Otherwise it is
		// the DAO's Result2, and only SUCCESS is tracked.
		if (this.dbOper == null)
		{
			return result;
		}
		if (this.listType == 0)
		{
			result = this.dbOper.addCallWhiteContact(contact);
			if (result == Contact.Result2.SUCCESS)
			{
				Log.d("BWListHelper", "call white add");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Call_White", "Added", 1);
			}
		}
		else if (this.listType == 1)
		{
			result = this.dbOper.addTextWhiteContact(contact);
			if (result == Contact.Result2.SUCCESS)
			{
				Log.d("BWListHelper", "text white add");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Text_White", "Added", 1);
			}
		}
		return result;
	}

	@Override
	public Cursor getCursor()
	{
		// Example: the constructor ran while getInstance returned null. On the first call here
		// both cursor and dbOper are null, so getInstance is retried, and if it now returns a DAO
		// the list query runs.
		if (this.cursor == null || this.cursor.isClosed())
		{
			Log.d("BWListActivity", "getCursor() - the original cursor is null or closed");
			if (this.dbOper == null)
			{
				// The only place the DAO reference is refreshed after construction.
				this.dbOper = DBOperImpl.getInstance();
			}
			if (this.dbOper == null)
			{
				Log.d("BWListActivity", "getCursor - get null dboper");
			}
			else
			{
				if (this.listType == 0)
				{
					this.cursor = this.dbOper.getCallWhiteListCursor();
				}
				else if (this.listType == 1)
				{
					this.cursor = this.dbOper.getTextWhiteListCursor();
				}

				if (this.cursor == null)
				{
					Log.d("BWListActivity", "getCursor() - still get null cursor");
				}
			}
		}
		return this.cursor;
	}

	@Override
	public Cursor forceGetCursor()
	{
		Log.d("BWListActivity", "forceGetCursor()");
		// With no DAO, the current cursor is returned unchanged, which may be null or closed.
		// Unlike getCursor, getInstance is not retried here.
		if (this.dbOper == null)
		{
			return this.cursor;
		}
		// Queries again even when the current cursor is open, overwriting the field.
		if (this.listType == 0)
		{
			this.cursor = this.dbOper.getCallWhiteListCursor();
		}
		else if (this.listType == 1)
		{
			this.cursor = this.dbOper.getTextWhiteListCursor();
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
		// Same null contract as addContact: null for a missing DAO or an unknown listType.
		Contact.Result2 result = null;
		if (this.dbOper == null)
		{
			return result;
		}
		if (this.listType == 0)
		{
			result = this.dbOper.modifyCallWhiteContact(oldContact, newContact);
			if (result == Contact.Result2.SUCCESS)
			{
				Log.d("BWListHelper", "call white modified");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Call_White", "Modified",
						1);
			}
		}
		else if (this.listType == 1)
		{
			result = this.dbOper.modifyTextWhiteContact(oldContact, newContact);
			if (result == Contact.Result2.SUCCESS)
			{
				Log.d("BWListHelper", "text white modified");
				Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, "BWListActivity_Text_White", "Modified",
						1);
			}
		}
		return result;
	}

	@Override
	public void requeryCursor()
	{
		// Only re-runs the query of a live cursor. Reopening a null or closed cursor is left to
		// getCursor or forceGetCursor.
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
