/*
 * Shows the process-wide in-memory message log as a list and lets the user open an entry's details
 * or delete entries. Static methods add, count, remove and clear entries in the shared logEntries
 * list, where each entry is a map keyed "_id", "Type", "Result" and "DateCreated", and LogAdapter
 * draws those maps and handles taps. A long press or the delete menu item enters selection mode,
 * where taps toggle ids in selectedIds and an action mode shows the count. Its delete button runs
 * DeleteSelectedTask, while the delete-all item asks for confirmation in dialog 256 and then runs
 * DeleteAllTask. Both tasks show a progress dialog first, then hide it, toast the count and redraw
 * the list.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.util.DateFormatter;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MessageLog extends SherlockListActivity {
	private static final String LOG_TAG = LogTagUtil.getLogTag(MessageLog.class);
	/**
	 * Each addEntry takes the current value and increments it, so every entry gets a distinct
	 * "_id" starting at 0; clearEntries does not reset it, so ids are not reused after a clear.
	 */
	public static int nextId = 0;
	/**
	 * Shared by the static methods and every instance; the adapter reads it by position, so after
	 * any change adapter.refresh() must run for the rows to match.
	 */
	public static final List<HashMap<String, Object>> logEntries = new ArrayList<HashMap<String,Object>>();
	private ProgressDialog progressDialog;

	private Context appContext;

	private String[] keyNames = { "Result", "DateCreated", "checkMark" };
	private int[] viewIds = { R.id.msg_result, R.id.time, R.id.check_mark };
	
	/**
	 * While true, getView shows the check images and onItemClick toggles selection instead of
	 * opening the detail screen.
	 */
	private boolean selectionMode = false;
	private ActionMode actionMode = null;
	
	// Record the items which are selected
	private HashSet<Integer> selectedIds = new HashSet<Integer>();
	/**
	 * Stays null if onCreate returns early on an expired license.
	 */
	private LogAdapter adapter = null;

	// Record the last item count
	private int lastCount = 0;

	/**
	 * Id 256 asks to confirm delete-all; id 100 reports an expired license and cannot be
	 * cancelled, so OK is the only way out, and it reports the expiry and closes the activity;
	 * other ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		
		case 256: {
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.confirm)
			.setMessage(R.string.delete_all)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Deletes all log entries.
					showProgress();
					// The progress dialog is shown before the task starts and is hidden in the
					// task's onPostExecute.
					new DeleteAllTask().execute();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			break;
		}
		

		case 100: {
			dialog = new AlertDialog.Builder(MessageLog.this)
	        .setMessage(getResources().getString(R.string.license_expired))
	        .setCancelable(false)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                LicenseStatus.onLicenseExpired(MessageLog.this.getApplicationContext());
	                dialog.dismiss();
	                MessageLog.this.finish();
	            }
	        }).create();
			break;
		}
		}
		return dialog;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Redraws from logEntries so entries added while the activity was paused show up.
		if (adapter != null) adapter.refresh();
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.message_history);

	    setContentView(R.layout.blockloglist);
	    
	    // In fallback modes 1 and 3 an expired license blocks the log
	    if (AppConfig.getFallbackMode() == 1 ||
	    	AppConfig.getFallbackMode() == 3) {
	    	if (LicenseStatus.isLicenseExpired(getApplicationContext())) {
	    		Log.d(LOG_TAG, "License expired!");
	    		// Returns before the list and adapter are set up; the dialog's OK button then
	    		// finishes the activity.
	    		showDialog(100);    		
	    		return;
	    	}
		}
	    getListView().setEmptyView(findViewById(R.id.empty));
		
		adapter = new LogAdapter(this, logEntries, R.layout.scan_log_item, keyNames, viewIds);
		setListAdapter(adapter);
		// The adapter also acts as both click listeners, so click handling shares selectedIds and
		// selectionMode with row drawing.
		getListView().setOnItemClickListener(adapter);
		getListView().setOnItemLongClickListener(adapter);
		
		
		// Application context used for formatting dates
		appContext = getApplicationContext();
	}

	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.history_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
    /**
     * With no entries in the list, both delete items are disabled.
     */
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	ListView listView = getListView();
    	
    	MenuItem delete = menu.findItem(R.id.item_delete);
    	MenuItem deleteall = menu.findItem(R.id.item_deleteall);
    	
    	if (listView.getCount() == 0) {
    		deleteall.setEnabled(false);
    		delete.setEnabled(false);
    	} else {
    		deleteall.setEnabled(true);
    		delete.setEnabled(true);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Delete enters selection mode with nothing selected yet; delete-all returns true right after
     * opening the confirm dialog, while the other cases fall through to super.
     */
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:    //actionbar application icon pressed
            finish();
            break;

        case R.id.item_delete:
        	enterSelectionMode();
        	break;
        	
        case R.id.item_deleteall:
    		showDialog(256);
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Show the action bar
     */
    private void enterSelectionMode() {
    	selectionMode = true;
    	// Only the first call starts the action mode and redraws the rows to show check images;
    	// later calls just update the title, e.g. three selected ids format R.string.selected with
    	// "3".
    	if (actionMode == null) {
    		actionMode = this.startActionMode(new ActionModeCallback());
    		adapter.refresh();
    	}

		String title = String.format(getString(R.string.selected), String.valueOf(selectedIds.size()));
		actionMode.setTitle(title);
    	
    }
    
    /**
     * Hide the action bar
     */
    private void exitSelectionMode() {
    	// Finishing the action mode triggers ActionModeCallback.onDestroyActionMode, which clears
    	// the selection and redraws the rows.
    	if (actionMode != null) {
    		actionMode.finish();
    		actionMode = null;
    	}

    	selectionMode = false;
    }

    /** Show the progress dialog. */
    private void showProgress() {
		// An existing dialog is reused, and a failure to show it is only printed, so the delete
		// task still runs.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		try {
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /** Hide the progress dialog. */
    private void hideProgress() {
	    // The reference is cleared only after a successful dismiss, so the next showProgress
	    // builds a fresh dialog.
	    if (progressDialog != null && progressDialog.isShowing()) {
			try {
		    	progressDialog.dismiss();
		    	progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	    	
    }

	/**
	 * getView stores one in each row view's tag; entryId ties the row to its entry's "_id", which
	 * is the key used in selectedIds.
	 */
	class ViewHolder {
		TextView timeView;
		TextView resultView;
		ImageView checkView;

		String typeText;
		String resultText;
		String timeText;
		
		int entryId;
	}
	
	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItem delete = menu.add(0, R.id.item_delete, 0, R.string.delete);
			delete.setIcon(R.drawable.btn_delete)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that its menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.item_delete:
		    	// Deletes the selected entries.
				showProgress();
				new DeleteSelectedTask().execute();
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the action mode ends, whether from the Done button or from
			// exitSelectionMode, and resets the selection state so the rows redraw without check
			// images.
			selectedIds.clear();
			actionMode = null;
			selectionMode = false;
			adapter.refresh();
		}
	}

	
	public class LogAdapter extends SimpleAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		private LayoutInflater inflater = null;

		public LogAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			inflater = LayoutInflater.from(context);
		}

		public void refresh() {
			notifyDataSetChanged();
			supportInvalidateOptionsMenu();
		}

		/**
		 * Builds rows from message_log_item and reads logEntries by position itself, rather than
		 * using the from/to binding given to SimpleAdapter; "_id" is parsed from its string form.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ViewHolder viewHolder;
			
			// Reuse the supplied view when there is one; only inflate a new View
			// when the view supplied to be reused is null
			if (view == null) {
				
				view = inflater.inflate(R.layout.message_log_item, null);
				
				// Creates a ViewHolder and stores references to the child views,
				// cached in the tag of the view
				viewHolder = new ViewHolder();
				viewHolder.timeView = (TextView)view.findViewById(R.id.message_time);
				viewHolder.resultView = (TextView)view.findViewById(R.id.message_result);
				viewHolder.checkView = (ImageView)view.findViewById(R.id.itemCheck);
				view.setTag(viewHolder);

			} else {
				
				// Get the ViewHolder back to get fast access to the child views
				viewHolder = (ViewHolder)view.getTag();
				
			}		
			
			Date datetime = (Date)logEntries.get(position).get("DateCreated");
			String result = DateFormatter.formatDate(appContext, datetime);
			viewHolder.timeView.setText(result);
			viewHolder.resultView.setText(logEntries.get(position).get("Result").toString());

			viewHolder.timeText = DateFormatter.formatDate(appContext, (Date)logEntries.get(position).get("DateCreated"));
			viewHolder.resultText = logEntries.get(position).get("Result").toString();
			viewHolder.typeText = logEntries.get(position).get("Type").toString();
			viewHolder.entryId = Integer.parseInt(logEntries.get(position).get("_id").toString());
			
			if(selectionMode) {
				viewHolder.checkView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.checkView.setVisibility(View.GONE);
			}
			
			// The check image follows selectedIds, so a reused row view always shows its own
			// entry's state.
			if(selectedIds.contains(viewHolder.entryId)) {
				viewHolder.checkView.setImageDrawable(getResources().getDrawable(R.drawable.check_n));
				
			} else {
				viewHolder.checkView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_n));
			}

			return view;
		}

		/**
		 * A long press starts a selection only outside selection mode; inside it, the press is
		 * consumed with no change. Returning true keeps the press from also firing a click.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			if(!selectionMode) {
				toggleSelection(viewHolder);
			}
			return true;
		}
		
		/**
		 * Keeps the action mode in step with the selection, e.g. selecting the first id makes the
		 * size 1 and starts the action mode, and unselecting the last id makes it 0 and ends it.
		 */
		private void toggleSelection(ViewHolder viewHolder) {
			if(selectedIds.contains(viewHolder.entryId)) {
				selectedIds.remove(viewHolder.entryId);
				viewHolder.checkView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_n));
			} else {
				selectedIds.add(viewHolder.entryId);
				viewHolder.checkView.setImageDrawable(getResources().getDrawable(R.drawable.check_n));
			}
			
			if(selectedIds.size() > 0) {
				enterSelectionMode();
			} else {
				exitSelectionMode();
			}
		}

		/**
		 * Outside selection mode, a tap opens MessageDetail with the row's texts, and the time
		 * comes from the text shown on screen. Inside it, a tap toggles the row. Either way,
		 * selection mode is then synced to whether any ids remain selected.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			Intent intent = new Intent();
			if(!selectionMode) {
				
				// Items without a view holder do nothing
				if (viewHolder != null) {
					intent.putExtra("msgtype", viewHolder.typeText);
					intent.putExtra("msgresult", viewHolder.resultText);
					intent.putExtra("msgtime", viewHolder.timeView.getText());
					intent.setClass(getApplicationContext(), MessageDetail.class);
					startActivity(intent);
				}
			} else {
				toggleSelection(viewHolder);
			}
			if(selectedIds.size() > 0) {
				enterSelectionMode();
			} else {
				exitSelectionMode();
			}
		}
		
	}
	

    /** Adds an entry to the in-memory message log */
    public static void addEntry(int type, String result, Date date) {
    	// Because the post-increment is used, the first entry gets "_id" 0 and the next gets 1.
    	// "Type" is stored but is not shown in the rows.
    	HashMap<String,Object> item = new HashMap<String, Object>();
    	item.put("_id", nextId++);
    	item.put("Type", type);
    	item.put("Result", result);
    	item.put("DateCreated", date);
    	logEntries.add(item);
    }

    public static int getEntryCount() {
    	return logEntries.size();
    }

    /**
     * Matches on "_id" parsed from its string form, the same way getView reads it.
     */
    public static void removeEntry(int id) {
    	for(int i = 0; i < logEntries.size(); i++) {
    		if(Integer.parseInt(logEntries.get(i).get("_id").toString()) == id) {
    			logEntries.remove(i);
    		}
    	}
    	
    }
    
    public static void clearEntries() {
    	logEntries.clear();
    }
    
    
	/**
	 * Performs the deletion of all entries in a background thread.
	 */
	private class DeleteAllTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			return deleteAll(params);
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			showDeleteResult(result);
		}


	    /** Deletes all log entries. */
	    protected  Integer deleteAll(Void ... params) {
	    	// The count is read here; showDeleteResult clears the entries on the main thread,
	    	// which the list reads them on, so the toast reports how many entries were removed.
	    	int count = adapter.getCount();
	    	return count;
	    }
	    
	    protected void showDeleteResult(Integer result) {
	    	hideProgress();
			// Only a result above 1 picks the plural string, so 0 and 1 use the singular, e.g. 3
			// formats toast_items with "3".
			String doneMsg = String.format(getString(result>1?R.string.toast_items:R.string.toast_item),
					String.valueOf(result));
			Toast.makeText(getApplicationContext(), doneMsg, Toast.LENGTH_SHORT).show();
			clearEntries();
			adapter.refresh();
			
	    }
	    

	}

	
	private class DeleteSelectedTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			return deleteSelected(params);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			showDeleteResult(result);
		}


		/**
		 * The count is the number of selected ids; showDeleteResult removes them on the main
		 * thread, which the list reads the entries on.
		 */
		protected  Integer deleteSelected(Void ... params) {
			
			int count = selectedIds.size();
	    	return count;
			
		}
		
		protected void showDeleteResult(Integer result) {
			for(Integer id : selectedIds) {
				removeEntry(id);
			}
			selectedIds.clear();
			hideProgress();
	    	String doneMsg = String.format(getString(result>1?R.string.toast_items:R.string.toast_item),
	    			String.valueOf(result));
	    	Toast.makeText(getApplicationContext(), doneMsg, Toast.LENGTH_SHORT).show();
	    	// Ending the action mode runs onDestroyActionMode, which refreshes the adapter, so the
	    	// list updates without an explicit refresh here.
	    	exitSelectionMode();
	    }
	}	
    
}
