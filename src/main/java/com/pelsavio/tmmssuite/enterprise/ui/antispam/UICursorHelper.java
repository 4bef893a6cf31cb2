/*
 * Static helpers that refresh, deactivate or close the cursor behind a SimpleCursorAdapter, and
 * that check whether a ListView or a database table has rows. A null adapter, list or DAO makes
 * each method do nothing or report empty.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.database.Cursor;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;

public class UICursorHelper
{
	public static void updateListViewCursor(SimpleCursorAdapter adapter)
	{
		if (adapter != null)
		{
			Cursor cursor = adapter.getCursor();
			// An open cursor is just requeried. A null or closed one cannot be, so the adapter is
			// asked to reload its own data instead. The match is by exact class, so any other
			// adapter class takes no action.
			if (cursor != null && !cursor.isClosed())
			{
				Log.d("UICursorHelper", "UpdateListViewCursor() - requery()");
				cursor.requery();
			}
			else if (adapter.getClass() == BWListActivity.BWListAdapter.class)
			{
				Log.d("UICursorHelper", "UpdateListViewCursor() for BWListActivity");
				((BWListActivity.BWListAdapter) adapter).refreshContacts();
			}
			else if (adapter.getClass() == BWListDeleteActivity.BWListDeleteAdapter.class)
			{
				Log.d("UICursorHelper", "UpdateListViewCursor() for BWListDeleteActivity");
				((BWListDeleteActivity.BWListDeleteAdapter) adapter).loadCursor();
			}
		}
	}

	public static void deactivateListViewCursor(SimpleCursorAdapter adapter)
	{
		if (adapter != null)
		{
			Cursor cursor = adapter.getCursor();
			if (cursor != null)
			{
				Log.d("UICursorHelper", "DeactivateListViewCursor()");
				// deactivate keeps the cursor object open, so updateListViewCursor can still
				// requery it later.
				cursor.deactivate();
			}
		}
	}

	public static void closeListViewCursor(SimpleCursorAdapter adapter)
	{
		if (adapter != null)
		{
			Cursor cursor = adapter.getCursor();
			if (cursor != null)
			{
				Log.d("UICursorHelper", "CloseListViewCursor()");
				// After close, updateListViewCursor takes the adapter reload path instead of
				// requery.
				cursor.close();
			}
		}
	}

	public static boolean isListViewEmpty(ListView list)
	{
		boolean empty = true;
		// Counts child views currently laid out, not adapter items, so a list whose rows are not
		// yet drawn reports empty.
		if (list != null && list.getChildCount() > 0)
		{
			empty = false;
		}
		Log.d("UICursorHelper", "CheckListViewEmpty() - " + String.valueOf(empty));
		return empty;
	}

	public static boolean isTableEmpty(String table)
	{
		boolean empty = true;
		ContactDao dbOper = DBOperImpl.getInstance();
		// Empty unless getRowCount for the named table is positive. A null DAO also counts as
		// empty.
		if (dbOper != null && dbOper.getRowCount(table) > 0)
		{
			empty = false;
		}
		Log.d("UICursorHelper", "CheckTableEmpty() - " + String.valueOf(empty));
		return empty;
	}
}
