/*
 * Lists stored system log entries through a Cursor from SysLogRW, reformats each row's date, and
 * offers delete-all and help from the options menu. onCreate opens the cursor and onDestroy closes
 * it. Delete-all clears the store, closes the old cursor and swaps a fresh one into the adapter,
 * so the cursor field always holds the cursor the adapter is using. The window background follows
 * the orientation at creation and again on each configuration change.
 */
package com.pelsavio.tmmssuite.syslog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.DateFormatter;
import com.pelsavio.tmmssuite.antispam.ui.HelpActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class SysLogActivity extends SherlockListActivity {
	private static final String LOG_TAG = LogTagUtil.getLogTag(SysLogActivity.class);
	private SystemLogStore sysLog;
	private Cursor cursor = null;
	private SimpleCursorAdapter adapter = null;

	private class LogCursorAdapter extends SimpleCursorAdapter {

		public LogCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The base adapter fills both columns first, then the time view is overwritten with
			// the entry's date as formatted by DateFormatter.formatSmartDate.
			super.bindView(view, context, cursor);
			LogEntry entry = sysLog.toLogEntry(cursor);
			TextView date = (TextView) view.findViewById(R.id.syslog_time);
			date.setText(DateFormatter.formatSmartDate(getApplicationContext(), entry.date));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	//Display the home at left top
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.log);		
		
		sysLog = new SysLogRW(getApplicationContext());	
		
		setContentView(R.layout.tmmssuite_syslog_list);
		// The empty view replaces the list whenever the cursor has no rows.
		getListView().setEmptyView(findViewById(R.id.empty));
		// Column names pair with view ids by position: DateCreated goes to syslog_time and log
		// goes to syslog_content.
		String[] from = new String[] { "DateCreated", "log" };
		int[] to = new int[] { R.id.syslog_time, R.id.syslog_content };
		cursor = sysLog.queryLogs();
		adapter = new LogCursorAdapter(this,R.layout.tmmssuite_syslog_logitem, cursor, from, to);
		getListView().setAdapter(adapter);
		
		applyWindowBackground(getWindow(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		sysLog.closeCursor(cursor);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.tmmssuite_syslog_menu, menu);

		//Add help menu into more menu
		menu.add(
				Menu.NONE, 
				Menu.FIRST + 9998,
				Menu.NONE,
				getResources().getString(R.string.help))
			.setIcon(R.drawable.ic_menu_help); 	

		return super.onCreateOptionsMenu(menu);	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// With no rows, every item in the syslog_list group is disabled for this menu.
		if(sysLog.isEmpty(cursor)) {
			menu.setGroupEnabled(R.id.group_syslog_list, false);
		}
		return super.onPrepareOptionsMenu(menu);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == R.id.syslog_item_deleteall) {
			if (sysLog != null) {
				sysLog.clearLogs();			
				// The old cursor is closed before the new query, and changeCursor then hands the
				// new cursor to the adapter.
				sysLog.closeCursor(cursor);
				cursor = sysLog.queryLogs();
				adapter.changeCursor(cursor);
			} else {
				Log.d(LOG_TAG, "mSysLog is null when DeleteAll");
			}
		} else if (itemId == Menu.FIRST + 9998) {	//Show help screen.
			showHelp();			
		}
		
		// Home is checked on its own after the branches above; finish closes this screen.
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}	

	public void applyWindowBackground(Window wd, boolean portrait)
	{
		if(wd != null)
		{
			if(portrait)
			{
				wd.setBackgroundDrawableResource(R.drawable.bg_w);
			}
			else
			{
				wd.setBackgroundDrawableResource(R.drawable.bg_l);
			}
		}
	}
		
	@Override 
	public void onConfigurationChanged(Configuration newConfig) 
	{ 
		super.onConfigurationChanged(newConfig);
		
		// Only landscape and portrait change the background; any other orientation keeps the
		// current one.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getWindow().setBackgroundDrawableResource(R.drawable.bg_l);
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			getWindow().setBackgroundDrawableResource(R.drawable.bg_w);
		}
	} 
	
	private void showHelp() {
		Intent intent = new Intent(this, com.pelsavio.tmmssuite.antispam.ui.HelpActivity.class);
		Log.v("help", "mainmenu");
		// Passes "#History" to HelpActivity as the anchor extra.
		intent.putExtra("anchor", "#History");
		startActivity(intent);

	}		
}
